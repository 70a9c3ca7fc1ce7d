/*
 * Loads one tenant request by id and shows its data, its contract status and any confirmed
 * appointment, plus the appointment form while the request is accepted. The view model exposes the
 * request and an error as flows, and loading starts from a LaunchedEffect keyed on the id. The
 * form's inputs, flags and two combined schedule texts live in remembered state here and are
 * passed to DetalleCitaColumnContent inside the form card. Small private helpers format dates,
 * describe the contract stage and lay out the cards and the label-value rows.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.HomeWork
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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

/**
 * Builds a new formatter on each call, using the Spanish (Argentina) locale and the device time
 * zone. The ms value is in epoch milliseconds, and conHora adds hours and minutes in 24-hour form.
 */
private fun fechaCorta(ms: Long, conHora: Boolean = false): String =
    SimpleDateFormat(if (conHora) "dd/MM/yyyy HH:mm" else "dd/MM/yyyy", Locale("es", "AR")).format(Date(ms))

// Estado del contrato de la solicitud, según hasta dónde llegó
private fun estadoContrato(sol: SolicitudInquilino): String = when {
    // The checks run in order and the first match wins, so a rejection reason overrides any
    // estado. For example, estado "activa" with a contratoUrl set reads "Contrato activo", because
    // estado is tested before the URL.
    sol.contratoRechazadoMotivo.isNotBlank() -> "Contrato rechazado: ${sol.contratoRechazadoMotivo}"
    // The end date is appended only when fechaFinalizacionContrato is positive.
    sol.estado == "finalizado" -> "Contrato finalizado" +
            if (sol.fechaFinalizacionContrato > 0) " el ${fechaCorta(sol.fechaFinalizacionContrato)}" else ""
    sol.estado == "activa" -> "Contrato activo"
    sol.estado == "en_revision" -> "Contrato firmado, en revisión"
    sol.contratoUrl.isNotBlank() -> "Contrato subido por el garante"
    else -> "Sin contrato todavía"
}

