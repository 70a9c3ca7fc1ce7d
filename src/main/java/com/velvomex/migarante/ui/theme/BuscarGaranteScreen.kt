package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel

private const val CUALQUIERA = "Cualquiera"

// Búsqueda de garantes por filtros y envío de la solicitud desde la hoja de confirmación
@Composable
fun BuscarGaranteScreen(
    onBack: () -> Unit,
    onPerfilGarante: (uid: String) -> Unit,
    viewModel: BuscarGaranteViewModel = viewModel()
) {
    val state by viewModel.state.collectAsState()
    val confirmacion by viewModel.confirmacion.collectAsState()
    val datosBusqueda by viewModel.datosBusqueda.collectAsState()
    val inquilino by viewModel.inquilino.collectAsState()
    val enviados by viewModel.garantesEnviados.collectAsState()

    var provincia by remember { mutableStateOf(CUALQUIERA) }
    var ciudad by remember { mutableStateOf("") }
    var tipo by remember { mutableStateOf(CUALQUIERA) }
    var modalidad by remember { mutableStateOf(CUALQUIERA) }
    var porcentajeMax by remember { mutableStateOf(CUALQUIERA) }
    var soloVerificados by remember { mutableStateOf(true) }
    var seleccionado by remember { mutableStateOf<GaranteResultado?>(null) }
    var consentimiento by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(grisClaro),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            EncabezadoConVolver("Buscar garante", onBack, "Garantes verificados y disponibles")
        }
        item {
            Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DropdownCampo("Provincia", listOf(CUALQUIERA) + PROVINCIAS, provincia, { provincia = it })
                CampoTexto("Ciudad", ciudad, { ciudad = it }, "Ej: Rosario")
                DropdownCampo("Tipo de garantía", listOf(CUALQUIERA) + TIPOS_GARANTIA.map { it.second }, tipo, { tipo = it })
                DropdownCampo("Modalidad de comisión", listOf(CUALQUIERA, "mensual", "anual"), modalidad, { modalidad = it })
                DropdownCampo("Comisión máxima (%)", listOf(CUALQUIERA) + PORCENTAJES_COMISION, porcentajeMax, { porcentajeMax = it })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = soloVerificados, onCheckedChange = { soloVerificados = it })
                    Text("Solo verificados", color = azulOscuro, fontSize = 13.sp)
                }
                Button(
                    onClick = {
                        viewModel.buscar(FiltrosBusqueda(
                            provincia = provincia.takeIf { it != CUALQUIERA } ?: "",
                            ciudad = ciudad.trim(),
                            tipoGarantia = TIPOS_GARANTIA.firstOrNull { it.second == tipo }?.first ?: "",
                            modalidadComision = modalidad.takeIf { it != CUALQUIERA } ?: "",
                            porcentajeMax = porcentajeMax.takeIf { it != CUALQUIERA } ?: "",
                            soloVerificados = soloVerificados
                        ))
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
                ) {
                    Icon(Icons.Default.Search, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Buscar", fontWeight = FontWeight.Bold)
                }
            }
        }
        when (val s = state) {
            is BusquedaState.Idle -> item {
                Text("Elegí los filtros y tocá Buscar.", color = Color.Gray, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp))
            }
            is BusquedaState.Loading -> item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = verdeGarante)
                }
            }
            is BusquedaState.Error -> item {
                Text(s.mensaje, color = Color.Red, modifier = Modifier.padding(horizontal = 16.dp))
            }
            is BusquedaState.Success -> {
                if (s.resultados.isEmpty()) item {
                    Text("No encontramos garantes con esos filtros.", color = Color.Gray, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp))
                }
                items(s.resultados, key = { it.uid }) { g ->
                    TarjetaGarante(g, onPerfil = { onPerfilGarante(g.uid) }, onSolicitar = {
                        consentimiento = false
                        seleccionado = g
                    })
                }
            }
        }
    }

    seleccionado?.let { garante ->
        val cerrar = { seleccionado = null; viewModel.resetConfirmacion() }
        Dialog(onDismissRequest = cerrar) {
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column {
                    ConfirmacionCardContent(
                        confirmacion = confirmacion,
                        datosBusqueda = datosBusqueda,
                        inquilino = inquilino,
                        totalGarantes = datosBusqueda?.cantidadGarantes ?: 1,
                        consentimientoAceptado = consentimiento,
                        onToggleConsentimiento = { consentimiento = !consentimiento },
                        numeroActual = if (confirmacion is ConfirmacionState.Enviado) enviados else enviados + 1,
                        garante = garante,
                        onCerrar = cerrar,
                        onConfirmar = { viewModel.enviarSolicitud(garante, consentimiento) }
                    )
                    if (confirmacion is ConfirmacionState.Enviado) {
                        Button(
                            onClick = cerrar,
                            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp).height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
                        ) { Text("Listo", fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}

@Composable
private fun TarjetaGarante(g: GaranteResultado, onPerfil: () -> Unit, onSolicitar: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(42.dp).clip(CircleShape).background(azulOscuro.copy(alpha = 0.08f)),
                    contentAlignment = Alignment.Center
                ) { Text("${g.nombre.take(1)}${g.apellido.take(1)}", color = azulOscuro, fontWeight = FontWeight.ExtraBold) }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("${g.nombre} ${g.apellido}", color = azulOscuro, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("${g.ciudad}, ${g.provincia}", color = Color.Gray, fontSize = 12.sp)
                }
                Text("★ ${String.format("%.1f", g.scoreGeneral)}", color = verdeGarante, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "${TIPOS_GARANTIA.firstOrNull { it.first == g.tipoGarantia }?.second ?: g.tipoGarantia} · " +
                    "Comisión ${g.modalidadComision}${if (g.comisionPorcentaje.isNotBlank()) " ${g.comisionPorcentaje}%" else ""} · " +
                    "${g.cantidadResenas} reseñas",
                color = Color.Gray, fontSize = 11.sp
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = onPerfil, modifier = Modifier.weight(1f)) { Text("Ver perfil", color = azulOscuro) }
                Button(
                    onClick = onSolicitar,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
                ) { Text("Solicitar") }
            }
        }
    }
}
