/*
 * Shows a confirmation once the tenant's profile has been saved: a tinted circle with a check
 * icon, a bold title, a grey message and a full-width green button. The only logic is the button's
 * click handler, which closes this confirmation and hands control back to the caller.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three constructor values are read only by the button's click handler. mostrarExito belongs
 * to the caller, so setting it to false there is visible to any composable that reads the same
 * state.
 */
private class EditarPerfilInquilinoContent(
    private val viewModel: EditarPerfilInquilinoViewModel,
    private val onVolver: () -> Unit,
    private val mostrarExito: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // Uses 32 dp of padding on every side and centres each child horizontally. The 16, 6 and
        // 24 dp spacers below set the gaps between the children.
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The circle is 72 dp wide and holds a 44 dp icon, so a 14 dp band of the 12% tinted
            // green shows on each side of it.
            Box(
                modifier = Modifier.size(72.dp).clip(CircleShape).background(verdeGarante.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription means accessibility services skip the icon; the title
                // text below conveys the outcome.
                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = verdeGarante, modifier = Modifier.size(44.dp))
            }
            Spacer(Modifier.height(16.dp))
            Text("¡Perfil actualizado!", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = azulOscuro)
            Spacer(Modifier.height(6.dp))
            Text("Tus datos fueron guardados correctamente.", fontSize = 13.sp, color = Color.Gray, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            // Each click clears the shared flag, then calls resetSaved on the view model, then
            // invokes onVolver, in that fixed order.
            Button(
                onClick = { mostrarExito.value = false; viewModel.resetSaved(); onVolver() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = verdeGarante),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Entendido") }
        }
    }
}
