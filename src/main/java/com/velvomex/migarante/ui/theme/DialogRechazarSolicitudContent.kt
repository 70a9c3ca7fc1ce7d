/*
 * Builds the body of a dialog for rejecting a request: warning texts, an optional reason field and
 * Cancel/Reject buttons. The reason text lives in the caller-owned motivo state, which the field
 * edits in place. Reject hands the current text to onConfirmar, while Cancel only calls onCerrar.
 * When accionState is Loading, the Reject button is disabled and its label becomes a spinner.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Dialog rechazar ───────────────────────────────────────────────────────────

@Composable
internal fun DialogRechazarSolicitudContent(
    motivo: MutableState<String>,
    onCerrar: () -> Unit,
    accionState: AccionState,
    onConfirmar: (motivo: String) -> Unit
) {
    Column(modifier = Modifier.padding(24.dp)) {
        Text("Rechazar solicitud", color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("El inquilino no podrá volver a solicitarte por 30 días.", color = Color(0xFFFF9800), fontSize = 13.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(4.dp))
        Text("Podés indicar el motivo para que entienda tu decisión.", color = Color.Gray, fontSize = 13.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(16.dp))
        // Each keystroke is written straight into the caller's motivo state, so the text survives
        // recomposition and the caller can read or clear it. Empty text is allowed. maxLines = 3
        // limits the visible height, not the text length.
        OutlinedTextField(
            value = motivo.value, onValueChange = { motivo.value = it },
            placeholder = { Text("Motivo (opcional)", color = Color.Gray, fontSize = 13.sp) },
            modifier = Modifier.fillMaxWidth(), maxLines = 3,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Red,
                unfocusedBorderColor = grisBorde
            )
        )
        Spacer(Modifier.height(20.dp))
        // Both buttons take weight 1f, so they split the row width equally after the 12dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = onCerrar, modifier = Modifier.weight(1f)) {
                Text("Cancelar", color = Color.Gray, fontSize = 14.sp)
            }
            // Sends motivo.value as it is at click time, which may be empty. The button is
            // disabled while the action is Loading, so repeated taps can't send a second
            // confirmation.
            Button(
                onClick = { onConfirmar(motivo.value) },
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Red),
                enabled = accionState !is AccionState.Loading
            ) {
                // Button content runs in a RowScope, which is the receiver the label helper needs.
                DialogRechazarSolicitudButtonLabel(accionState)
            }
        }
    }
}

// Texto del botón de rechazo: un indicador mientras se procesa
@Composable
internal fun RowScope.DialogRechazarSolicitudButtonLabel(accionState: AccionState) {
    // Only the Loading state shows the spinner. Every other state shows the text label.
    if (accionState is AccionState.Loading) {
        // 18dp size and 2dp stroke keep the spinner inside the 48dp button height.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("Rechazar", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
