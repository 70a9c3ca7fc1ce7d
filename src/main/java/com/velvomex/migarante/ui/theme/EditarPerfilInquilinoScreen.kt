/*
 * Lets a tenant edit their profile: a photo, personal data, location and work situation. Field
 * values live in remembered local state, copied once from the ViewModel's Loaded state and sent
 * back as one DatosInquilino through guardar. A photo is picked with the system content picker and
 * uploaded through subirFotoPerfil, whose callback stores the returned URL. Small pure helpers
 * parse a DD/MM/AAAA date, apply the 18-year age rule, check city names and map a work situation
 * to a fixed profession, and the date picker and the save button both rely on them. A Saved state
 * opens a success dialog whose button reloads and navigates back, while Loading and Error replace
 * the whole form. The file ends with read/write helpers over MutableState holders and a
 * guardarPerfil function that repeats the save validation over those holders.
 */
package com.velvomex.migarante.ui.theme

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

// ─────────────────────────────────────────────────────────────────────────────
// CONSTANTES
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Lista de profesiones más comunes.
 */
val PROFESIONES_LISTA = listOf(
    "Abogado/a", "Administrador/a de empresas", "Arquitecto/a",
    "Auxiliar administrativo/a", "Camionero/a", "Carpintero/a",
    "Chef / Cocinero/a", "Comerciante", "Contador/a",
    "Desarrollador/a de software", "Diseñador/a gráfico/a",
    "Docente / Profesor/a", "Electricista", "Empleado/a de comercio",
    "Empleado/a público/a", "Enfermero/a", "Gasista",
    "Ingeniero/a", "Kinesiólogo/a", "Licenciado/a en RRHH",
    "Mecánico/a", "Médico/a", "Odontólogo/a",
    "Operario/a industrial", "Periodista", "Pintor/a",
    "Plomero/a", "Psicólogo/a", "Técnico/a en electrónica",
    "Trabajador/a social", "Veterinario/a", "Otra"
)

/**
 * Profesión asignada automáticamente cuando la situación laboral lo implica.
 */
private val SITUACION_PROFESION_AUTO: Map<String, String> = mapOf(
    "jubilado"               to "Jubilado/a",
    "jubilada"               to "Jubilado/a",
    "desocupado"             to "Desocupado/a",
    "sin_ingresos_formales"  to "Desocupado/a",
    "ama_de_casa"            to "Ama/o de casa"
)

// ─────────────────────────────────────────────────────────────────────────────
// HELPERS PUROS
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Devuelve la profesión automática para la situación dada, o null si hay que elegirla manualmente.
 */
private fun profesionAutoParaSituacion(situacion: String): String? {
    // Lowercases with Locale.ROOT so the key does not depend on the device language, then turns
    // spaces into underscores: a label such as "Sin ingresos formales" becomes
    // sin_ingresos_formales and matches the map.
    val key = situacion.lowercase(Locale.ROOT).replace(" ", "_")
    // The second lookup uses the lowercased text without the space replacement. A blank or unknown
    // situation matches neither lookup and yields null, which tells the screen to leave the
    // profession free for the user to pick.
    return SITUACION_PROFESION_AUTO[key] ?: SITUACION_PROFESION_AUTO[situacion.lowercase(Locale.ROOT)]
}

/**
 * Parsea "DD/MM/AAAA" → Calendar o null si el formato es inválido.
 */
private fun parsearFecha(texto: String): Calendar? {
    // Trims, then splits on every slash: a text with two slashes gives three parts, a text written
    // with dashes gives one part and returns null, and a text with three slashes gives four parts
    // and returns null too.
    val partes = texto.trim().split("/")
    if (partes.size != 3) return null
    val dia  = partes[0].toIntOrNull() ?: return null
    val mes  = partes[1].toIntOrNull() ?: return null
    val anio = partes[2].toIntOrNull() ?: return null
    // Only ranges are checked, not each month's real length, so day 31 of February passes here.
    // Calendar.getInstance() is lenient by default, so set rolls that date forward into early
    // March instead of failing. Years have a lower bound only.
    if (dia < 1 || dia > 31 || mes < 1 || mes > 12 || anio < 1900) return null
    // Calendar months are zero-based, hence mes - 1. Only year, month and day are set, so the
    // hour, minute and millisecond keep the current time in the default time zone, and a
    // timeInMillis read from this result carries today's time of day.
    return Calendar.getInstance().apply { set(anio, mes - 1, dia) }
}

/**
 * Valida que el usuario sea mayor de 18 años.
 */
private fun esMayorDeEdad(cal: Calendar): Boolean {
    // edad is only the difference of calendar years; the birthday check below corrects it for the
    // current year.
    val hoy = Calendar.getInstance()
    val edad = hoy.get(Calendar.YEAR) - cal.get(Calendar.YEAR)
    // Month and day are packed as month * 100 + day with the zero-based month, so 5 March gives 2
    // * 100 + 5 = 205 and 20 April gives 320. Because a day never reaches 100, the packed value
    // orders by month first and then by day.
    val cumplioEsteAnio = hoy.get(Calendar.MONTH) * 100 + hoy.get(Calendar.DAY_OF_MONTH) >=
            cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)
    // A birth in the current year is rejected before the when. Its edad is 0, so the when would
    // reject it as well.
    if (hoy.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) return false
    // Example with today on 10 June: a birth 18 years ago on 15 June gives edad 18 and 510 >= 515
    // is false, so the result is false. A birth on 10 June gives 510 >= 510, so it is true on the
    // birthday itself. An edad of 19 or more is true with no day check, and a negative edad from a
    // future year falls to false.
    return when {
        edad > 18 -> true
        edad == 18 && cumplioEsteAnio -> true
        else -> false
    }
}

