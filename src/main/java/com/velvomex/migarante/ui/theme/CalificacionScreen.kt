/*
 * Shows the contracts still waiting for a rating and lets the user rate one at a time. The view
 * model supplies the list, the loading flag, the saving flag and the error as flows. The screen
 * keeps the selected contract, the stars, the comment and the success flag in remembered state and
 * passes them, with the view model, to CalificacionCardContent. A single when picks what fills the
 * area under the header: the success message, the rating card, a spinner, the empty message or the
 * list. Choosing a contract in the list resets the stars and the comment before storing it as the
 * current one.
 */
package com.velvomex.migarante.ui.theme

import android.text.format.DateFormat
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// Contratos finalizados que falta calificar; al elegir uno se abre su tarjeta de calificación
@Composable
fun CalificacionScreen(
    onVolverPanel: () -> Unit,
    onSalir: () -> Unit,
    viewModel: CalificacionViewModel = viewModel()
) {
    // Each flow is collected as Compose state, so any new value the view model emits recomposes
    // the screen.
    val pendientes by viewModel.pendientes.collectAsState()
    val cargando by viewModel.cargando.collectAsState()
    // Kept as the State object instead of a delegated value, so it can be passed to the card
    // content, which then reads the current saving flag itself.
    val guardando = viewModel.guardando.collectAsState()
    val error by viewModel.error.collectAsState()

    // Screen-local holders kept with remember. All four are passed to CalificacionCardContent as
    // mutable holders, and the when below reacts to whatever value they hold.
    val pendienteActual = remember { mutableStateOf<PendienteCalificar?>(null) }
    val estrellas = remember { mutableStateOf(0) }
    val comentario = remember { mutableStateOf("") }
    val exito = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(azulOscuro).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onVolverPanel) {
                Icon(Icons.Default.ArrowBack, "Volver", tint = Color.White)
            }
            Text("Calificaciones", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // Copied to a local so the when can smart-cast it to non-null and pass it as pend.
        val actual = pendienteActual.value
        // Branch order matters. Success wins over everything, and a selected contract comes next,
        // so the card stays on screen even if loading becomes true. The spinner and the empty
        // message appear only when nothing is selected.
        when {
            exito.value -> Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.CheckCircle, null, tint = verdeGarante, modifier = Modifier.size(64.dp))
                Spacer(Modifier.height(16.dp))
                Text("¡Gracias por tu calificación!", color = azulOscuro, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = onSalir,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                ) { Text("Volver al panel") }
                // The option to rate another contract is offered only while the view model's list
                // is not empty. It clears both the success flag and the selection, which sends the
                // when back to the list branch.
                if (pendientes.isNotEmpty()) {
                    TextButton(onClick = { exito.value = false; pendienteActual.value = null }) {
                        Text("Calificar otro contrato", color = verdeGarante)
                    }
                }
            }

            actual != null -> Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                CalificacionCardContent(
                    pend = actual, estrellas = estrellas, comentario = comentario, viewModel = viewModel,
                    pendienteActual = pendienteActual, guardando = guardando, exito = exito
                )
                // In the rating card the error appears below the content. With no contract
                // selected and an empty list, the error replaces the default empty-list text
                // instead.
                error?.let { Text(it, color = Color.Red, fontSize = 12.sp, modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp)) }
            }

            cargando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = azulOscuro)
            }

            // Reached only when not loading and nothing is selected.
            pendientes.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    error ?: "No tenés contratos finalizados para calificar",
                    color = Color.Gray, fontSize = 14.sp, textAlign = TextAlign.Center
                )
            }

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The leading spacer gives the first card a small gap below the header, on top of
                // the 12 dp spacing between items.
                item { Spacer(Modifier.height(4.dp)) }
                // Keys come from solicitudId, so each pending item needs a distinct one, because
                // LazyColumn rejects duplicate keys.
                items(pendientes, key = { it.solicitudId }) { pend ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "${pend.otroNombre} ${pend.otroApellido}",
                                    color = azulOscuro, fontSize = 15.sp, fontWeight = FontWeight.Bold
                                )
                                // Any rolOtro other than exactly "garante", including a blank one,
                                // is labeled as the tenant.
                                Text(
                                    if (pend.rolOtro == "garante") "Tu garante" else "Tu inquilino",
                                    color = Color.Gray, fontSize = 12.sp
                                )
                                // A fechaFin of zero or less counts as unknown and the line is
                                // hidden. Otherwise it is read as epoch milliseconds and formatted
                                // in the device time zone.
                                if (pend.fechaFin > 0L) {
                                    Text(
                                        "Finalizó el ${DateFormat.format("dd/MM/yyyy", pend.fechaFin)}",
                                        color = Color.Gray, fontSize = 12.sp
                                    )
                                }
                            }
                            // Cada contrato se califica desde cero
                            Button(
                                onClick = {
                                    estrellas.value = 0
                                    comentario.value = ""
                                    pendienteActual.value = pend
                                },
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
                            ) { Text("Calificar") }
                        }
                    }
                }
            }
        }
    }
}
