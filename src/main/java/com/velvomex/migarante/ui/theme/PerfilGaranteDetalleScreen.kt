/*
 * Shows one guarantor's profile to a tenant, loaded by cargarPerfil and rendered from the
 * perfilState flow as loading, error or success. On success a single LazyColumn stacks the
 * following in order: a summary card, an optional per-criterion score card, the reviews heading,
 * either a no-reviews note or one card per review, and a return button. The header's back arrow
 * calls onBack, while the error button and the bottom button both call onBackToList, so the two
 * exits can lead to different places.
 */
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Perfil de un garante visto por el inquilino: datos, score y últimas reseñas
@Composable
fun PerfilGaranteDetalleScreen(
    garanteId: String,
    onBack: () -> Unit,
    onBackToList: () -> Unit,
    viewModel: PerfilGaranteDetalleViewModel = viewModel()
) {
    // Each emission recomposes the screen, and the when below picks the layout from the state's
    // subtype.
    val state by viewModel.perfilState.collectAsState()
    // Keyed on garanteId, so the profile loads on first composition and again only when a
    // different id arrives, not on every recomposition.
    LaunchedEffect(garanteId) { viewModel.cargarPerfil(garanteId) }

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        EncabezadoConVolver("Perfil del garante", onBack)
        when (val s = state) {
            is PerfilGaranteState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            is PerfilGaranteState.Error -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(s.mensaje, color = Color.Red)
                Spacer(Modifier.height(12.dp))
                // The error state offers only the return to the list; this screen has no retry.
                Button(onClick = onBackToList, colors = ButtonDefaults.buttonColors(verdeGarante)) { Text("Volver a la lista") }
            }
            is PerfilGaranteState.Success -> {
                val p = s.perfil
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item {
                        Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                                Text("${p.nombre} ${p.apellido}", color = azulOscuro, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                                // The score is shown with one decimal in the default locale, so
                                // 4.36 becomes "★ 4.4", or "★ 4,4" where the decimal comma is
                                // used.
                                Text("★ ${String.format("%.1f", p.scoreGeneral)} · nivel ${p.nivelCapacidad}", color = verdeGarante, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(8.dp))
                                // The identity row appears only for verified guarantors; for
                                // unverified ones it is simply left out.
                                if (p.verificado) DetalleFila(Icons.Default.Verified, "Identidad", "Verificado", valueColor = verdeGarante)
                                DetalleFila(Icons.Default.LocationOn, "Ubicación", "${p.ciudad}, ${p.provincia}")
                                DetalleFila(Icons.Default.Shield, "Garantía",
                                    TIPOS_GARANTIA.firstOrNull { it.first == p.tipoGarantia }?.second ?: p.tipoGarantia)
                                DetalleFila(Icons.Default.Payments, "Comisión",
                                    "${p.modalidadComision}${if (p.comisionPorcentaje.isNotBlank()) " ${p.comisionPorcentaje}%" else ""}")
                                if (p.situacionLaboral.isNotBlank()) DetalleFila(Icons.Default.Work, "Situación", p.situacionLaboral)
                                // Occupancy is shown as active over maximum, so 2 and 5 give "2 de
                                // 5", with " · no disponible" added when disponible is false.
                                DetalleFila(Icons.Default.People, "Inquilinos", "${p.inquilinosActivos} de ${p.capacidadMaxima}" +
                                    if (p.disponible) "" else " · no disponible")
                            }
                        }
                    }
                    // The item is added only when scoring has entries, so an empty scoring leaves
                    // out the whole card.
                    if (p.scoring.isNotEmpty()) item {
                        Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                                Text("Score por criterio", color = azulOscuro, fontWeight = FontWeight.Bold)
                                p.scoring.forEach { (criterio, valor) ->
                                    Row(Modifier.fillMaxWidth()) {
                                        // Only the first character of each criterion key is
                                        // uppercased, so "puntualidad" becomes "Puntualidad".
                                        Text(criterio.replaceFirstChar { it.uppercase() }, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.weight(1f))
                                        Text(String.format("%.1f", valor), color = azulOscuro, fontSize = 12.sp)
                                    }
                                }
                            }
                        }
                    }
                    item { Text("Reseñas", color = azulOscuro, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                    // With no reviews this note stands in for them, and items() on the empty list
                    // then adds nothing.
                    if (p.resenas.isEmpty()) item { Text("Todavía no tiene reseñas.", color = Color.Gray, fontSize = 13.sp) }
                    items(p.resenas) { r ->
                        Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(modifier = Modifier.padding(12.dp).fillMaxWidth()) {
                                Row {
                                    Text(r.autorNombre, color = azulOscuro, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                    // toInt truncates, so a 4.7 rating draws 4 stars.
                                    Text("★".repeat(r.puntuacion.toInt()), color = Color(0xFFFFB300), fontSize = 13.sp)
                                }
                                if (r.comentario.isNotBlank()) Text(r.comentario, color = Color.Gray, fontSize = 12.sp)
                                // fecha is read as epoch milliseconds; a value of 0 or less hides
                                // the date line. A new formatter is built for each review on each
                                // composition.
                                if (r.fecha > 0) Text(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(r.fecha)), color = Color.Gray, fontSize = 10.sp)
                            }
                        }
                    }
                    item {
                        Button(
                            onClick = onBackToList,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
                        ) { Text("Volver a los resultados", fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}
