/*
 * Lists the rental requests a guarantor has received, filtered by state chips, and lets the user
 * open one in a dialog to accept it, reject it with a reason, or upload a signed contract image.
 * SolicitudesViewModel supplies three flows: the request list state, the selected filter key and
 * the state of the last action. It also receives every user action. Screen-local holders track the
 * open request, whether the reject dialog replaces the detail dialog, the reason text and a
 * dismissible message. When the action state turns Success the dialogs are cleared and resetAccion
 * is called. TarjetaSolicitud draws each row.
 */
package com.velvomex.migarante.ui.theme

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each pair is a state key and its chip label, in the order the chips appear. Filtering compares
 * the key to Solicitud.estado exactly, and TarjetaSolicitud uses the same list to turn a state
 * into its label. The screen treats "todas" as match-all rather than as a stored state.
 */
private val FILTROS_SOLICITUD = listOf(
    "pendiente" to "Pendientes", "aceptada" to "Aceptadas", "en_revision" to "En revisión",
    "activa" to "Activas", "rechazada" to "Rechazadas", "todas" to "Todas"
)

/**
 * A new formatter is built on each call, using the device locale and time zone. Callers pass only
 * timestamps above zero, in milliseconds since the epoch.
 */
private fun fechaCorta(ms: Long) = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(ms))

// Solicitudes recibidas por el garante: filtro por estado, detalle, aceptar, rechazar y contrato
@Composable
fun SolicitudesGaranteScreen(
    onBack: () -> Unit,
    onVerMora: (solicitudId: String, inquilinoUid: String) -> Unit,
    viewModel: SolicitudesViewModel = viewModel()
) {
    val state by viewModel.state.collectAsState()
    val filtro by viewModel.filtro.collectAsState()
    val accionState by viewModel.accionState.collectAsState()
    // The request shown in a dialog, or null for none. It stays set while the reject dialog is up,
    // because that dialog reads the request's id and inquilinoUid. The contract picker also reads
    // it when it returns.
    val solicitudDetalle = remember { mutableStateOf<Solicitud?>(null) }
    // When true, the reject dialog is drawn in place of the detail dialog for the same request.
    // The two dialog conditions below exclude each other on this flag.
    val rechazando = remember { mutableStateOf(false) }
    // The reject reason, handed to the reject dialog as the holder itself so the dialog can edit
    // it. It is emptied only after a successful action.
    val motivo = remember { mutableStateOf("") }
    // One-line message above the list. The contract upload callbacks and action errors set it, and
    // tapping the text clears it.
    val mensaje = remember { mutableStateOf<String?>(null) }

    // The result callback reads solicitudDetalle when the picker returns, not when it was
    // launched. A cancelled pick gives a null uri and sends nothing, and so does a dialog that was
    // closed in the meantime.
    val selectorContrato = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val sol = solicitudDetalle.value
        if (uri != null && sol != null) {
            viewModel.subirContrato(sol.id, uri,
                onExito = { mensaje.value = "Contrato enviado a revisión" },
                onError = { mensaje.value = it })
        }
    }

    // Una acción terminada cierra los diálogos; un error queda a la vista
    LaunchedEffect(accionState) {
        when (val a = accionState) {
            is AccionState.Success -> {
                // Clearing the request closes whichever dialog was open. Resetting rechazando and
                // the reason makes the next rejection start empty.
                solicitudDetalle.value = null; rechazando.value = false; motivo.value = ""
                viewModel.resetAccion()
            }
            is AccionState.Error -> mensaje.value = a.mensaje
            else -> {}
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        EncabezadoConVolver("Solicitudes recibidas", onBack, "Inquilinos que te eligieron como garante")
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tapping a chip only sends its key to the view model. The chip selection and the list
            // below follow once filtro emits the new key.
            FILTROS_SOLICITUD.forEach { (clave, etiqueta) ->
                FilterChip(selected = filtro == clave, onClick = { viewModel.setFiltro(clave) }, label = { Text(etiqueta) })
            }
        }
        mensaje.value?.let {
            Text(it, color = azulOscuro, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().clickable { mensaje.value = null }.padding(horizontal = 16.dp, vertical = 4.dp))
        }

        when (val s = state) {
            is SolicitudesState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            is SolicitudesState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(s.mensaje, color = Color.Red)
            }
            is SolicitudesState.Success -> {
                // Filtering runs here on every composition: with "todas" every request passes,
                // otherwise only an exact estado match does. The sort puts the newest
                // fechaSolicitud first, so requests stored with fechaSolicitud 0 come after any
                // with a positive time.
                val lista = s.solicitudes.filter { filtro == "todas" || it.estado == filtro }
                    .sortedByDescending { it.fechaSolicitud }
                // The same empty message is shown for every filter, including "todas".
                if (lista.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("No hay solicitudes en este estado", color = Color.Gray)
                    }
                } else {
                    // clave is built from the filtered list and a lambda that reads each
                    // Solicitud's id.
                    val clave = SolicitudesGaranteScreenItemKey({ (it as Solicitud).id }, lista)
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Each key comes from clave called with the item index, and the result is
                        // force-unwrapped, so a null key throws instead of falling back to a
                        // positional key.
                        items(
                            count = lista.size,
                            key = { clave(it)!! },
                            contentType = SolicitudesGaranteScreenItemContentType(SolicitudesGaranteScreenNoContentType, lista)
                        ) { i ->
                            val sol = lista[i]
                            // The card's click action is built from the row's request and the
                            // dialog holder. The trailing lambda runs only from the card's mora
                            // button and forwards the request id and the tenant uid.
                            TarjetaSolicitud(sol, SelectSolicitudAction(sol, solicitudDetalle)) {
                                onVerMora(sol.id, sol.inquilinoUid)
                            }
                        }
                    }
                }
            }
        }
    }

    val detalle = solicitudDetalle.value
    // The detail dialog needs an open request and the reject flag off.
    if (detalle != null && !rechazando.value) {
        // Dismissing clears the request, which also keeps the reject dialog from showing.
        Dialog(onDismissRequest = { solicitudDetalle.value = null }) {
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(detalle.inquilinoNombre, color = azulOscuro, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    DetalleSolicitudColumnContent(detalle)
                    Text("${detalle.tipoInmueble} · ${detalle.direccionAlquiler}", color = Color.Gray, fontSize = 13.sp)
                    // The first dollar sign is literal, so the amount prints with a leading dollar
                    // sign.
                    Text("Alquiler: $${detalle.montoAlquiler}", color = azulOscuro, fontSize = 13.sp)
                    if (detalle.descripcion.isNotBlank()) Text(detalle.descripcion, color = Color.Gray, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    // While any action is loading, every action button in this dialog is disabled.
                    val cargando = accionState is AccionState.Loading
                    // Only "pendiente" and "aceptada" get buttons. Any other state shows the
                    // details with no action.
                    when (detalle.estado) {
                        "pendiente" -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Rejecting first swaps to the reject dialog, and nothing is sent
                            // until that dialog confirms.
                            OutlinedButton(onClick = { rechazando.value = true }, enabled = !cargando,
                                modifier = Modifier.weight(1f)) { Text("Rechazar", color = Color.Red) }
                            Button(onClick = { viewModel.aceptarSolicitud(detalle.id) }, enabled = !cargando,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)) { Text("Aceptar") }
                        }
                        "aceptada" -> Button(onClick = { selectorContrato.launch("image/*") }, enabled = !cargando,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)) {
                            // The label follows the shared accionState, so it reads "Subiendo..."
                            // while any action is loading.
                            Text(if (cargando) "Subiendo..." else "Subir contrato firmado")
                        }
                    }
                }
            }
        }
    }
    if (detalle != null && rechazando.value) {
        Dialog(onDismissRequest = { rechazando.value = false }) {
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // The last lambda receives the reason from the reject dialog and sends it with the
                // request id and the tenant uid. On success, the effect above closes this dialog.
                DialogRechazarSolicitudContent(motivo, { rechazando.value = false }, accionState) { m ->
                    viewModel.rechazarSolicitud(detalle.id, m, detalle.inquilinoUid)
                }
            }
        }
    }
}

