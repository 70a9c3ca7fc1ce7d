/*
 * Renders the card for rating one pending counterpart: an initials avatar, the full name, a role
 * label and an optional address, then a five-star selector, a comment box capped at 300
 * characters, and Close and Send buttons. The caller owns all the state. This composable writes
 * estrellas, comentario, pendienteActual and exito, and only reads guardando. It recomposes
 * whenever any of them changes. Send passes the current selection to viewModel.guardarCalificacion
 * together with a callback that sets exito, and Close only clears pendienteActual.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Contenido de la tarjeta de calificación ───────────────────────────────────
@Composable
internal fun CalificacionCardContent(
    pend: PendienteCalificar,
    estrellas: MutableState<Int>,
    comentario: MutableState<String>,
    viewModel: CalificacionViewModel,
    pendienteActual: MutableState<PendienteCalificar?>,
    guardando: State<Boolean>,
    exito: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
            /* ── Encabezado: avatar + nombre ── */
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Avatar circular con iniciales
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(azulOscuro.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Takes the first character of the first name and of the last name, using an
                    // empty string when either one is empty. For example, "Ana" with an empty
                    // surname yields "A", and two empty names leave the avatar blank.
                    val inicial = buildString {
                        append(pend.otroNombre.firstOrNull() ?: "")
                        append(pend.otroApellido.firstOrNull() ?: "")
                    }
                    Text(inicial, color = azulOscuro, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        "${pend.otroNombre} ${pend.otroApellido}",
                        color = azulOscuro, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Only the exact value "garante" shows "Tu garante". Any other rolOtro,
                    // including a different letter case or an empty string, falls through to "Tu
                    // inquilino".
                    Text(
                        if (pend.rolOtro == "garante") "Tu garante"
                        else "Tu inquilino",
                        color = Color.Gray, fontSize = 12.sp
                    )
                }
            }

            // The address row and its top spacer sit inside the same check, so a blank or
            // whitespace-only address leaves no gap under the header.
            if (pend.direccion.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Home, null,
                        modifier = Modifier.size(14.dp), tint = Color.Gray)
                    Spacer(Modifier.width(4.dp))
                    Text(pend.direccion, color = Color.Gray, fontSize = 12.sp)
                }
            }

            Spacer(Modifier.height(20.dp))
            Divider(color = grisBorde)
            Spacer(Modifier.height(20.dp))

            /* ── Selector de estrellas grande ── */
            Text(
                "¿Cómo calificás tu experiencia con ${pend.otroNombre}?",
                color      = azulOscuro, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign  = TextAlign.Center,
                modifier   = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(16.dp))

            // Star i is drawn filled and gold when i <= estrellas.value, and outlined and grey
            // otherwise. With a value of 3, stars 1 to 3 are filled and 4 to 5 are outlined, and a
            // value of 0 shows all five outlined. Tapping a star sets the value to that star's
            // index, so tapping the current star again changes nothing. Because clickable comes
            // before padding in the modifier chain, the whole 40dp icon is the tap area.
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment     = Alignment.Top
            ) {
                (1..5).forEach { i ->
                    Icon(
                        if (i <= estrellas.value) Icons.Default.Star
                        else Icons.Default.StarBorder,
                        contentDescription = "$i estrellas",
                        tint = if (i <= estrellas.value) Color(0xFFFFD700)
                        else Color(0xFFCCCCCC),
                        modifier = Modifier
                            .size(40.dp)
                            .clickable { estrellas.value = i }
                            .padding(2.dp)
                    )
                }
            }

            // Texto descriptivo según selección
            if (estrellas.value > 0) {
                Spacer(Modifier.height(6.dp))
                // The label only shows once a star is chosen. Values 1 to 4 each have their own
                // text, and the else branch covers 5 and any larger value.
                Text(
                    when (estrellas.value) {
                        1 -> "Muy mala experiencia"
                        2 -> "Mala experiencia"
                        3 -> "Regular"
                        4 -> "Buena experiencia"
                        else -> "¡Excelente experiencia!"
                    },
                    color     = Color.Gray, fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier  = Modifier.fillMaxWidth()
                )
            }

            // The comment field below rejects any edit whose result would be longer than 300
            // characters and keeps the previous text, so an overflowing paste is dropped rather
            // than cut short. The counter under the field reads the same comentario state, so it
            // never shows more than 300.
            Spacer(Modifier.height(16.dp))

            /* ── Comentario opcional ── */
            OutlinedTextField(
                value         = comentario.value,
                onValueChange = {
                    if (it.length <= 300) comentario.value = it
                },
                placeholder = {
                    Text("Tu comentario (opcional)",
                        color = Color.Gray, fontSize = 12.sp)
                },
                maxLines = 6,
                shape   = RoundedCornerShape(10.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(110.dp)
            )

            // Contador de caracteres
            Text(
                "${comentario.value.length}/300",
                modifier  = Modifier.align(Alignment.End),
                color     = Color.Gray, fontSize = 11.sp
            )

            Spacer(Modifier.height(16.dp))

            /* ── Botones ── */
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // Closing only sets pendienteActual to null. Stars and comment text are left as
                // they are in the caller's state.
                OutlinedButton(
                    onClick  = { pendienteActual.value = null },
                    modifier = Modifier.weight(1f),
                    shape    = RoundedCornerShape(10.dp)) { Text("Cerrar") }

                // Send is enabled only when at least one star is selected and guardando is false.
                // While a save is reported as in progress, it cannot be tapped again. The
                // arguments are read from the state at tap time, and rolOtro is the counterpart's
                // role, not the current user's.
                Button(
                    onClick  = {
                        viewModel.guardarCalificacion(
                            solicitudId  = pend.solicitudId,
                            otroUid      = pend.otroUid,
                            // El TIPO de rol del OTRO (lo que se califica)
                            rolOtro    = pend.rolOtro,
                            estrellas  = estrellas.value,
                            comentario = comentario.value
                        ) {
                            // This trailing lambda is the only place in this composable that sets
                            // exito. When it runs is decided by guardarCalificacion.
                            exito.value = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled  = estrellas.value > 0 && !guardando.value,
                    colors   = ButtonDefaults.buttonColors(
                        containerColor = azulOscuro),
                    shape    = RoundedCornerShape(10.dp)) {
                    // While guardando is true, a small white spinner replaces the label. This
                    // matches the disabled state set by the enabled condition above.
                    if (guardando.value) {
                        CircularProgressIndicator(
                            color       = Color.White,
                            strokeWidth = 2.dp,
                            modifier    = Modifier.size(18.dp)
                        )
                    } else {
                        Text("Enviar calificación")
                    }
                }
            }
        }
}
