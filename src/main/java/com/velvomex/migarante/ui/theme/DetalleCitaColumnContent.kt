/*
 * Renders an appointment form for a notary office (escribanía) and a real estate office
 * (inmobiliaria): two addresses, plus a date and a from/to time for each. Every field reads and
 * writes a MutableState owned by the caller, so typing updates the caller's state and
 * recomposition shows the new text. The confirm button first checks that all eight text fields are
 * non-blank. Only then does it set the saving flag and call the view model's confirmarCita. Its
 * callbacks then clear that flag and either close the form with a success flag or show the
 * returned error.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only state holders and collaborators passed in by the caller. It reads and assigns their
 * .value, and never creates state of its own.
 */
internal class DetalleCitaColumnContent(
    private val esGrupo: Boolean,
    private val errorCita: MutableState<String?>,
    private val dirEscribania: MutableState<String>,
    private val dirInmobiliaria: MutableState<String>,
    private val fechaEscribania: MutableState<String>,
    private val horarioDesdeEscribania: MutableState<String>,
    private val horarioHastaEscribania: MutableState<String>,
    private val fechaInmobiliaria: MutableState<String>,
    private val horarioDesdeInmobiliaria: MutableState<String>,
    private val horarioHastaInmobiliaria: MutableState<String>,
    private val viewModel: DetalleSolicitudViewModel,
    private val sol: SolicitudInquilino,
    private val mostrarFormCita: MutableState<Boolean>,
    private val guardandoCita: MutableState<Boolean>,
    private val horarioEscribania: State<String>,
    private val horarioInmobiliaria: State<String>,
    private val exitoCita: MutableState<Boolean>
) {
    /**
     * Must be called inside a ColumnScope. The content is still wrapped in its own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Datos de la cita" + if (esGrupo) " (para todos los garantes)" else "",
                color = AzulOscuro,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            // The error line and its spacer are emitted only while errorCita is non-null, so no
            // gap is left when there is no message.
            errorCita.value?.let {
                Text(it, color = Color.Red, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
            }
            // Each CampoTexto receives the current value and a lambda that writes the edit back
            // into the same state holder. This keeps the field controlled by the caller's state.
            CampoTexto("Dirección de la escribanía", dirEscribania.value, { dirEscribania.value = it }, placeholder = "Ej: Av. Corrientes 1234, CABA", icono = Icons.Default.Business)
            Spacer(Modifier.height(10.dp))
            CampoTexto("Dirección de la inmobiliaria", dirInmobiliaria.value, { dirInmobiliaria.value = it }, placeholder = "Ej: Av. Santa Fe 567, CABA", icono = Icons.Default.Store)
            Spacer(Modifier.height(10.dp))
            Text("Cita en la escribanía", color = AzulOscuro, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            CampoTexto("Fecha", fechaEscribania.value, { fechaEscribania.value = it }, placeholder = "Ej: Lunes 14/04/2025", icono = Icons.Default.CalendarToday)
            Spacer(Modifier.height(8.dp))
            // Both boxes use weight(1f), so the "Desde" and "Hasta" fields split the row width
            // evenly after the 8 dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f)) { CampoTexto("Desde", horarioDesdeEscribania.value, { horarioDesdeEscribania.value = it }, placeholder = "10:00", icono = Icons.Default.Schedule) }
                Box(modifier = Modifier.weight(1f)) { CampoTexto("Hasta", horarioHastaEscribania.value, { horarioHastaEscribania.value = it }, placeholder = "12:00", icono = Icons.Default.Schedule) }
            }
            Spacer(Modifier.height(10.dp))
            Text("Cita en la inmobiliaria", color = AzulOscuro, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            CampoTexto("Fecha", fechaInmobiliaria.value, { fechaInmobiliaria.value = it }, placeholder = "Ej: Martes 15/04/2025", icono = Icons.Default.CalendarToday)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f)) { CampoTexto("Desde", horarioDesdeInmobiliaria.value, { horarioDesdeInmobiliaria.value = it }, placeholder = "15:00", icono = Icons.Default.Schedule) }
                Box(modifier = Modifier.weight(1f)) { CampoTexto("Hasta", horarioHastaInmobiliaria.value, { horarioHastaInmobiliaria.value = it }, placeholder = "17:00", icono = Icons.Default.Schedule) }
            }
            Spacer(Modifier.height(14.dp))
            // The click handler is remembered and rebuilt only when viewModel or sol changes. It
            // reads the state values only when invoked, so it validates the text current at click
            // time.
            val onConfirmar = remember(viewModel, sol) {
                {
                    confirmarCitaIfComplete(viewModel, sol, dirEscribania, dirInmobiliaria, fechaEscribania, horarioDesdeEscribania, horarioHastaEscribania, fechaInmobiliaria, horarioDesdeInmobiliaria, horarioHastaInmobiliaria, errorCita, guardandoCita, horarioEscribania, horarioInmobiliaria, mostrarFormCita, exitoCita)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Cancel only hides the form. Typed values and any error message stay in their
                // state holders.
                OutlinedButton(
                    onClick = { mostrarFormCita.value = false },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("Cancelar", fontSize = 13.sp)
                }
                // Disabled while guardandoCita is true, so a second confirmation cannot start
                // while a save is in progress.
                Button(
                    onClick = onConfirmar,
                    modifier = Modifier.weight(1f),
                    enabled = !guardandoCita.value,
                    colors = ButtonDefaults.buttonColors(containerColor = VerdeGarante),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // While saving, a 14 dp white spinner replaces the button label.
                    if (guardandoCita.value) CircularProgressIndicator(Modifier.size(14.dp), Color.White, strokeWidth = 2.dp)
                    else Text("Confirmar cita", fontSize = 13.sp)
                }
            }
        }
    }

    // Saves the appointment only when every address, date and time field is filled in
    private fun confirmarCitaIfComplete(viewModel: DetalleSolicitudViewModel, sol: SolicitudInquilino, dirEscribania: MutableState<String>, dirInmobiliaria: MutableState<String>, fechaEscribania: MutableState<String>, horarioDesdeEscribania: MutableState<String>, horarioHastaEscribania: MutableState<String>, fechaInmobiliaria: MutableState<String>, horarioDesdeInmobiliaria: MutableState<String>, horarioHastaInmobiliaria: MutableState<String>, errorCita: MutableState<String?>, guardandoCita: MutableState<Boolean>, horarioEscribania: State<String>, horarioInmobiliaria: State<String>, mostrarFormCita: MutableState<Boolean>, exitoCita: MutableState<Boolean>) {
        // isNotBlank treats whitespace-only input such as "   " as missing. A single blank field
        // of the eight sends the flow to the error branch.
        if (dirEscribania.value.isNotBlank() && dirInmobiliaria.value.isNotBlank()
            && fechaEscribania.value.isNotBlank() && horarioDesdeEscribania.value.isNotBlank() && horarioHastaEscribania.value.isNotBlank()
            && fechaInmobiliaria.value.isNotBlank() && horarioDesdeInmobiliaria.value.isNotBlank() && horarioHastaInmobiliaria.value.isNotBlank()
        ) {
            // Set before the request so the button disables and shows the spinner immediately.
            guardandoCita.value = true
            // Sends the request id, both addresses and the two horario State values. The date and
            // from/to fields are checked above but are not passed directly.
            viewModel.confirmarCita(sol.id, dirEscribania.value, dirInmobiliaria.value, horarioEscribania.value, horarioInmobiliaria.value,
                {
                    // Success path: end the saving state, close the form, then raise the success
                    // flag for the caller to react to.
                    guardandoCita.value = false
                    mostrarFormCita.value = false
                    exitoCita.value = true
                },
                { err -> guardandoCita.value = false; errorCita.value = err }
            )
        } else {
            // Validation failure only sets the message. guardandoCita is untouched, so no spinner
            // appears and the button stays enabled.
            errorCita.value = "Completá todos los campos (dirección, fecha y horario)"
        }
    }
}