/**
 * Valida que la ciudad sea un texto con al menos 2 letras (no puramente numérica).
 */
private fun ciudadEsValida(ciudad: String): Boolean {
    // Every check works on the trimmed text, so surrounding spaces never count. "  a " trims to
    // one character and fails here.
    if (ciudad.trim().length < 2) return false
    // A text made only of digits, such as "2000", is rejected even though it is long enough.
    if (ciudad.trim().all { it.isDigit() }) return false
    // Counts letters with Char.isLetter, so accented letters and ñ count. "A1" passes the two
    // checks above but has one letter and fails. "La Plata" has seven letters and passes.
    val letras = ciudad.trim().count { it.isLetter() }
    return letras >= 2
}

/**
 * This screen edits the tenant profile. Fields are local Compose state filled once from the
 * ViewModel and sent back in a single guardar call. It leaves through onVolver, either from
 * the top bar or after a successful save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditarPerfilInquilinoScreen(
    onVolver: () -> Unit,
    viewModel: EditarPerfilInquilinoViewModel = viewModel()
) {
    // collectAsState turns the ViewModel's state and upload flag into Compose state, so each new
    // value recomposes the screen. state drives the loading, error, saving and success branches
    // below.
    val state by viewModel.state.collectAsState()
    val subiendoFoto by viewModel.subiendoFoto.collectAsState()
    val context = LocalContext.current

    // Every field starts empty and is filled once from the loaded data below. A user edit lives
    // only in this state until it is saved.
    var nombre          by remember { mutableStateOf("") }
    var apellido        by remember { mutableStateOf("") }
    var dni             by remember { mutableStateOf("") }
    var fechaNacimiento by remember { mutableStateOf("") }
    var estadoCivil     by remember { mutableStateOf("") }
    var telefono        by remember { mutableStateOf("") }
    var provincia       by remember { mutableStateOf("") }
    var ciudad          by remember { mutableStateOf("") }
    var ingresos        by remember { mutableStateOf("") }
    var situacionLaboral by remember { mutableStateOf("") }
    var profesion       by remember { mutableStateOf("") }
    var profesionOtra   by remember { mutableStateOf("") }
    var domicilio       by remember { mutableStateOf("") }
    var fotoPerfilUrl   by remember { mutableStateOf("") }
    // Starts as "pendiente", which no when branch below matches, so until data loads the photo
    // label and border fall back to checking whether a URL exists.
    var estadoFotoPerfil by remember { mutableStateOf("pendiente") }
    // Copied from perfilAprobadoAdmin on load. While it is true the birth date field is disabled
    // and the picker cannot be opened.
    var verificado      by remember { mutableStateOf(false) }
    // Guards the one-time copy from the Loaded state. Without it, every recomposition while state
    // stays Loaded would overwrite the user's edits with the loaded values.
    var datosYaCargados by remember { mutableStateOf(false) }

    // null means no date error. It is set by the picker's Aceptar and by the save button, and any
    // non-null value keeps formValido false and the save button disabled.
    var errorFecha  by remember { mutableStateOf<String?>(null) }
    // Set on each city edit and again on save. A blank city always clears it, so the city may stay
    // empty.
    var errorCiudad by remember { mutableStateOf<String?>(null) }

    // Profesión auto-completada y bloqueada
    val profesionAuto = profesionAutoParaSituacion(situacionLaboral)
    // Recomputed on every recomposition from the current situation. A non-null value swaps the
    // profession dropdown for the locked read-only field further down.
    val profesionBloqueada = profesionAuto != null
    // Auto-completar profesión cuando cambia situación laboral
    LaunchedEffect(situacionLaboral) {
        // The effect restarts each time situacionLaboral changes, including the change made by the
        // initial load. A loaded "jubilado" therefore replaces the stored profession with
        // "Jubilado/a" and clears profesionOtra. A situation with no mapping does nothing here, so
        // profesion keeps whatever it held.
        val auto = profesionAutoParaSituacion(situacionLaboral)
        if (auto != null) { profesion = auto; profesionOtra = "" }
    }

    // Una sola carga: cuando el ViewModel emitió Loaded y todavía no lo volcamos a los campos
    val loaded = (state as? EditarInquilinoState.Loaded)
    // These writes happen during composition. They change state, which schedules another
    // recomposition, and by then datosYaCargados is true, so the block does not run again.
    if (loaded != null && !datosYaCargados) {
        val d = loaded.datos
        nombre           = d.nombre
        apellido         = d.apellido
        dni              = d.dni
        fechaNacimiento  = d.fechaNacimiento
        estadoCivil      = d.estadoCivil
        telefono         = d.telefono
        provincia        = d.provincia
        ciudad           = d.ciudad
        domicilio        = d.domicilio
        ingresos         = d.ingresos
        situacionLaboral = d.situacionLaboral
        // A stored profession found in PROFESIONES_LISTA is selected as it is. Any other non-blank
        // text selects "Otra" and goes to profesionOtra: a stored "Actor" gives profesion "Otra"
        // and profesionOtra "Actor".
        profesion        = if (d.profesion.let { it in PROFESIONES_LISTA }) d.profesion
        else if (d.profesion.isNotBlank()) "Otra" else ""
        // A blank stored profession is also not in the list, so profesionOtra receives that blank
        // text while profesion is "", leaving both empty.
        profesionOtra    = if (d.profesion.let { it !in PROFESIONES_LISTA }) d.profesion else ""
        fotoPerfilUrl    = d.fotoPerfilUrl
        estadoFotoPerfil = d.estadoFotoPerfil
        // verificado is set here and nowhere else in the screen. Later Loaded emissions are
        // ignored by the guard, so it keeps the first loaded value.
        verificado       = d.perfilAprobadoAdmin
        datosYaCargados  = true
    }

    // Resolver profesión final: bloqueada usa la auto, si no respeta selección
    val profesionFinal = when {
        // Example: the situation "desocupado" yields "Desocupado/a" whatever the dropdown holds.
        // profesion "Otra" with free text "  Actor " yields "Actor". Any list entry passes through
        // unchanged.
        profesionBloqueada -> profesionAuto ?: ""
        profesion == "Otra" -> profesionOtra.trim()
        else -> profesion
    }

    // Opens the success dialog, and only that dialog's button sets it back to false.
    var mostrarExito        by remember { mutableStateOf(false) }

    // Keyed on state, the effect reruns on each distinct state the ViewModel emits, and a Saved
    // emission opens the dialog. No other state closes it.
    LaunchedEffect(state) {
        if (state is EditarInquilinoState.Saved) mostrarExito = true
    }

    // GetContent opens the system picker with the MIME filter given at launch. It returns a
    // content Uri, or null when the user backs out, in which case nothing happens.
    val fotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            // The upload runs in the ViewModel. The screen's URL changes only when the callback
            // delivers a URL, and then the photo state becomes "subido", which shows the in-review
            // label. The new URL reaches the profile data only through the next guardar.
            viewModel.subirFotoPerfil(it) { url ->
                fotoPerfilUrl = url
                estadoFotoPerfil = "subido"
            }
        }
    }

    // ── DatePicker ───────────────────────────────────────────────────────────
    // Latest allowed birth date: the current moment minus 18 years. It is recomputed on every
    // recomposition and is also the default selection when no valid date is stored.
    val maxFechaMs = Calendar.getInstance().apply { add(Calendar.YEAR, -18) }.timeInMillis
    // A stored date that does not parse also falls back to maxFechaMs, so the picker never opens
    // on an empty or unparsable value.
    val fechaInicialMs = if (fechaNacimiento.isNotBlank())
        parsearFecha(fechaNacimiento)?.timeInMillis ?: maxFechaMs
    else maxFechaMs

    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = fechaInicialMs,
        selectableDates = object : SelectableDates {
            // Receives a candidate day as UTC midnight. Comparing it with maxFechaMs, an instant
            // at the current time of day 18 years back, disables every later day, so nobody under
            // 18 can be picked from the calendar.
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= maxFechaMs
        }
    )
    // Opened by tapping the birth date field. Either dialog button, or dismissing the dialog,
    // closes it.
    var mostrarDatePicker by remember { mutableStateOf(false) }

    if (mostrarDatePicker) {
        DatePickerDialog(
            onDismissRequest = { mostrarDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { ms ->
                        // ms is the chosen day at UTC midnight, so it is read in UTC.
                        val cal  = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = ms }
                        // Zero-padding gives the DD/MM/AAAA form that parsearFecha reads back: day
                        // 5 of zero-based month 2 becomes "05/03/" followed by the year.
                        val dia  = cal.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
                        val mes  = (cal.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
                        val anio = cal.get(Calendar.YEAR).toString()
                        fechaNacimiento = "$dia/$mes/$anio"
                        // esMayorDeEdad reads only year, month and day, so passing the UTC
                        // calendar compares the picked day itself with today. With nothing
                        // selected, selectedDateMillis is null, the field and the error stay as
                        // they were, and the dialog still closes.
                        errorFecha = if (!esMayorDeEdad(cal)) "Debés ser mayor de 18 años para registrarte" else null
                    }
                    mostrarDatePicker = false
                }) { Text("Aceptar") }
            },
            dismissButton = {
                TextButton(onClick = { mostrarDatePicker = false }) { Text("Cancelar") }
            },
            colors = DatePickerDefaults.colors(
                containerColor            = Color.White,
                titleContentColor         = azulOscuro,
                headlineContentColor      = azulOscuro,
                weekdayContentColor       = Color.Gray,
                selectedDayContainerColor = verdeGarante,
                todayDateBorderColor      = verdeGarante
            )
        ) {
            // The headline shows the field's current text, so a new choice appears there only
            // after Aceptar writes fechaNacimiento.
            DatePicker(
                state = datePickerState,
                title = {
                    Text("Fecha de nacimiento", modifier = Modifier.padding(start = 24.dp, top = 16.dp))
                },
                headline = {
                    Text(
                        fechaNacimiento.ifBlank { "Seleccioná una fecha" },
                        modifier = Modifier.padding(start = 24.dp, bottom = 12.dp)
                    )
                },
                showModeToggle = true
            )
        }
    }

    // ── Dialog éxito modal ────────────────────────────────────────────────────
    if (mostrarExito) {
        // An empty onDismissRequest keeps the dialog open on a back press or an outside tap, so
        // the button below is the only way out.
        Dialog(onDismissRequest = {}) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier.padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier.size(72.dp).clip(CircleShape).background(Color(0xFF00C853)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Color.White, modifier = Modifier.size(40.dp))
                    }
                    Spacer(Modifier.height(16.dp))
                    Text("¡Perfil actualizado!", color = azulOscuro, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(8.dp))
                    Text("Tus cambios fueron guardados.", color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(20.dp))
                    // The button hides the dialog, asks the ViewModel to load again through cargar
                    // (the same call the error retry uses), and then calls onVolver.
                    Button(
                        onClick = {
                            mostrarExito = false
                            viewModel.cargar()
                            onVolver()
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                    ) { Text("Volver al panel", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }

    // ── Loading inicial ───────────────────────────────────────────────────────
    when (state) {
        is EditarInquilinoState.Loading -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            // return ends the composable here, so no part of the form is composed while loading.
            // The two dialogs above are composed before this when and can therefore appear in any
            // state.
            return
        }
        is EditarInquilinoState.Error -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.ErrorOutline, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.Red)
                    Spacer(Modifier.height(12.dp))
                    // state is a delegated property, which Kotlin cannot smart cast, so this line
                    // casts explicitly to read mensaje.
                    Text((state as EditarInquilinoState.Error).mensaje, color = Color.Red)
                    Spacer(Modifier.height(12.dp))
                    // Retry calls cargar and leaves the local fields untouched. A later Loaded
                    // copies into them only if datosYaCargados is still false.
                    Button(onClick = { viewModel.cargar() }, colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)) {
                        Text("Reintentar")
                    }
                }
            }
            // Loaded, Saving, Saved and any other state fall through the else branch and show the
            // form.
            return
        }
        else -> Unit
    }

    // ── Pantalla principal ────────────────────────────────────────────────────
    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {

        // TopBar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFF1A3A5C), azulOscuro)))
                .padding(horizontal = 8.dp, vertical = 16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back calls onVolver directly with no save, so edits held only in this screen's
                // state are not sent.
                IconButton(onClick = onVolver) {
                    Icon(Icons.Default.ArrowBack, contentDescription = null, tint = Color.White)
                }
                Text("Editar perfil", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // ── 1. FOTO DE PERFIL ────────────────────────────────────────────
            SeccionHeader(Icons.Default.PhotoCamera, "Foto de perfil")
            Spacer(Modifier.height(12.dp))

            // Banner foto rechazada
            if (estadoFotoPerfil == "rechazado") {
                // Shown only for the "rechazado" state, above the photo card, repeating its red
                // status.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MarcoRedPale),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, Color.Red.copy(alpha = 0.4f))
                ) {
                    Box(Modifier.padding(16.dp), contentAlignment = Alignment.Center) {
                        Text("❌ Foto rechazada", color = Color.Red)
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            // The when takes the first match. A rejected photo is red even when no URL exists, an
            // approved one is green, a missing URL is orange, and any other state with a URL is
            // green.
            val bordeDinamico = when {
                estadoFotoPerfil == "rechazado" -> Color.Red
                estadoFotoPerfil == "aprobado" -> verdeGarante
                fotoPerfilUrl.isBlank() -> Color(0xFFFF9800)
                else -> verdeGarante
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.5.dp, bordeDinamico)
            ) {
                Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(100.dp)
                            .clip(CircleShape)
                            .background(if (fotoPerfilUrl.isNotBlank()) Color.Transparent else grisClaro)
                            .border(2.dp, when {
                                estadoFotoPerfil == "rechazado" -> Color.Red
                                fotoPerfilUrl.isNotBlank() -> verdeGarante
                                else -> grisBorde
                            }, CircleShape)
                            .clickable { fotoLauncher.launch("image/*") },
                        contentAlignment = Alignment.Center
                    ) {
                        // The image takes priority over the spinner. While a replacement uploads,
                        // the previous photo stays visible, and the spinner appears only when no
                        // URL exists yet.
                        when {
                            fotoPerfilUrl.isNotBlank() -> {
                                AsyncImage(
                                    model = fotoPerfilUrl,
                                    contentDescription = "Foto de perfil",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            subiendoFoto -> CircularProgressIndicator(modifier = Modifier.size(32.dp), color = verdeGarante, strokeWidth = 2.dp)
                            else -> Icon(Icons.Default.AddAPhoto, contentDescription = null, modifier = Modifier.size(36.dp), tint = Color.Gray)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The known states "subido", "rechazado" and "aprobado" each pick a fixed
                    // label and color. Any other state, such as the initial "pendiente", falls
                    // back to whether a URL exists.
                    Text(
                        text = when (estadoFotoPerfil) {
                            "subido" -> "⏳ En revisión"
                            "rechazado" -> "❌ Foto rechazada"
                            "aprobado" -> "✅ Foto aprobada"
                            else -> if (fotoPerfilUrl.isNotBlank()) "Foto cargada ✓" else "Foto obligatoria *"
                        },
                        color = when (estadoFotoPerfil) {
                            "subido" -> Color(0xFF2196F3)
                            "rechazado" -> Color.Red
                            "aprobado" -> verdeGarante
                            else -> if (fotoPerfilUrl.isNotBlank()) verdeGarante else Color(0xFFFF9800)
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text("El garante verá tu foto al recibir tu solicitud", color = Color.Gray, fontSize = 11.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(10.dp))
                    // Once the photo is "aprobado" the upload button is no longer shown.
                    if (estadoFotoPerfil != "aprobado") {
                        // Disabled while subiendoFoto is true, so this button cannot start a
                        // second pick during an upload.
                        OutlinedButton(
                            onClick = { fotoLauncher.launch("image/*") },
                            enabled = !subiendoFoto,
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.5.dp, if (estadoFotoPerfil == "rechazado") Color.Red else verdeGarante)
                        ) {
                            if (subiendoFoto) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = verdeGarante, strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                                Text("Subiendo...", color = verdeGarante)
                            } else {
                                Icon(
                                    Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp),
                                    tint = if (estadoFotoPerfil == "rechazado") Color.Red else verdeGarante
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    if (fotoPerfilUrl.isBlank()) "Subir foto" else "Cambiar foto",
                                    color = if (estadoFotoPerfil == "rechazado") Color.Red else verdeGarante
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // ── 2. DATOS PERSONALES ──────────────────────────────────────────
            SeccionHeader(Icons.Default.Person, "Datos personales")
            Spacer(Modifier.height(12.dp))

            // Nombre and apellido are both required: formValido and razonDeshabilitado below check
            // each of them for blank text.
            FilaDosCampos("Nombre *", nombre, { nombre = it }, "Juan", null,
                "Apellido *", apellido, { apellido = it }, "Pérez", null)

            Spacer(Modifier.height(10.dp))

            // ── DNI ──────────────────────────────────────────────────────────
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("DNI *", color = azulOscuro, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // An edit is accepted only when the whole new text is at most 9 characters and all
                // digits. A paste containing a dot or a letter is dropped whole rather than
                // filtered, so the field keeps its previous value.
                OutlinedTextField(
                    value = dni,
                    onValueChange = { if (it.length <= 9 && it.all { c -> c.isDigit() }) dni = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("12345678", color = Color.Gray) },
                    leadingIcon = {
                        Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Gray)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = verdeGarante, unfocusedBorderColor = grisBorde,
                        focusedContainerColor = Color.White, unfocusedContainerColor = Color.White
                    )
                )
            }
            Spacer(Modifier.height(10.dp))

            // ── Fecha de nacimiento ──────────────────────────────────────────
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Fecha de nacimiento *", color = azulOscuro, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // The badge appears only for a verified profile, matching the disabled field
                    // below.
                    if (verificado) {
                        Spacer(Modifier.width(6.dp))
                        Box(modifier = Modifier.background(MarcoSky, RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                            Text("Verificado — no editable", color = Color(0xFF1565C0), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))

                // A disabled field emits no press interactions. Keeping enabled = !verificado,
                // together with the checks on the click and the press below, means a verified profile
                // can never open the picker.
                OutlinedTextField(
                    value = fechaNacimiento,
                    onValueChange = {},
                    enabled = !verificado,
                    readOnly = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (!verificado) Modifier.clickable { mostrarDatePicker = true } else Modifier),
                    isError = errorFecha != null,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor        = if (errorFecha != null) Color.Red else verdeGarante,
                        unfocusedBorderColor      = if (errorFecha != null) Color.Red else grisBorde,
                        focusedContainerColor     = if (verificado) MarcoSky else Color.White,
                        unfocusedContainerColor   = if (verificado) MarcoSky else Color.White,
                        disabledBorderColor       = Color(0xFF1565C0).copy(alpha = 0.3f),
                        disabledContainerColor    = MarcoSky,
                        disabledTextColor         = Color(0xFF1565C0),
                        disabledLeadingIconColor  = Color(0xFF1565C0),
                        disabledTrailingIconColor = Color(0xFF1565C0)
                    ),
                    // El campo es de solo lectura: un toque abre el selector de fecha
                    interactionSource = remember { MutableInteractionSource() }.also { source ->
                        LaunchedEffect(source) {
                            // The collector lives as long as this composition. A Release arrives
                            // after a complete tap, and verificado is read as each event arrives,
                            // so a profile that becomes verified stops opening the picker.
                            source.interactions.collect {
                                if (it is PressInteraction.Release && !verificado) mostrarDatePicker = true
                            }
                        }
                    },
                    placeholder = { Text("DD/MM/AAAA", color = Color.Gray) },
                    leadingIcon = {
                        Icon(Icons.Default.CalendarMonth, contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = when {
                                // Tint priority: blue for a verified profile first, then red for
                                // an error, otherwise green.
                                verificado -> Color(0xFF1565C0)
                                errorFecha != null -> Color.Red
                                else -> verdeGarante
                            })
                    },
                    trailingIcon = {
                        if (verificado) {
                            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF1565C0))
                        } else {
                            Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Gray)
                        }
                    },
                    singleLine = true
                )
                // Only one hint shows. The error comes first, then "Fecha válida" for an editable
                // non-empty date, then the lock note for a verified one. An editable empty date
                // shows nothing.
                if (errorFecha != null) {
                    // errorFecha is a delegated local, which cannot be smart cast after the null
                    // check, hence the !!.
                    Text(text = errorFecha!!, color = Color.Red, fontSize = 10.sp, modifier = Modifier.padding(start = 4.dp, top = 2.dp))
                } else if (fechaNacimiento.isNotBlank() && !verificado) {
                    Text("✓ Fecha válida", color = verdeGarante, fontSize = 10.sp, modifier = Modifier.padding(start = 4.dp, top = 2.dp))
                } else if (verificado && fechaNacimiento.isNotBlank()) {
                    Text(
                        "🔒 Bloqueado porque tu perfil fue verificado",
                        color = Color(0xFF1565C0).copy(alpha = 0.8f), fontSize = 10.sp,
                        modifier = Modifier.padding(start = 4.dp, top = 2.dp)
                    )
                }
            }
            Spacer(Modifier.height(10.dp))

            // ── Estado civil ──
            DropdownCampo("Estado civil", ESTADOS_CIVILES, estadoCivil, { estadoCivil = it })
            Spacer(Modifier.height(10.dp))

            // ── Teléfono ──
            CampoTexto("Teléfono", telefono, { telefono = it }, "1112345678", null, KeyboardType.Phone, Icons.Default.Phone)

            Spacer(Modifier.height(20.dp))

            // ── 3. UBICACIÓN ─────────────────────────────────────────────────
            SeccionHeader(Icons.Default.LocationOn, "Ubicación")
            Spacer(Modifier.height(12.dp))

            // Provincia is also optional; only the city below is validated.
            DropdownCampo("Provincia", PROVINCIAS, provincia, { provincia = it })
            Spacer(Modifier.height(10.dp))

            Column(modifier = Modifier.fillMaxWidth()) {
                Text("Ciudad *", color = azulOscuro, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // Validation runs on every keystroke. Blank text clears the error, so an empty
                // city is allowed, while "12" sets the error and "Rosario" clears it.
                OutlinedTextField(
                    value = ciudad,
                    onValueChange = {
                        ciudad = it
                        errorCiudad = if (it.isNotBlank() && !ciudadEsValida(it))
                            "Ingresá un nombre de ciudad válido" else null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Ej: Rosario", color = Color.Gray) },
                    leadingIcon = {
                        Icon(Icons.Default.LocationCity, contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (errorCiudad != null) Color.Red else Color.Gray)
                    },
                    trailingIcon = {
                        if (ciudad.isNotBlank()) {
                            // The check or cross comes straight from ciudadEsValida for any
                            // non-blank text. A loaded invalid city therefore shows the cross even
                            // though errorCiudad stays null until the field is edited or save is
                            // pressed.
                            Icon(
                                if (ciudadEsValida(ciudad)) Icons.Default.CheckCircle else Icons.Default.Cancel,
                                contentDescription = null, modifier = Modifier.size(18.dp),
                                tint = if (ciudadEsValida(ciudad)) verdeGarante else Color.Red
                            )
                        }
                    },
                    isError = errorCiudad != null,
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor   = if (errorCiudad != null) Color.Red else verdeGarante,
                        unfocusedBorderColor = if (errorCiudad != null) Color.Red else grisBorde,
                        focusedContainerColor = Color.White, unfocusedContainerColor = Color.White
                    )
                )
                // The error text takes priority. Otherwise a valid non-blank city gets a
                // confirmation, and a blank one shows nothing.
                if (errorCiudad != null) {
                    Text(errorCiudad!!, color = Color.Red, fontSize = 10.sp, modifier = Modifier.padding(start = 4.dp, top = 2.dp))
                } else if (ciudad.isNotBlank() && ciudadEsValida(ciudad)) {
                    Text("✓ Ciudad válida", color = verdeGarante, fontSize = 10.sp, modifier = Modifier.padding(start = 4.dp, top = 2.dp))
                }
            }
            Spacer(Modifier.height(10.dp))

            // Domicilio is optional and sent exactly as typed.
            CampoTexto("Domicilio", domicilio, { domicilio = it }, "Av. 7 Nº 123, Piso 2", null, KeyboardType.Text, Icons.Default.Home)

            Spacer(Modifier.height(20.dp))

            // ── 4. SITUACIÓN LABORAL ─────────────────────────────────────────
            SeccionHeader(Icons.Default.Work, "Situación laboral")
            Spacer(Modifier.height(12.dp))

            // Changing the situation here restarts the LaunchedEffect near the top, which may fill
            // in and lock the profession.
            DropdownCampo("Situación laboral", SITUACIONES_LABORALES_INQUILINO, situacionLaboral, { situacionLaboral = it })
            Spacer(Modifier.height(10.dp))

            // The number keyboard is only an input hint. Unlike the DNI field, the text itself is
            // not filtered here.
            CampoTexto("Ingresos mensuales ($)", ingresos, { ingresos = it }, "150000", null, KeyboardType.Number, Icons.Default.AttachMoney)
            Spacer(Modifier.height(10.dp))

            // ── Profesión: auto-completada y bloqueada según la situación laboral ──
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Profesión / Ocupación", color = azulOscuro, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    if (profesionBloqueada) {
                        Spacer(Modifier.width(6.dp))
                        Box(modifier = Modifier.background(MarcoSky, RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                            Text("Auto-completado", color = Color(0xFF1565C0), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The locked field shows profesionAuto rather than profesion. The two are equal
                // once the effect has run, and profesionFinal uses the auto value either way.
                if (profesionBloqueada) {
                    OutlinedTextField(
                        value = profesionAuto ?: "",
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = {
                            Icon(Icons.Default.Work, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF1565C0))
                        },
                        trailingIcon = {
                            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF1565C0))
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor      = Color(0xFF1565C0).copy(alpha = 0.5f),
                            unfocusedBorderColor    = Color(0xFF1565C0).copy(alpha = 0.3f),
                            focusedContainerColor   = MarcoSky,
                            unfocusedContainerColor = MarcoSky,
                            disabledTextColor       = Color(0xFF1565C0),
                            disabledBorderColor     = Color(0xFF1565C0).copy(alpha = 0.3f),
                            disabledContainerColor  = MarcoSky
                        )
                    )
                    Text(
                        "Completado automáticamente según tu situación laboral",
                        color = Color(0xFF1565C0).copy(alpha = 0.8f), fontSize = 10.sp,
                        modifier = Modifier.padding(start = 4.dp, top = 2.dp)
                    )
                } else {
                    // The empty label relies on the heading above. Choosing anything but "Otra"
                    // clears profesionOtra, so stale free text is never saved with a list entry.
                    DropdownCampo("", PROFESIONES_LISTA, profesion, { profesion = it; if (it != "Otra") profesionOtra = "" })
                    // The free-text field appears only for "Otra", and a blank value there blocks
                    // saving through formValido.
                    if (profesion == "Otra") {
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = profesionOtra,
                            onValueChange = { profesionOtra = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Ej: Diseñador gráfico", color = Color.Gray) },
                            leadingIcon = {
                                Icon(Icons.Default.Work, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Gray)
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = verdeGarante, unfocusedBorderColor = grisBorde,
                                focusedContainerColor = Color.White, unfocusedContainerColor = Color.White
                            )
                        )
                    }
                }
            }

            // formValido, below, requires a photo URL, nombre and apellido, a birth date with no
            // error, a city that is blank or valid, and free text when profesion is "Otra". Every
            // other field may be left blank.
            Spacer(Modifier.height(24.dp))

            // ── Botón guardar ────────────────────────────────────────────────
            val formValido = fotoPerfilUrl.isNotBlank() &&
                    nombre.isNotBlank() && apellido.isNotBlank() &&
                    fechaNacimiento.isNotBlank() && errorFecha == null &&
                    (ciudad.isBlank() || ciudadEsValida(ciudad)) &&
                    (profesion != "Otra" || profesionOtra.isNotBlank())

            // The checks run in the same order as formValido, so the first unmet requirement names
            // the button. When formValido is true every branch fails and null selects "Guardar
            // cambios". For example, with no photo and no name, only the photo message shows.
            val razonDeshabilitado = when {
                fotoPerfilUrl.isBlank() -> "Subí tu foto de perfil primero"
                nombre.isBlank() || apellido.isBlank() -> "Completá nombre y apellido"
                fechaNacimiento.isBlank() -> "Seleccioná tu fecha de nacimiento"
                errorFecha != null -> "Corregí la fecha de nacimiento"
                ciudad.isNotBlank() && !ciudadEsValida(ciudad) -> "Corregí el nombre de la ciudad"
                profesion == "Otra" && profesionOtra.isBlank() -> "Escribí tu profesión"
                else -> null
            }

            // A date that no longer parses gives cal null and clears errorFecha here, so only an
            // under-18 date stops the save; a non-blank invalid city stops it too. The check is
            // repeated at tap time because the age result depends on today's date.
            Button(
                onClick = {
                    // Revalida fecha y ciudad antes de enviar
                    val cal = parsearFecha(fechaNacimiento)
                    errorFecha = if (cal != null && !esMayorDeEdad(cal)) "Debés ser mayor de 18 años para registrarte" else null
                    errorCiudad = if (ciudad.isNotBlank() && !ciudadEsValida(ciudad)) "Ingresá un nombre de ciudad válido" else null
                    if (errorFecha == null && errorCiudad == null) {
                        // guardar receives profesionFinal, not profesion, so the auto value or the
                        // trimmed free text is what gets saved.
                        viewModel.guardar(DatosInquilino(
                            nombre = nombre, apellido = apellido,
                            dni = dni, fechaNacimiento = fechaNacimiento,
                            estadoCivil = estadoCivil, telefono = telefono,
                            domicilio = domicilio, provincia = provincia, ciudad = ciudad,
                            situacionLaboral = situacionLaboral, ingresos = ingresos,
                            profesion = profesionFinal, fotoPerfilUrl = fotoPerfilUrl
                        ))
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = state !is EditarInquilinoState.Saving && formValido,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (formValido) verdeGarante else Color(0xFFBDBDBD))
            ) {
                // While Saving, the spinner replaces the label and the button is disabled, so
                // another tap cannot send a second guardar.
                if (state is EditarInquilinoState.Saving) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Save, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    // When the button is disabled, the label itself states razonDeshabilitado, so
                    // the gray button tells the user what is missing.
                    Text(
                        text = razonDeshabilitado ?: "Guardar cambios",
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )
                }
            }

            Spacer(Modifier.height(48.dp))
        }
    }
}

// Funciones delegadas para mantener el estado reactivo en Compose
private fun leerEstado(estado: State<EditarInquilinoState>) = estado.value
/**
 * Each leer/escribir pair reads or writes .value on a MutableState holder passed in by the caller,
 * so code such as guardarPerfil works on holders instead of delegated locals. Writing .value
 * notifies every Compose reader of that holder.
 */
