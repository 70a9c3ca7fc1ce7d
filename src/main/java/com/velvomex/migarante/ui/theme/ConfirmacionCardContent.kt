/*
 * Renders the body of a request-confirmation card, picking one of four layouts from the
 * confirmation state: a spinner while sending, a success summary, an error panel, or the
 * confirmation form for any other state. All state lives with the caller. The confirmation state,
 * the consent flag and the guarantor position come in as parameters, and user actions go back out
 * through the three callbacks. The form sends the request only through onConfirmar, and that
 * button is enabled only after the caller reports consent as accepted. When totalGarantes is above
 * one, the texts switch to a multi-guarantor wording that uses numeroActual.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.contains

/**
 * Declared as an extension on ColumnScope, so callers invoke it from inside a Column's content;
 * the 24dp padding Column below holds every branch.
 */
@Composable
internal fun ColumnScope.ConfirmacionCardContent(
    confirmacion: ConfirmacionState,
    datosBusqueda: DatosBusqueda?,
    inquilino: DatosInquilino,
    totalGarantes: Int,
    consentimientoAceptado: Boolean,
    onToggleConsentimiento: () -> Unit,
    numeroActual: Int,
    garante: GaranteResultado,
    onCerrar: () -> Unit,
    onConfirmar: () -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Enviando, Enviado and Error each get a fixed layout, and every other state falls to the
        // else branch, which is the editable form, so any new state shows the form unless a branch
        // is added.
        when (confirmacion) {
            is ConfirmacionState.Enviando -> {
                // Only shows progress and offers no button or close action, so the caller must
                // move the state on to leave this view.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CircularProgressIndicator(color = verdeGarante)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Enviando solicitud...", color = Color.Gray, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }

            is ConfirmacionState.Enviado -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // A 64dp circle with a 10% alpha tint of the accent color frames the 40dp
                    // check icon.
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(verdeGarante.copy(alpha = 0.1f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = verdeGarante
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        "¡Solicitud enviada!",
                        color = azulOscuro,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The multi-guarantor path reports progress through the group, while the
                    // single path names the guarantor who was notified.
                    if (totalGarantes > 1) {
                        // For example, totalGarantes 3 and numeroActual 1 give 2, which shows
                        // "Buscá 2 garantes más."; numeroActual 3 gives 0, and any value above the
                        // total gives a negative number, and both of those show the group-complete
                        // text.
                        val pendientes = totalGarantes - numeroActual
                        // The plural "s" is added only when more than one guarantor remains, so 1
                        // reads "garante" and 2 reads "garantes".
                        Text(
                            text = if (pendientes > 0)
                                "Garante $numeroActual de $totalGarantes enviado. " +
                                        "Buscá $pendientes garante${if (pendientes > 1) "s" else ""} más."
                            else
                                "¡Grupo completo! Todos los garantes fueron notificados.",
                            color = Color.Gray,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp
                        )
                    } else {
                        Text(
                            "Le notificamos a ${garante.nombre} tu solicitud. " +
                                    "Te avisamos cuando responda.",
                            color = Color.Gray,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp
                        )
                    }
                }
            }

            is ConfirmacionState.Error -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Whether the error is a block depends only on the message text containing
                    // that exact substring, so any change to the wording of that message, where it
                    // is produced, turns it into a generic error here.
                    val esBloqueo = confirmacion.mensaje.contains("No podés volver")
                    // The same color literal is used for the circle background, the icon tint, the
                    // title and the button when blocked; the non-blocked case uses Color.Red, and
                    // its button uses the accent green.
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background((if (esBloqueo) Color(0xFFFF9800) else Color.Red).copy(alpha = 0.1f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            if (esBloqueo) Icons.Default.Block else Icons.Default.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = if (esBloqueo) Color(0xFFFF9800) else Color.Red
                        )
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(
                        if (esBloqueo) "Solicitud bloqueada" else "Error al enviar",
                        color = if (esBloqueo) Color(0xFFFF9800) else Color.Red,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The raw message is shown as it is, below the title chosen from esBloqueo.
                    Text(
                        text = confirmacion.mensaje,
                        color = Color.Gray,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Acknowledging an error only calls onCerrar; this view offers no retry.
                    Button(
                        onClick = onCerrar,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (esBloqueo) Color(0xFFFF9800) else verdeGarante
                        )
                    ) { Text("Entendido", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }

            else -> {
                // Formulario principal
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The "Garante X de Y" subtitle appears only in multi-guarantor mode, matching
                    // the other totalGarantes checks in this function.
                    Column {
                        Text(
                            "Confirmar solicitud",
                            color = azulOscuro,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        if (totalGarantes > 1) {
                            Text(
                                "Garante $numeroActual de $totalGarantes",
                                color = verdeGarante,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    // The close icon, the Cancelar button and the error screen's Entendido button
                    // all call the same onCerrar.
                    IconButton(onClick = onCerrar) { Icon(Icons.Default.Close, contentDescription = "Cerrar") }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // Summarizes the proposed guarantor; it reads only garante and ignores the search
                // data.
                Card(
                    colors = CardDefaults.cardColors(containerColor = azulOscuro.copy(alpha = 0.05f)),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, azulOscuro.copy(alpha = 0.1f))
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The avatar shows the initials of the guarantor's name and surname.
                        Box(
                            modifier = Modifier.size(46.dp).clip(CircleShape).background(azulOscuro.copy(alpha = 0.08f)),
                            contentAlignment = Alignment.Center
                        ) { Text("${garante.nombre.take(1)}${garante.apellido.take(1)}", color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold) }
                        Spacer(modifier = Modifier.width(12.dp))
                        // Only the first name is shown here, while the avatar uses the initials of
                        // both names; take(1) on an empty name adds nothing instead of failing.
                        Column {
                            Text(garante.nombre, color = azulOscuro, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("Garante propuesto", color = Color.Gray, fontSize = 10.sp)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(14.dp))
                Text("Datos de tu busqueda", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(8.dp))
                // When datosBusqueda is null, the whole details card is skipped, including the
                // tenant's name and DNI, which come from inquilino and not from datosBusqueda.
                if (datosBusqueda != null) {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = grisClaro),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Column(modifier = Modifier.padding(12.dp).fillMaxWidth()) {
                            DetalleFila(Icons.Default.Person, "Nombre", "${inquilino.nombre} ${inquilino.apellido}")
                            DetalleFila(Icons.Default.Badge, "DNI", inquilino.dni)
                            // The modality row repeats the single-versus-consolidated split, and
                            // the consolidated text names the guarantor count.
                            if (totalGarantes > 1) {
                                DetalleFila(Icons.Default.Shield, "Modalidad", "Consolidado con $totalGarantes garantes")
                            } else {
                                DetalleFila(Icons.Default.Shield, "Modalidad", "Garantia unica")
                            }
                            // The message row appears only for a non-empty descripcion and is
                            // drawn in the accent color through valueColor.
                            if (datosBusqueda.descripcion.isNotEmpty()) {
                                DetalleFila(Icons.Default.ChatBubbleOutline, "Mensaje", datosBusqueda.descripcion, valueColor = verdeGarante)
                            }
                        }
                    }
                }
                // The coverage note is independent of datosBusqueda, so in multi-guarantor mode it
                // shows even when the details card is hidden.
                if (totalGarantes > 1) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Card(
                        colors = CardDefaults.cardColors(containerColor = verdeGarante.copy(alpha = 0.06f)),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, verdeGarante.copy(alpha = 0.2f))
                    ) {
                        // The share uses Int division: 2 guarantors give 50%, 3 give 33% and 4
                        // give 25%, while the second line always states 100%.
                        Text(
                            "Cada garante individual debe cubrir el ${100 / totalGarantes}% del monto.\n" +
                                    "Con $totalGarantes garantes aseguras el 100% cubierto.",
                            modifier = Modifier.padding(10.dp).fillMaxWidth(),
                            color = verdeGarante,
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // Shown in every form state, whatever the guarantor count or search data.
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "El garante recibirá una notificación con estos datos.",
                    color = Color.Gray, fontSize = 11.sp, lineHeight = 15.sp
                )

                Spacer(modifier = Modifier.height(14.dp))

                // ── Consentimiento ──
                Card(
                    colors = CardDefaults.cardColors(containerColor = azulOscuro.copy(alpha = 0.04f)),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, if (consentimientoAceptado) verdeGarante.copy(alpha = 0.4f) else grisBorde),
                    modifier = Modifier.clickable { onToggleConsentimiento() }
                ) {
                    // The Card itself and the Checkbox both call onToggleConsentimiento, so a tap
                    // anywhere on the card flips the flag; the checked value is read back only
                    // from consentimientoAceptado on the next recomposition.
                    Row(
                        modifier = Modifier.padding(10.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        // onCheckedChange ignores the new value it receives and just asks the
                        // caller to toggle, so the caller's flag must flip on each call for the
                        // box to track taps.
                        Checkbox(
                            checked = consentimientoAceptado,
                            onCheckedChange = { onToggleConsentimiento() },
                            colors = CheckboxDefaults.colors(
                                checkedColor = verdeGarante,
                                uncheckedColor = grisBorde
                            ),
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            "Autorizo el uso de mis datos personales para procesar esta garantía.",
                            color = if (consentimientoAceptado) Color.Black else Color.Gray,
                            fontSize = 10.sp,
                            lineHeight = 14.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                // Both buttons take weight 1f, so they split the row's width equally, with a 10dp
                // gap between them.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = onCerrar,
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("Cancelar", fontSize = 13.sp, color = Color.Gray) }
                    // This is the only path to onConfirmar, and enabled ties it to
                    // consentimientoAceptado, so the request cannot be confirmed before consent;
                    // while disabled, the fill is the accent color at 40% alpha.
                    Button(
                        onClick = onConfirmar,
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = consentimientoAceptado,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = verdeGarante,
                            disabledContainerColor = verdeGarante.copy(alpha = 0.4f)
                        )
                    ) { Text("Confirmar", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