// Detalle de una solicitud del inquilino; aceptada, ofrece el formulario de la cita
@Composable
fun DetalleSolicitudScreen(
    id: String,
    onBack: () -> Unit,
    viewModel: DetalleSolicitudViewModel = viewModel()
) {
    // Runs cargar when the screen enters and again only if id changes, not on every recomposition.
    LaunchedEffect(id) { viewModel.cargar(id) }
    val solicitud by viewModel.solicitud.collectAsState()
    val error by viewModel.error.collectAsState()

    // Estado del formulario de la cita (DetalleCitaColumnContent lo lee y lo escribe)
    val mostrarFormCita = remember { mutableStateOf(false) }
    val errorCita = remember { mutableStateOf<String?>(null) }
    val guardandoCita = remember { mutableStateOf(false) }
    val exitoCita = remember { mutableStateOf(false) }
    // One holder for each form input, all strings starting empty. They are kept with remember, so
    // they last as long as this screen stays in the composition.
    val dirEscribania = remember { mutableStateOf("") }
    val dirInmobiliaria = remember { mutableStateOf("") }
    val fechaEscribania = remember { mutableStateOf("") }
    val horarioDesdeEscribania = remember { mutableStateOf("") }
    val horarioHastaEscribania = remember { mutableStateOf("") }
    val fechaInmobiliaria = remember { mutableStateOf("") }
    val horarioDesdeInmobiliaria = remember { mutableStateOf("") }
    val horarioHastaInmobiliaria = remember { mutableStateOf("") }
    // Lo que se guarda de cada cita: fecha y franja horaria en un solo texto
    val horarioEscribania = remember {
        // Recomputed only when one of its three inputs changes. The template always adds its own
        // text, so blank inputs still give a non-empty value: a blank date with the times 10 and
        // 12 gives ", de 10 a 12 hs".
        derivedStateOf { "${fechaEscribania.value}, de ${horarioDesdeEscribania.value} a ${horarioHastaEscribania.value} hs" }
    }
    val horarioInmobiliaria = remember {
        derivedStateOf { "${fechaInmobiliaria.value}, de ${horarioDesdeInmobiliaria.value} a ${horarioHastaInmobiliaria.value} hs" }
    }

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        EncabezadoConVolver("Detalle de la solicitud", onBack)

        // Local copy so the else branch can smart-cast it to non-null; a delegated property cannot
        // be smart-cast.
        val sol = solicitud
        when {
            // An error takes precedence over loaded data. The spinner shows only while there is no
            // error and no request yet.
            error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(error ?: "", color = Color.Red)
            }
            sol == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            else -> Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // estadoSolicitudInquilino returns a label and its color as a pair.
                val (estado, colorEstado) = estadoSolicitudInquilino(sol.estado)
                TarjetaDetalle {
                    SeccionHeader(Icons.Default.HomeWork, "Datos de la solicitud")
                    // The garante's position is shown only when there is more than one:
                    // numeroGarante 2 with totalGarantes 3 appends " (2 de 3)".
                    FilaDato("Garante", sol.garanteNombre +
                            if (sol.totalGarantes > 1) " (${sol.numeroGarante} de ${sol.totalGarantes})" else "")
                    // Blank parts are dropped before joining, so a missing type leaves just the
                    // address, and two blanks leave an empty value.
                    FilaDato("Inmueble", listOf(sol.tipoInmueble, sol.direccionInmueble).filter { it.isNotBlank() }.joinToString(" · "))
                    // The first dollar sign is literal text and the second opens the template, so
                    // the amount is printed after a "$" exactly as stored.
                    FilaDato("Alquiler", "$${sol.montoAlquiler}")
                    FilaDato("Comisión", sol.modalidadComision +
                            if (sol.comisionPorcentaje.isNotBlank()) " · ${sol.comisionPorcentaje}%" else "")
                    // A creation time of zero or less hides the row.
                    if (sol.fechaCreacion > 0) FilaDato("Enviada", fechaCorta(sol.fechaCreacion))
                    Text("Estado: $estado", color = colorEstado, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    if (sol.estado == "pendiente") Text("Esperando la respuesta del garante.", color = Color.Gray, fontSize = 12.sp)
                    // Plazo que abre la aceptación del garante para coordinar la cita
                    if (sol.estado == "aceptada" && sol.fechaLimite > 0) {
                        // Shown only for accepted requests with a positive fechaLimite, and it
                        // includes the time of day.
                        Text("Confirmá la cita antes del ${fechaCorta(sol.fechaLimite, conHora = true)}",
                            color = MarcoRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                TarjetaDetalle {
                    SeccionHeader(Icons.Default.Description, "Contrato")
                    Text(estadoContrato(sol), color = azulOscuro, fontSize = 13.sp)
                }

                // The card appears if either escribanía field is set. The inmobiliaria row is then
                // always included and shows just " · " when its fields are blank.
                if (sol.direccionEscribania.isNotBlank() || sol.horarioEscribania.isNotBlank()) {
                    TarjetaDetalle {
                        SeccionHeader(Icons.Default.Event, "Cita confirmada")
                        FilaDato("Escribanía", "${sol.direccionEscribania} · ${sol.horarioEscribania}")
                        FilaDato("Inmobiliaria", "${sol.direccionInmobiliaria} · ${sol.horarioInmobiliaria}")
                    }
                }

                // Shown whenever the success flag is set, whatever the estado, above the form
                // area.
                if (exitoCita.value) {
                    Text("La cita quedó guardada para tu garante.", color = verdeGarante, fontWeight = FontWeight.Bold)
                }
                // The form or its opening button exists only while estado is "aceptada", and
                // mostrarFormCita picks between them.
                if (sol.estado == "aceptada") {
                    if (mostrarFormCita.value) {
                        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            // A new DetalleCitaColumnContent is built on each recomposition from
                            // the same remembered holders, so the form's values carry over. with
                            // makes it the receiver for the Content() call. The first argument
                            // tells it whether the request has more than one garante.
                            with(DetalleCitaColumnContent(
                                sol.totalGarantes > 1, errorCita, dirEscribania, dirInmobiliaria,
                                fechaEscribania, horarioDesdeEscribania, horarioHastaEscribania,
                                fechaInmobiliaria, horarioDesdeInmobiliaria, horarioHastaInmobiliaria,
                                viewModel, sol, mostrarFormCita, guardandoCita,
                                horarioEscribania, horarioInmobiliaria, exitoCita
                            )) { Content() }
                        }
                    } else {
                        // Clears any earlier form error before opening, so the form starts without
                        // a stale message.
                        Button(
                            onClick = { errorCita.value = null; mostrarFormCita.value = true },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
                        ) { Text("Coordinar la cita") }
                    }
                }
            }
        }
    }
}

/**
 * White rounded card with a padded column that spaces its children 6 dp apart, shared by every
 * section.
 */
@Composable
private fun TarjetaDetalle(contenido: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { contenido() }
    }
}

@Composable
private fun FilaDato(etiqueta: String, valor: String) {
    Row {
        // Label and value split the row 35/65 by weight, so the values line up and long values
        // wrap within their share.
        Text(etiqueta, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.weight(0.35f))
        Text(valor, color = azulOscuro, fontSize = 13.sp, modifier = Modifier.weight(0.65f))
    }
}
