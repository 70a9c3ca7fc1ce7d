package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// ── Pantalla Principal ────────────────────────────────────────────────────────
@Composable
fun SoporteScreen(
    contratoId: String,
    nombreCliente: String,
    correoCliente: String,
    token: String,
    onVolver: () -> Unit,
    miGaranteViewModel: com.velvomex.migarante.ui.theme.MiGaranteViewModel,
    viewModel: SoporteViewModel = viewModel { SoporteViewModel(App.instance) }
) {
    // Each collected flow recomposes this screen whenever it emits a new value.
    val enviando       by viewModel.enviando.collectAsState()
    val enviado        by viewModel.enviado.collectAsState()
    val error          by viewModel.error.collectAsState()
    val tickets        by viewModel.tickets.collectAsState()
    val reportes       by viewModel.reportes.collectAsState()
    val cargandoTix    by viewModel.cargandoTickets.collectAsState()
    val subiendoAdjunto by viewModel.subiendoAdjunto.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once when the screen enters composition. A different token
    // passed on a later recomposition is not sent to the view model again.
    LaunchedEffect(Unit) { viewModel.setToken(token) }

    // ── Estado del contrato ──
    // Nullable: unknown until the contract state has been loaded
    val tieneContrato: Boolean? by miGaranteViewModel.tieneContrato.collectAsState()
    val solicitandoBaja by miGaranteViewModel.solicitandoBaja.collectAsState()
    val bajaSolicitada  by miGaranteViewModel.bajaSolicitada.collectAsState()

    // Plain remember keeps this across recompositions only. The selected tab and the form fields
    // below go back to their initial values when the activity is recreated, for example on
    // rotation.
    var tab by remember { mutableStateOf(0) }

    // ── Datos Reporte ─────────────────────────────────────────────────────────
    var tipoReporte     by remember { mutableStateOf("Olvido de contraseña") }
    var descripcion     by remember { mutableStateOf("") }
    var mostrarExito    by remember { mutableStateOf(false) }

    // ── Datos Baja ────────────────────────────────────────────────────────────
    var mostrarConfirmBaja by remember { mutableStateOf(false) }
    var motivoBaja         by remember { mutableStateOf("") }


    // ── Datos Otro Tipo ───────────────────────────────────────────────────────
    var mostrarDialogoBaja  by remember { mutableStateOf(false) }
}

// Row with a tinted circular icon, a small grey title and a value below it
@Composable
private fun FilaInfoApp(
    icono: ImageVector,
    titulo: String,
    valor: String,
    color: Color
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clip comes before background, so the 10%-alpha tint fills only the 36 dp circle and not
        // its square bounds.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // The description is null because the title and value beside the icon carry the
            // meaning for screen readers.
            Icon(icono, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(titulo, fontSize = 11.sp, color = Color.Gray)
            Text(valor, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = AzulOscuro)
        }
    }
}
