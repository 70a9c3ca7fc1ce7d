/*
 * Screen for one tenant in arrears, with two actions sent through MoraInquilinoViewModel: a
 * payment reminder and a mora report. The tenant's name is read once from the solicitud document
 * with produceState. Until that read finishes, or if it fails, the moroso received is used as it
 * is. accionState drives both the banner and the buttons: Loading disables both cards, and Exito
 * or Error shows an Aviso whose button calls resetState.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

// Inquilino en mora: enviarle un recordatorio o reportar la mora (baja su score)
@Composable
fun MoraInquilinoScreen(
    moroso: InquilinoMoroso,
    onBack: () -> Unit,
    viewModel: MoraInquilinoViewModel = viewModel()
) {
    // Both the banner and the enabled state of the two buttons come from this single collected
    // state.
    val accionState by viewModel.accionState.collectAsState()
    // La ruta trae solo los ids: el nombre sale de la solicitud
    val inquilino by produceState(moroso, moroso) {
        // produceState is keyed on moroso, so a different moroso reruns the read. Its first value
        // is moroso itself, so the header can show an empty name briefly.
        value = try {
            // Any failure, such as a network error or a missing document, keeps the original
            // moroso. A document without the field sets the name to "".
            val sol = FirebaseFirestore.getInstance().collection("solicitudes").document(moroso.solicitudId).get().await()
            moroso.copy(inquilinoNombre = sol.getString("inquilinoNombre") ?: "")
        } catch (_: Exception) { moroso }
    }
    // One flag covers both cards, so an action in progress blocks starting the other one.
    val cargando = accionState is MoraAccionState.Loading

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        // The subtitle joins the name and the pending month, for example "Ana · marzo".
        EncabezadoConVolver("Inquilino en mora", onBack, "${inquilino.inquilinoNombre} · ${inquilino.mesActual}")
        Column(modifier = Modifier.padding(16.dp)) {
            // Idle and Loading fall into else, so no banner is shown while an action runs.
            when (val s = accionState) {
                is MoraAccionState.Exito -> Aviso(s.mensaje, verdeGarante) { viewModel.resetState() }
                is MoraAccionState.Error -> Aviso(s.mensaje, Color.Red) { viewModel.resetState() }
                else -> {}
            }
            // Both actions receive the inquilino from produceState, not the raw moroso, so the
            // view model gets the name that was read.
            AccionMoraCard(
                titulo = "Recordatorio de pago",
                descripcion = "Le avisamos a ${inquilino.inquilinoNombre} que tiene el pago de ${inquilino.mesActual} pendiente.",
                icono = Icons.Default.NotificationsActive,
                botonTexto = "Enviar recordatorio",
                color = verdeGarante,
                cargando = cargando
            ) { viewModel.enviarRecordatorio(inquilino) }
            Spacer(Modifier.height(12.dp))
            AccionMoraCard(
                titulo = "Reporte de mora",
                descripcion = "El score del inquilino baja 0.5 puntos y la mora de ${inquilino.mesActual} queda registrada en su historial.",
                icono = Icons.Default.TrendingDown,
                botonTexto = "Reportar mora",
                color = Color.Red,
                cargando = cargando
            ) { viewModel.reportarMora(inquilino) }
        }
    }
}

/**
 * Shows a result message in a lightly tinted card. It adds its own bottom spacer, so it can sit
 * above the action cards without extra spacing at the call site.
 */
@Composable
private fun Aviso(mensaje: String, color: Color, onCerrar: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.08f)), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(mensaje, color = color, fontSize = 13.sp)
            TextButton(onClick = onCerrar) { Text("Entendido") }
        }
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * One action card: a title, a description, and a full-width button in the given color. The button
 * is disabled while cargando is true.
 */
@Composable
private fun AccionMoraCard(
    titulo: String,
    descripcion: String,
    icono: ImageVector,
    botonTexto: String,
    color: Color,
    cargando: Boolean,
    onClick: () -> Unit
) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(titulo, color = azulOscuro, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(descripcion, color = Color.Gray, fontSize = 12.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(12.dp))
            // Because enabled is tied to cargando, taps are ignored while any action is in
            // progress, which prevents duplicate sends.
            Button(
                onClick = onClick,
                enabled = !cargando,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = color)
            ) {
                with(AccionMoraCardButtonContent(cargando, icono, botonTexto)) { invoke() }
            }
        }
    }
}