private fun leerSubiendoFoto(estado: State<Boolean>) = estado.value
private fun leerNombre(nombre: MutableState<String>) = nombre.value
private fun escribirNombre(nombre: MutableState<String>, s: String) { nombre.value = s }
private fun escribirApellido(apellido: MutableState<String>, s: String) { apellido.value = s }
private fun leerApellido(apellido: MutableState<String>) = apellido.value
private fun leerDni(dni: MutableState<String>) = dni.value
private fun escribirDni(dni: MutableState<String>, s: String) { dni.value = s }
private fun leerFechaNacimiento(fechaNacimiento: MutableState<String>) = fechaNacimiento.value
private fun escribirFechaNacimiento(fechaNacimiento: MutableState<String>, s: String) { fechaNacimiento.value = s }
private fun leerEstadoCivil(estadoCivil: MutableState<String>) = estadoCivil.value
private fun escribirEstadoCivil(estadoCivil: MutableState<String>, s: String) { estadoCivil.value = s }
private fun leerTelefono(telefono: MutableState<String>) = telefono.value
private fun escribirTelefono(telefono: MutableState<String>, s: String) { telefono.value = s }
private fun leerProvincia(provinciaSelec: MutableState<String>) = provinciaSelec.value
private fun escribirProvincia(provinciaSelec: MutableState<String>, s: String) { provinciaSelec.value = s }
private fun leerCiudad(ciudad: MutableState<String>) = ciudad.value
private fun escribirCiudad(ciudad: MutableState<String>, s: String) { ciudad.value = s }
private fun leerIngresos(ingresos: MutableState<String>) = ingresos.value
private fun escribirIngresos(ingresos: MutableState<String>, s: String) { ingresos.value = s }
private fun leerSituacionLaboral(situacionLaboral: MutableState<String>) = situacionLaboral.value
private fun escribirSituacionLaboral(situacionLaboral: MutableState<String>, s: String) { situacionLaboral.value = s }
private fun leerProfesion(profesion: MutableState<String>) = profesion.value
private fun escribirProfesion(profesion: MutableState<String>, s: String) { profesion.value = s }
private fun leerProfesionOtra(profesionOtra: MutableState<String>) = profesionOtra.value
private fun escribirProfesionOtra(profesionOtra: MutableState<String>, s: String) { profesionOtra.value = s }
private fun leerDomicilio(domicilio: MutableState<String>) = domicilio.value
private fun escribirDomicilio(domicilio: MutableState<String>, s: String) { domicilio.value = s }
/**
 * The photo URL holder here is nullable, unlike the String field in the screen, and guardarPerfil
 * turns a null into "".
 */
