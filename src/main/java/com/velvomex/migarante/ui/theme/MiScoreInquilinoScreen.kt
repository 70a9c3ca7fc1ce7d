/*
 * Shows the tenant's score from ScoreInquilinoViewModel's state flow. Loading and Recalculando
 * both show a spinner, and only Recalculando adds a caption. Error shows the message with a retry
 * that calls cargarScore. Success passes DatosScoreInquilino to ScoreInquilinoContenido, which
 * lays out one scrolling column: the general score card, a hint for new users, the per-criterion
 * breakdown in the order of CRITERIOS_SCORE_INQUILINO, and the garantes' reviews.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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

// Criterios del score del inquilino y su peso, en el orden y con los pesos de ScoringManager
private val CRITERIOS_SCORE_INQUILINO = listOf(
    Triple("calificaciones", "Calificaciones", 30),
    Triple("pagos", "Pagos", 30),
    Triple("documentacion", "Documentación", 15),
    Triple("situacionFinanciera", "Situación financiera", 10),
    Triple("cumplimiento", "Cumplimiento", 10),
    Triple("antiguedad", "Antigüedad", 5)
)

// Score del inquilino: el general, su detalle por criterio y las reseñas de sus garantes
@Composable
fun MiScoreInquilinoScreen(
    onBack: () -> Unit,
    viewModel: ScoreInquilinoViewModel = viewModel()
) {
    // Each new value emitted by the view model's state flow recomposes the screen.
    val state by viewModel.state.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        EncabezadoConVolver("Mi score", onBack)

        // Binding the state to s once lets each branch smart-cast it and read mensaje or datos.
        when (val s = state) {
            is ScoreInquilinoState.Loading,
            is ScoreInquilinoState.Recalculando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = verdeGarante)
                    // This check is what tells the two shared waiting states apart; Loading shows
                    // the spinner alone.
                    if (s is ScoreInquilinoState.Recalculando) {
                        Spacer(Modifier.height(12.dp))
                        Text("Calculando tu score...", color = Color.Gray)
                    }
                }
            }
            is ScoreInquilinoState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.ErrorOutline, null, modifier = Modifier.size(48.dp), tint = Color.Red)
                    Spacer(Modifier.height(12.dp))
                    Text(s.mensaje, color = Color.Red)
                    Spacer(Modifier.height(12.dp))
                    // Retry only calls cargarScore; the result comes back through the same state
                    // flow that this screen already observes.
                    Button({ viewModel.cargarScore() }, colors = ButtonDefaults.buttonColors(verdeGarante)) {
                        Text("Reintentar")
                    }
                }
            }
            is ScoreInquilinoState.Success -> ScoreInquilinoContenido(s.datos)
        }
    }
}

/**
 * Builds the Success view. Reviews are emitted with forEach inside a verticalScroll column, so the
 * whole page scrolls as one block and every review is composed at once.
 */
@Composable
private fun ScoreInquilinoContenido(datos: DatosScoreInquilino) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // trim removes the joining space when one part is blank, so nombre "Ana" with an
                // empty apellido shows "Ana".
                Text("${datos.nombre} ${datos.apellido}".trim(), color = Color.Gray, fontSize = 13.sp)
                // String.format uses the device's default locale: 3.46 shows "3.5", or "3,5" under
                // a comma-decimal locale.
                Text(String.format("%.1f", datos.scoreGeneral), color = azulOscuro, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold)
                // Only exactly 1 takes the singular; 0 and 2 both read "reseñas".
                Text("de 5.0 · ${datos.cantidadResenas} " + if (datos.cantidadResenas == 1) "reseña" else "reseñas",
                    color = Color.Gray, fontSize = 12.sp)
            }
        }

        // Sin reseñas ni historial el score es el inicial: se explica cómo subirlo
        if (datos.esUsuarioNuevo) {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MarcoSky)) {
                Column(Modifier.padding(14.dp)) {
                    Text("Sos nuevo en MiGarante", color = MarcoDarkBlue, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text("Tu score inicial sube con tus pagos al día, tu documentación aprobada y las reseñas de tus garantes.",
                        color = MarcoDarkBlue, fontSize = 12.sp)
                }
            }
        }

        // With an empty scoreDetalle the whole breakdown card, including its header, is left out.
        if (datos.scoreDetalle.isNotEmpty()) {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SeccionHeader(Icons.Default.Star, "Cómo se calcula")
                    // The list fixes the order and the weights shown. A criterion missing from
                    // scoreDetalle is skipped, and a map key that is not in the list is never
                    // displayed.
                    CRITERIOS_SCORE_INQUILINO.forEach { (clave, etiqueta, peso) ->
                        val valor = datos.scoreDetalle[clave] ?: return@forEach
                        Column {
                            Row {
                                Text("$etiqueta ($peso%)", color = azulOscuro, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                Text(String.format("%.1f", valor), color = azulOscuro, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            // Progress is the value over 5, so 3.5 fills 70% of the bar.
                            LinearProgressIndicator(
                                progress = { (valor / 5.0).toFloat() },
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                color = verdeGarante, trackColor = grisBorde
                            )
                        }
                    }
                }
            }
        }

        Text("Reseñas de tus garantes", color = azulOscuro, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The section title always shows; with no reviews, this placeholder line is added under
        // it.
        if (datos.resenas.isEmpty()) {
            Text("Todavía no tenés reseñas.", color = Color.Gray, fontSize = 12.sp)
        }
        datos.resenas.forEach { r ->
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(r.autorNombre, color = azulOscuro, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(r.fecha, color = Color.Gray, fontSize = 11.sp)
                    }
                    // Stars are truncated, not rounded, then clamped to 0–5. For example, 4.8
                    // gives four filled and one empty star. The empty count uses the same clamped
                    // number, so the row always holds five symbols.
                    Text("★".repeat(r.estrellas.toInt().coerceIn(0, 5)) + "☆".repeat(5 - r.estrellas.toInt().coerceIn(0, 5)),
                        color = Color(0xFFFFB300), fontSize = 14.sp)
                    // A blank comment is omitted instead of leaving an empty line in the card.
                    if (r.comentario.isNotBlank()) Text(r.comentario, color = Color.DarkGray, fontSize = 12.sp)
                }
            }
        }
    }
}
