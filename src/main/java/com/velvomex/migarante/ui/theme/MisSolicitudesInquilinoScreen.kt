package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// Texto y color de cada estado de una solicitud
internal fun estadoSolicitudInquilino(estado: String): Pair<String, Color> = when (estado) {
    "pendiente"       -> "Pendiente" to Color(0xFFFFA000)
    "aceptada"        -> "Aceptada" to verdeGarante
    "rechazada"       -> "Rechazada" to MarcoRed
    "cita_confirmada" -> "Cita confirmada" to MarcoDarkBlue
    "en_revision"     -> "Contrato en revisión" to MarcoDarkBlue
    "activa"          -> "Activa" to verdeGarante
    "finalizado"      -> "Finalizada" to Color.Gray
    "baja"            -> "Dada de baja" to Color.Gray
    "cancelado"       -> "Cancelada" to Color.Gray
    else              -> estado to Color.Gray
}

// Las solicitudes del inquilino, agrupadas como las envía (un grupo por alquiler, con uno o más
// garantes); cada garante lleva al detalle de su solicitud.
@Composable
fun MisSolicitudesInquilinoScreen(
    onBack: () -> Unit,
    onDetalleClick: (String) -> Unit,
    viewModel: MisSolicitudesInquilinoViewModel = viewModel()
) {
    val state by viewModel.state.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        EncabezadoConVolver("Mis solicitudes", onBack)

        when (val s = state) {
            is SolicitudesInquilinoState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            is SolicitudesInquilinoState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(s.mensaje, color = Color.Red)
            }
            is SolicitudesInquilinoState.Success -> {
                // Mismo criterio de grupo que el panel: grupoId, o la solicitud sola si no tiene
                val grupos = s.solicitudes.groupBy { it.grupoId.ifBlank { it.id } }.values.toList()
                if (grupos.isEmpty()) {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text("Todavía no enviaste solicitudes.", color = Color.Gray)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(grupos, key = { it.first().grupoId.ifBlank { it.first().id } }) { grupo ->
                            GrupoSolicitudesCard(grupo, onDetalleClick)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun GrupoSolicitudesCard(grupo: List<SolicitudInquilino>, onDetalleClick: (String) -> Unit) {
    val primera = grupo.first()
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(14.dp)) {
            Text(primera.direccionInmueble.ifBlank { "Inmueble" }, color = azulOscuro,
                fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Alquiler $${primera.montoAlquiler} · ${primera.totalGarantes} " +
                    if (primera.totalGarantes == 1) "garante" else "garantes",
                color = Color.Gray, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            grupo.sortedBy { it.numeroGarante }.forEachIndexed { i, sol ->
                if (i > 0) HorizontalDivider(color = grisBorde)
                val (estado, color) = estadoSolicitudInquilino(sol.estado)
                Row(
                    Modifier.fillMaxWidth().clickable { onDetalleClick(sol.id) }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(sol.garanteNombre.ifBlank { "Garante" }, color = azulOscuro, fontSize = 14.sp,
                        modifier = Modifier.weight(1f))
                    Text(estado, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Default.ChevronRight, null, tint = Color.Gray)
                }
            }
        }
    }
}