private fun leerFotoPerfilUrl(fotoPerfilUrl: MutableState<String?>) = fotoPerfilUrl.value
private fun escribirFotoPerfilUrl(fotoPerfilUrl: MutableState<String?>, s: String?) { fotoPerfilUrl.value = s }
private fun leerEstadoFoto(estadoFoto: MutableState<String?>) = estadoFoto.value
private fun escribirEstadoFoto(estadoFoto: MutableState<String?>, s: String?) { estadoFoto.value = s }
private fun leerPerfilVerificado(perfilVerificado: MutableState<Boolean>) = perfilVerificado.value
private fun escribirPerfilVerificado(perfilVerificado: MutableState<Boolean>, z: Boolean) { perfilVerificado.value = z }
private fun leerCargado(cargado: MutableState<Boolean>) = cargado.value
private fun escribirCargado(cargado: MutableState<Boolean>, z: Boolean) { cargado.value = z }
private fun leerErrorFecha(errorFecha: MutableState<String?>) = errorFecha.value
private fun escribirErrorFecha(errorFecha: MutableState<String?>, s: String?) { errorFecha.value = s }
private fun leerErrorCiudad(errorCiudad: MutableState<String?>) = errorCiudad.value
private fun escribirErrorCiudad(errorCiudad: MutableState<String?>, s: String?) { errorCiudad.value = s }
private fun leerMostrarExito(mostrarExito: MutableState<Boolean>) = mostrarExito.value
private fun escribirMostrarExito(mostrarExito: MutableState<Boolean>, z: Boolean) { mostrarExito.value = z }
private fun leerMostrarDatePicker(mostrarDatePicker: MutableState<Boolean>) = mostrarDatePicker.value
private fun escribirMostrarDatePicker(mostrarDatePicker: MutableState<Boolean>, z: Boolean) { mostrarDatePicker.value = z }
/**
 * Follows the screen's launcher callback. A null Uri does nothing; otherwise, once the ViewModel's
 * upload callback delivers a URL, the URL is stored first and then the photo state becomes
 * "subido".
 */
