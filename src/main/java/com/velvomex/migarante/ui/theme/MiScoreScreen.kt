/*
 * Shows the guarantor's own score from ScoreViewModel inside a Scaffold whose top bar is the back
 * header. Loading shows a spinner, Error shows only the message with no retry action, and Success
 * hands DatosScore to ScoreContenido. ScoreContenido builds one LazyColumn with four parts: the
 * general score card, the categories from CATEGORIAS_SCORE that datos.scoring contains, and the
 * latest reviews with a placeholder when there are none.
 */
package com.velvomex.migarante.ui.theme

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
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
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

// Categorías del score del garante, en el orden y con el peso que usa ScoringManager
private val CATEGORIAS_SCORE = listOf(
    "calificaciones" to "Calificaciones (35%)",
    "cumplimiento"   to "Cumplimiento (20%)",
    "documentacion"  to "Documentación (20%)",
    "respuesta"      to "Tiempo de respuesta (15%)",
    "antiguedad"     to "Antigüedad (10%)"
)

// ─── Mi score (garante) ───────────────────────────────────────────────────────
@Composable
fun MiScoreScreen(
    onBack: () -> Unit,
    viewModel: ScoreViewModel = viewModel()
) {
    val state by viewModel.state.collectAsState()

    // Scaffold hands its inner padding to the body, and every branch applies it so nothing is
    // drawn under the top bar.
    Scaffold(
        topBar = { EncabezadoConVolver("Mi score", onBack) },
        containerColor = grisClaro
    ) { padding ->
        when (val s = state) {
            is ScoreState.Loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            is ScoreState.Error -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(s.mensaje, color = MarcoRed)
            }
            is ScoreState.Success -> ScoreContenido(s.datos, Modifier.padding(padding))
        }
    }
}

/**
 * The incoming modifier already holds the Scaffold padding; fillMaxSize is chained after it, so
 * the list fills the space left below the header.
 */
@Composable
private fun ScoreContenido(datos: DatosScore, modifier: Modifier) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // ── Score general ─────────────────────────────────────────────────────
        item {
            Card(colors = CardDefaults.cardColors(containerColor = azulOscuro), shape = RoundedCornerShape(16.dp)) {
                Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("${datos.nombre} ${datos.apellido}".trim(), color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                    // Formatting follows the device's default locale, so 4.25 shows "4.3", or
                    // "4,3" under a comma-decimal locale.
                    Text(String.format("%.1f", datos.scoreGeneral), color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Black)
                    // The level text comes from nombreNivel applied to nivelCapacidad.
                    Text("de 5 · Nivel ${nombreNivel(datos.nivelCapacidad)}", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                    Text("${datos.cantidadResenas} reseñas", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }
        }

        // ── Desglose por categoría ────────────────────────────────────────────
        item { SeccionHeader(Icons.Default.BarChart, "Desglose de tu score") }
        // Filtering the fixed list keeps its order and labels and drops categories that have no
        // key in scoring. Because of that, each row reaching the lookup below has a key in the
        // map.
        items(CATEGORIAS_SCORE.filter { it.first in datos.scoring }) { (clave, etiqueta) ->
            val valor = datos.scoring[clave] ?: 0.0
            Column {
                Row {
                    Text(etiqueta, modifier = Modifier.weight(1f), fontSize = 13.sp, color = azulOscuro)
                    Text(String.format("%.1f", valor), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = azulOscuro)
                }
                Spacer(Modifier.height(4.dp))
                LinearProgressIndicator(
                    progress = { (valor / 5.0).toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = verdeGarante,
                    trackColor = grisBorde
                )
            }
        }

        // ── Últimas reseñas ───────────────────────────────────────────────────
        item { SeccionHeader(Icons.Default.RateReview, "Últimas reseñas") }
        // The placeholder is its own lazy item; with an empty list, items(datos.resenas) below
        // then adds nothing.
        if (datos.resenas.isEmpty()) {
            item { Text("Todavía no tenés reseñas.", color = grisMid, fontSize = 13.sp) }
        }
        // No key is supplied, so reviews are tracked by position in the list.
        items(datos.resenas) { r ->
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(12.dp)) {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(r.autorNombre, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = azulOscuro)
                        Text(r.fecha, fontSize = 12.sp, color = grisMid)
                    }
                    // Truncated, then clamped: a score of 4.9 draws four filled stars and one
                    // empty one.
                    val estrellas = r.scoreGeneral.toInt().coerceIn(0, 5)
                    Text("★".repeat(estrellas) + "☆".repeat(5 - estrellas), color = Color(0xFFFFB300), fontSize = 16.sp)
                    // Blank comments are skipped.
                    if (r.comentario.isNotBlank()) Text(r.comentario, fontSize = 13.sp, color = MarcoInkDark)
                }
            }
        }
    }
}