/**
 * Card for one request. A tap anywhere on the card runs onClick. The mora button appears only when
 * tieneMoraActiva is true and runs onVerMora.
 */
@Composable
private fun TarjetaSolicitud(sol: Solicitud, onClick: () -> Unit, onVerMora: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(sol.inquilinoNombre, color = azulOscuro, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // Shows the chip label for the state, or the raw estado when no pair matches.
                Text(FILTROS_SOLICITUD.firstOrNull { it.first == sol.estado }?.second ?: sol.estado,
                    color = verdeGarante, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Text("${sol.tipoInmueble} · ${sol.direccionAlquiler}", color = Color.Gray, fontSize = 12.sp)
            Text("Alquiler: $${sol.montoAlquiler}", color = azulOscuro, fontSize = 12.sp)
            // Shows the guarantor's position when there are several. For example, numeroGarante 2
            // and totalGarantes 3 prints "Garante 2 de 3", and a single guarantor shows nothing.
            if (sol.totalGarantes > 1) {
                Text("Garante ${sol.numeroGarante} de ${sol.totalGarantes}", color = verdeGarante, fontSize = 11.sp)
            }
            // A zero or negative timestamp hides the line instead of printing the epoch date.
            if (sol.fechaSolicitud > 0) Text("Recibida el ${fechaCorta(sol.fechaSolicitud)}", color = Color.Gray, fontSize = 11.sp)
            // The contract deadline appears only for accepted requests that carry a deadline above
            // zero.
            if (sol.estado == "aceptada" && sol.fechaLimite > 0) {
                Text("Plazo para el contrato: ${fechaCorta(sol.fechaLimite)}", color = Color(0xFFFF9800), fontSize = 11.sp)
            }
            if (sol.estado == "rechazada" && sol.motivoRechazo.isNotBlank()) {
                Text("Motivo: ${sol.motivoRechazo}", color = Color.Gray, fontSize = 11.sp)
            }
            if (sol.tieneMoraActiva) {
                Spacer(Modifier.height(8.dp))
                // The button sits inside the clickable card and its own click handler takes the
                // tap, so pressing it runs onVerMora rather than the card's action.
                OutlinedButton(onClick = onVerMora) { Text("Inquilino en mora", color = Color.Red) }
            }
        }
    }
}