private fun alSeleccionarFoto(viewModel: EditarPerfilInquilinoViewModel, fotoPerfilUrl: MutableState<String?>, estadoFoto: MutableState<String?>, uri: Uri?) {
    if (uri != null) viewModel.subirFotoPerfil(uri) { url -> escribirFotoPerfilUrl(fotoPerfilUrl, url); escribirEstadoFoto(estadoFoto, "subido") }
}


// Valida fecha de nacimiento y ciudad antes de guardar los datos del inquilino
private fun guardarPerfil(
    viewModel: EditarPerfilInquilinoViewModel,
    nombre: MutableState<String>, apellido: MutableState<String>, dni: MutableState<String>,
    fechaNacimiento: MutableState<String>, errorFecha: MutableState<String?>,
    estadoCivil: MutableState<String>, telefono: MutableState<String>, provinciaSelec: MutableState<String>,
    ciudad: MutableState<String>, errorCiudad: MutableState<String?>, domicilio: MutableState<String>,
    ingresos: MutableState<String>, situacionLaboral: MutableState<String>, profesionFinal: String,
    fotoPerfilUrl: MutableState<String?>
) {
    // A blank date skips the date check completely, so it never blocks this save; only a non-blank
    // date is parsed.
    if (leerFechaNacimiento(fechaNacimiento).isNotBlank()) {
        val fecha = parsearFecha(leerFechaNacimiento(fechaNacimiento))
        escribirErrorFecha(
            errorFecha,
            when {
                // Unlike the screen's button, an unparsable date gets its own message here, and
                // the under-18 message is shorter than the screen's.
                fecha == null            -> "Fecha inválida"
                !esMayorDeEdad(fecha)   -> "Debés ser mayor de 18 años"
                else                     -> null
            }
        )
        // The error is read back from the holder just written. Returning here skips the city check
        // below, so at most one error is set per call.
        if (leerErrorFecha(errorFecha) != null) return
    }

    // Validación de ciudad
    if (leerCiudad(ciudad).isNotBlank() && !ciudadEsValida(leerCiudad(ciudad))) {
        // The city error is set only when the text is non-blank and invalid. A valid city leaves
        // any earlier value in the city error holder as it was.
        escribirErrorCiudad(errorCiudad, "Ingresá un nombre de ciudad válido")
        return
    }

    // Reached only when both checks pass. The profession is the already resolved profesionFinal
    // string, not a state read here, and a null photo URL is sent as "".
    viewModel.guardar(
        DatosInquilino(
            leerNombre(nombre), leerApellido(apellido), leerDni(dni), leerFechaNacimiento(fechaNacimiento),
            leerEstadoCivil(estadoCivil), leerTelefono(telefono),
            leerProvincia(provinciaSelec), leerCiudad(ciudad), leerDomicilio(domicilio), leerIngresos(ingresos),
            leerSituacionLaboral(situacionLaboral),
            profesionFinal, leerFotoPerfilUrl(fotoPerfilUrl) ?: ""
        )
    )
}
