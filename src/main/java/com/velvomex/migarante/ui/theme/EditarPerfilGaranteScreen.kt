/*
 * Provides the edit screen for a guarantor's profile, built in Jetpack Compose. The form fields
 * live in saveable local state. They are filled once from the first Loaded state that
 * EditarPerfilViewModel emits, and the user then edits them freely. Saving checks the birth date
 * and the city first, then validarEdicion. Only when no errors remain does it send a DatosPerfil
 * to guardarPerfil, and a later Saved state shows a success banner. Photo uploads take a separate
 * path: a content picker passes the chosen image to subirFotoPerfil, whose callback stores the
 * returned URL in the form.
 */
package com.velvomex.migarante.ui.theme

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Porcentaje de contraprestación preset que ofrece el garante. */
val PORCENTAJES_COMISION = listOf("7", "10", "15", "23", "30")

/**
 * Tipos de garantía que el garante puede ofrecer.
 * Usamos Pair(clave_interna, etiqueta_visible).
 */
val TIPOS_GARANTIA = listOf(
    "recibo_sueldo" to "Recibo de sueldo",
    "escritura"     to "Escritura / Título de propiedad",
    "ambas"         to "Ambas (Recibo + Escritura)"
)

// ─── Helpers de profesión ──────────────────────────────────────────────────────

/**
 * Mapa de situaciones cuya profesión se completa automáticamente.
 * La clave va en minúsculas y con guiones bajos.
 */
private val SITUACION_PROFESION_AUTO_GARANTE = mapOf(
    "jubilado"              to "Jubilado/a",
    "jubilada"              to "Jubilado/a",
    "desocupado"            to "Desocupado/a",
    "sin_ingresos_formales" to "Desocupado/a",
    "ama_de_casa"           to "Ama/o de casa"
)

/**
 * Devuelve la profesión asociada a la situación, o null si no hay una.
 * Prueba primero con los espacios convertidos en guiones bajos y luego tal cual.
 */
private fun profesionAutoGarante(situacion: String): String? =
    SITUACION_PROFESION_AUTO_GARANTE[situacion.lowercase().replace(" ", "_")]
        ?: SITUACION_PROFESION_AUTO_GARANTE[situacion.lowercase()]

// ─── Helpers de validación ────────────────────────────────────────────────────

private fun parsearFechaGarante(texto: String): Calendar? {
    // Only "day/month/year" text with exactly three numeric parts is accepted. Surrounding
    // whitespace is trimmed, but a part with spaces inside fails toIntOrNull, so the function
    // returns null.
    val partes = texto.trim().split("/")
    if (partes.size != 3) return null
    val dia  = partes[0].toIntOrNull() ?: return null
    val mes  = partes[1].toIntOrNull() ?: return null
    val anio = partes[2].toIntOrNull() ?: return null
    // Day and month are checked only against fixed ranges, not against the real length of the
    // month. Any year from 1900 upward passes.
    if (dia !in 1..31 || mes !in 1..12 || anio < 1900) return null
    // Calendar months are zero-based, hence mes - 1. For example, text with day 5 and month 3
    // becomes set(anio, 2, 5). Hour and minute fields keep the current time from getInstance.
    return Calendar.getInstance().also { it.set(anio, mes - 1, dia) }
}

/**
 * Age is measured in whole years against today's date on the device. It returns true only from the
 * 18th birthday onward.
 */
private fun esMayorDeEdadGarante(cal: Calendar): Boolean {
    val hoy            = Calendar.getInstance()
    // This is a plain year difference, so it overstates the age by one until the birthday has
    // passed this year.
    val edad           = hoy.get(Calendar.YEAR) - cal.get(Calendar.YEAR)
    // Month and day are packed into one comparable number as month index * 100 + day. For example,
    // today at month index 5, day 15 gives 515, and a birthday at month index 5, day 20 gives 520.
    // Since 515 < 520, the birthday has not come yet.
    val cumplioEsteAnio = hoy.get(Calendar.MONTH) * 100 + hoy.get(Calendar.DAY_OF_MONTH) >=
            cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)
    return when {
        // A birth in the current year gives an age of zero. That is never adult, so it returns
        // before the other cases.
        hoy.get(Calendar.YEAR) == cal.get(Calendar.YEAR) -> false
        edad > 18                                        -> true
        // With edad 18 in the example above, cumplioEsteAnio is false, so the result is false
        // until day 20.
        edad == 18 && cumplioEsteAnio                    -> true
        else                                             -> false
    }
}

/**
 * Valida que la ciudad tenga al menos dos letras
 * y no sea simplemente un número (ej: evitar "4321").
 */
private fun ciudadValidaGarante(ciudad: String): Boolean {
    // Every check works on the trimmed text. For example, " 4321 " fails the all-digits rule. "A1"
    // passes the first two rules but has only one letter, so it fails. "Río" has three letters and
    // passes.
    if (ciudad.trim().length < 2) return false
    // Rechazar si TODO son dígitos
    if (ciudad.trim().all { it.isDigit() }) return false
    // Debe tener al menos dos letras
    return ciudad.trim().count { it.isLetter() } >= 2
}

/**
 * The ViewModel defaults to the one scoped to the current ViewModelStoreOwner, so callers usually
 * pass only onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditarPerfilGaranteScreen(
    onBack:    () -> Unit,
    viewModel: EditarPerfilViewModel = viewModel()
) {
    // Both flows are collected as Compose state. Every new state or upload flag recomposes the
    // screen and restarts the effects keyed on state.
    val state by viewModel.state.collectAsState()
    val subiendoFoto by viewModel.subiendoFoto.collectAsState()

    // rememberSaveable keeps each field across rotation and process recreation. The typed text is
    // not lost when the activity is recreated.
    var nombre            by rememberSaveable { mutableStateOf("") }
    var apellido          by rememberSaveable { mutableStateOf("") }
    var dni               by rememberSaveable { mutableStateOf("") }
    var cuil              by rememberSaveable { mutableStateOf("") }
    var fechaNacimiento   by rememberSaveable { mutableStateOf("") }
    var telefono          by rememberSaveable { mutableStateOf("") }
    var provinciaSelec    by rememberSaveable { mutableStateOf("") }
    var ciudad            by rememberSaveable { mutableStateOf("") }
    var direccion         by rememberSaveable { mutableStateOf("") }
    var ingresos          by rememberSaveable { mutableStateOf("") }
    var situacionLaboral  by rememberSaveable { mutableStateOf("") }
    var profesion         by rememberSaveable { mutableStateOf("") }
    var profesionOtra     by rememberSaveable { mutableStateOf("") }
    var tipoGarantia      by rememberSaveable { mutableStateOf("") }
    var modalidadComision by rememberSaveable { mutableStateOf("") }
    var comisionPorc      by rememberSaveable { mutableStateOf("") }
    var aceptaComision    by rememberSaveable { mutableStateOf(false) }
    var disponible        by rememberSaveable { mutableStateOf(false) }
    var cbu               by rememberSaveable { mutableStateOf("") }
    var alias             by rememberSaveable { mutableStateOf("") }
    var fotoPerfilUrl     by rememberSaveable { mutableStateOf("") }
    var estadoFoto        by rememberSaveable { mutableStateOf("") }
    // This flag decides both whether the profile is copied into the form and whether the
    // full-screen spinner may appear.
    var formularioCargado by rememberSaveable { mutableStateOf(false) }
    // These two counters are only displayed. They come from the loaded profile and are never
    // edited or sent back on save.
    var inquilinosActivos by rememberSaveable { mutableStateOf(0) }
    var capacidadMaxima   by rememberSaveable { mutableStateOf(0) }

    // These two errors are kept apart from the errores map. They come from the checks that run
    // before validarEdicion, and each is shown on its own field.
    var errorFecha  by rememberSaveable { mutableStateOf<String?>(null) }
    var errorCiudad by rememberSaveable { mutableStateOf<String?>(null) }
    // Keys in this map are the field keys that validarEdicion writes, such as "situacion" and
    // "comision". A field shows an error only when its key is present.
    var errores     by rememberSaveable { mutableStateOf(emptyMap<String, String>()) }
    var mostrarExito by rememberSaveable { mutableStateOf(false) }

    // Precargar datos del perfil existente
    LaunchedEffect(state) {
        // Copying the delegated state into a local val lets the is-check smart-cast it to Loaded.
        val perfilState = state
        // formularioCargado keeps later Loaded states, such as one from a new cargarPerfil after
        // a save, from overwriting what the user has typed. It is saveable, so the form is also
        // not refilled after rotation.
        if (perfilState is EditarPerfilState.Loaded && !formularioCargado) {
            val datos = perfilState.datos
            nombre            = datos.nombre
            apellido          = datos.apellido
            dni               = datos.dni
            cuil              = datos.cuil
            fechaNacimiento   = datos.fechaNacimiento
            direccion         = datos.direccion
            telefono          = datos.telefono
            provinciaSelec    = datos.provincia
            ciudad            = datos.ciudad
            ingresos          = datos.ingresos
            situacionLaboral  = datos.situacionLaboral
            val profesionGuardada = datos.profesion
            // A saved profession found in PROFESIONES_LISTA is shown as is. Any other non-blank
            // value is split into "Otro" plus the free text. A blank value leaves profesion as it
            // was.
            if (profesionGuardada in PROFESIONES_LISTA) {
                profesion = profesionGuardada
                profesionOtra = ""
            } else if (profesionGuardada.isNotBlank()) {
                profesion = "Otro"
                profesionOtra = profesionGuardada
            }
            tipoGarantia      = datos.tipoGarantia
            modalidadComision = datos.modalidadComision
            comisionPorc      = datos.comisionPorcentaje
            aceptaComision    = datos.aceptaComision
            disponible        = datos.disponible
            cbu               = datos.cbu
            alias             = datos.alias
            fotoPerfilUrl     = datos.fotoPerfilUrl
            estadoFoto        = datos.estadoFotoPerfil
            inquilinosActivos = datos.inquilinosActivos
            capacidadMaxima   = datos.capacidadMaxima
            // The flag is set after every field has been assigned, so this branch runs at most
            // once per saved screen state.
            formularioCargado = true
        }
    }

    // Éxito → mostrar confirmación
    LaunchedEffect(state) {
        // The same smart-cast pattern is used here. Once a Saved state arrives, the banner flag
        // stays true on later recompositions.
        val actual = state
        if (actual is EditarPerfilState.Saved) {
            mostrarExito = true
        }
    }

    // GetContent opens the system content picker. The callback receives null when the user backs
    // out without choosing, and in that case nothing is uploaded.
    val fotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The upload result only reaches the form through this callback. The URL and the
            // "subido" status are written into local state and sent later with the rest of the
            // form on save.
            viewModel.subirFotoPerfil(uri) { url ->
                fotoPerfilUrl = url
                estadoFoto = "subido"
            }
        }
    }

    // This flag is saveable, so an open date dialog reopens after rotation.
    var mostrarDatePicker by rememberSaveable { mutableStateOf(false) }
    if (mostrarDatePicker) {
        // The picker state is created inside the if, so each opening starts with no preselected
        // date. Its selectedDateMillis is the chosen day at UTC midnight, hence the UTC format.
        val datePickerState = rememberDatePickerState()
        // Accepting with no day selected leaves fechaNacimiento unchanged but still closes the
        // dialog. The result is written as dd/MM/yyyy, the same layout that parsearFechaGarante
        // splits on "/".
        DatePickerDialog(
            onDismissRequest  = { mostrarDatePicker = false },
            confirmButton     = { TextButton(onClick = { datePickerState.selectedDateMillis?.let { fechaNacimiento = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it)) }; mostrarDatePicker = false }) { Text("Aceptar") } },
            dismissButton     = { TextButton(onClick = { mostrarDatePicker = false }) { Text("Cancelar") } }
        ) { DatePicker(state = datePickerState) }
    }

    // containerColor paints behind the content column, which draws its own gradient on top.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Editar mi perfil", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Volver", modifier = Modifier.size(24.dp))
                    }
                }
            )
        },
        containerColor = MarcoWhite
    ) { padding ->
        val estado = state
        // The spinner replaces the form only before the first load. After that, a Loading state,
        // for example from a new cargarPerfil, keeps the form on screen.
        if (estado is EditarPerfilState.Loading && !formularioCargado) {
            // The spinner is padded by the Scaffold insets, so it centres within the area below
            // the top bar.
            Box(Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MarcoRed)
            }
            // Returning from the content lambda skips the whole form for this composition. The
            // form is built again once the state changes.
            return@Scaffold
        }

        // The gradient runs from 0 to 400 pixels, not dp, and the last colour continues below
        // that. The background is applied before the padding, so it also fills the area under the
        // inset padding.
        Column(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(MarcoWhite, MarcoRedPale.copy(alpha = 0.5f)), 0f, 400f))
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {

            // ── Encabezado con foto de perfil ─────────────────────────────────
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)
            ) {
                // Foto
                Box(contentAlignment = Alignment.BottomEnd) {
                    Box(
                        Modifier.size(72.dp).clip(CircleShape)
                            .background(MarcoRedLight)
                            .clickable { fotoLauncher.launch("image/*") },
                        contentAlignment = Alignment.Center
                    ) {
                        // Upload progress takes priority. While subiendoFoto is true, the spinner
                        // hides any earlier photo. Otherwise a stored URL is shown through Coil,
                        // and with no URL the placeholder icon appears.
                        if (subiendoFoto) {
                            CircularProgressIndicator(Modifier.size(24.dp), color = MarcoRed, strokeWidth = 2.dp)
                        } else if (fotoPerfilUrl.isNotBlank()) {
                            AsyncImage(
                                model = fotoPerfilUrl,
                                contentDescription = "Foto de perfil",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize().clip(CircleShape)
                            )
                        } else {
                            Icon(Icons.Default.Person, "Sin foto", tint = MarcoRed, modifier = Modifier.size(32.dp))
                        }
                    }
                    // This badge is drawn after the photo circle inside a BottomEnd-aligned Box.
                    // It therefore sits over the lower-right edge, but it has no click handler of
                    // its own.
                    Box(
                        Modifier.size(22.dp).clip(CircleShape).background(MarcoRed)
                            .border(1.5.dp, MarcoWhite, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.CameraAlt, "Cambiar foto",
                            tint = Color.White, modifier = Modifier.size(11.dp))
                    }
                }
                // Nombre + estado
                Column {
                    // A blank first and last name trims down to an empty string, and ifBlank then
                    // shows the generic heading.
                    Text(
                        "$nombre $apellido".trim().ifBlank { "Tu perfil" },
                        style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 14.sp, color = MarcoInkDark)
                    )
                    // The badge follows the local switch value, so it changes as soon as the
                    // switch is toggled, before anything is saved.
                    if (disponible) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            modifier = Modifier.padding(top = 2.dp)
                        ) {
                            Box(Modifier.size(6.dp).clip(CircleShape).background(Color(0xFF16a34a)))
                            Text("Disponible", style = TextStyle(fontSize = 11.sp, color = Color(0xFF16a34a), fontWeight = FontWeight.SemiBold))
                        }
                    } else {
                        Text("No disponible", style = TextStyle(fontSize = 11.sp, color = MarcoDay))
                    }
                }
            }

            // ── Barra de completitud ───────────────────────────────────────────
            val tot = 14
            // Completeness counts the eleven non-blank fields, plus 3 points when aceptaComision
            // is on, over a total of 14. With all eleven fields filled and aceptaComision on, the
            // label shows 100 %; with an empty form and the box unchecked it shows 0 %.
            val comp = listOf(nombre, apellido, dni,
                fechaNacimiento, telefono, ciudad,
                direccion, ingresos, situacionLaboral,
                profesion, tipoGarantia)
                .count { it.isNotBlank() } + (if (aceptaComision) 3 else 0)
            // For example, five filled fields with the box unchecked give 5 / 14 ≈ 0.357. Both the
            // bar and the label then show about 35 %.
            val progreso = comp.toFloat() / tot

            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MarcoSky).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // toInt truncates, so 0.357 * 100 shows as 35 and not 36.
                    Text(
                        "Tu perfil está completo en un ${(progreso * 100).toInt()} %",
                        style = TextStyle(fontSize = 13.sp, color = MarcoDarkBlue, fontWeight = FontWeight.SemiBold),
                        modifier = Modifier.weight(1f)
                    )
                }
                // The lambda form of progress reads progreso when the indicator draws.
                LinearProgressIndicator(
                    progress = { progreso },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = MarcoRed,
                    trackColor = MarcoLine
                )
            }
            Spacer(Modifier.height(16.dp))

            // ── Datos de garante ───────────────────────────────────────────────
            Text(
                "GARANTE",
                style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold, color = MarcoDay,
                    letterSpacing = 10.sp.times(0.12f)),
                modifier = Modifier.padding(bottom = 8.dp)
            )
            // The errors shown here are only refreshed when Guardar is pressed. Editing a field
            // does not clear its message, except for the city field.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = nombre, onValueChange = { nombre = it },
                    label = { Text("Nombre") },
                    isError = "nombre" in errores, supportingText = errores["nombre"]?.let { mensaje -> { Text(mensaje) } },
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = apellido, onValueChange = { apellido = it },
                    label = { Text("Apellido") },
                    isError = "apellido" in errores, supportingText = errores["apellido"]?.let { mensaje -> { Text(mensaje) } },
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = dni, onValueChange = { dni = it },
                    label = { Text("DNI") },
                    isError = "dni" in errores, supportingText = errores["dni"]?.let { mensaje -> { Text(mensaje) } },
                    modifier = Modifier.fillMaxWidth())
                // CUIL is not checked by validarEdicion and has no error display.
                OutlinedTextField(value = cuil, onValueChange = { cuil = it },
                    label = { Text("CUIL") }, modifier = Modifier.fillMaxWidth())
                // Typing here does not clear errorFecha. The message stays until the next save
                // attempt runs the date check again.
                OutlinedTextField(
                    value = fechaNacimiento,
                    onValueChange = { fechaNacimiento = it },
                    label = { Text("Fecha de nacimiento") },
                    isError = errorFecha != null,
                    supportingText = errorFecha?.let { mensaje -> { Text(mensaje) } },
                    trailingIcon = {
                        IconButton(onClick = { mostrarDatePicker = true }) {
                            Icon(Icons.Default.DateRange, "Elegir fecha")
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(value = telefono, onValueChange = { telefono = it },
                    label = { Text("Teléfono") },
                    isError = "telefono" in errores, supportingText = errores["telefono"]?.let { mensaje -> { Text(mensaje) } },
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = provinciaSelec, onValueChange = { provinciaSelec = it },
                    label = { Text("Provincia") },
                    isError = "provincia" in errores, supportingText = errores["provincia"]?.let { mensaje -> { Text(mensaje) } },
                    modifier = Modifier.fillMaxWidth())
                // Editing the city clears only the pre-check error. The message from
                // validarEdicion, if any, stays until the next save.
                OutlinedTextField(
                    value = ciudad,
                    onValueChange = { ciudad = it; errorCiudad = null },
                    label = { Text("Ciudad") },
                    isError = errorCiudad != null || "ciudad" in errores,
                    supportingText = (errorCiudad ?: errores["ciudad"])?.let { mensaje -> { Text(mensaje) } },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(value = direccion, onValueChange = { direccion = it },
                    label = { Text("Dirección") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = ingresos, onValueChange = { ingresos = it },
                    label = { Text("Ingresos") },
                    isError = "ingresos" in errores, supportingText = errores["ingresos"]?.let { mensaje -> { Text(mensaje) } },
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = situacionLaboral, onValueChange = { situacionLaboral = it },
                    label = { Text("Situación laboral") },
                    isError = "situacion" in errores, supportingText = errores["situacion"]?.let { mensaje -> { Text(mensaje) } },
                    modifier = Modifier.fillMaxWidth())
                // Profession is typed freely. Only the exact text "Otro" reveals the extra field,
                // and that field's value replaces it on save.
                OutlinedTextField(value = profesion, onValueChange = { profesion = it },
                    label = { Text("Profesión") }, modifier = Modifier.fillMaxWidth())
                if (profesion == "Otro") {
                    OutlinedTextField(value = profesionOtra, onValueChange = { profesionOtra = it },
                        label = { Text("Otra profesión") }, modifier = Modifier.fillMaxWidth())
                }
                OutlinedTextField(value = tipoGarantia, onValueChange = { tipoGarantia = it },
                    label = { Text("Tipo de garantía") }, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = aceptaComision, onCheckedChange = { aceptaComision = it })
                    Text("Acepto comisión")
                }
                // Turning the box off hides these fields but keeps their values, and they are
                // still sent on save.
                if (aceptaComision) {
                    OutlinedTextField(value = modalidadComision, onValueChange = { modalidadComision = it },
                        label = { Text("Modalidad de comisión") }, modifier = Modifier.fillMaxWidth())
                    // The percentage field appears only for the exact text "mensual". This is the
                    // same condition under which validarEdicion requires a percentage.
                    if (modalidadComision == "mensual") {
                        OutlinedTextField(value = comisionPorc, onValueChange = { comisionPorc = it },
                            label = { Text("Porcentaje de comisión") },
                            isError = "comision" in errores, supportingText = errores["comision"]?.let { mensaje -> { Text(mensaje) } },
                            modifier = Modifier.fillMaxWidth())
                    }
                }
                // Availability is a local toggle. It reaches storage only through the next
                // successful save.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = disponible, onCheckedChange = { disponible = it })
                    Spacer(Modifier.width(8.dp))
                    Text("Disponible")
                }
                // capacidadMaxima is the stored value, shown as is.
                Text("Inquilinos activos: $inquilinosActivos / $capacidadMaxima",
                    style = TextStyle(fontSize = 12.sp, color = MarcoDay))
                OutlinedTextField(value = cbu, onValueChange = { cbu = it },
                    label = { Text("CBU") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = alias, onValueChange = { alias = it },
                    label = { Text("Alias") }, modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(16.dp))

            // ── Error general ──────────────────────────────────────────────────
            if (estado is EditarPerfilState.Error) {
                // The message comes straight from the Error state, and the card stays until the
                // ViewModel emits a different state.
                Card(
                    shape  = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF2F2)),
                    border = BorderStroke(1.dp, Color(0xFFFECACA)),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(estado.mensaje, Modifier.padding(12.dp),
                        color = Color(0xFFB91C1C), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(12.dp))
            }

            // ── Éxito ──────────────────────────────────────────────────────────
            if (mostrarExito) {
                // The banner depends on mostrarExito and not on the current state. It therefore
                // stays visible even if the ViewModel later emits another state.
                Card(
                    shape  = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF0FDF4)),
                    border = BorderStroke(1.dp, Color(0xFF86EFAC)),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.CheckCircle, null, tint = Color(0xFF16a34a),
                            modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Cambios guardados correctamente", color = Color(0xFF16a34a),
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // ── Guardar ────────────────────────────────────────────────────────
            val profesionFinal = if (profesion == "Otro") profesionOtra else profesion
            // Validation runs in stages. Each earlier stage returns from the click before the
            // later ones, so only the first failing stage shows its message.
            Button(
                onClick = {
                    // Fecha y ciudad se validan antes que el resto del formulario
                    if (fechaNacimiento.isNotBlank()) {
                        // The date is checked only when something has been typed. A blank birth
                        // date passes here, and validarEdicion does not require it either.
                        val cal = parsearFechaGarante(fechaNacimiento)
                        // A successful check sets errorFecha back to null. That is the only place
                        // where a date error is cleared.
                        errorFecha = when {
                            cal == null -> "Fecha inválida"
                            !esMayorDeEdadGarante(cal) -> "Debés ser mayor de 18 años"
                            else -> null
                        }
                        // return@Button leaves only the click lambda. The form stays as typed, and
                        // the errores map keeps its previous contents.
                        if (errorFecha != null) return@Button
                    }
                    if (ciudad.isNotBlank() && !ciudadValidaGarante(ciudad)) {
                        // The city pre-check only runs on non-blank text. A blank city is left for
                        // validarEdicion to report as "Requerido".
                        errorCiudad = "Ingresá un nombre de ciudad válido"
                        return@Button
                    }
                    // Each error shows under its field until validation runs again.
                    errores = validarEdicion(nombre, apellido, dni, telefono, provinciaSelec, ciudad,
                        ingresos, situacionLaboral, aceptaComision, modalidadComision, comisionPorc)
                    if (errores.isEmpty()) {
                        // DatosPerfil is built positionally, so the arguments must stay in the
                        // order its constructor declares. Photo status, active tenants and
                        // capacity are not part of this call.
                        viewModel.guardarPerfil(
                            DatosPerfil(nombre, apellido, dni, cuil, fechaNacimiento, telefono, provinciaSelec,
                                ciudad, direccion, ingresos, situacionLaboral, profesionFinal, tipoGarantia,
                                modalidadComision, comisionPorc, aceptaComision, disponible, cbu, alias,
                                fotoPerfilUrl)
                        )
                    }
                },
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Guardar cambios") }

            Spacer(Modifier.height(24.dp))
        }
    }
}

// ── Validación ────────────────────────────────────────────────────────────────

fun validarEdicion(
    nombre: String, apellido: String, dni: String, telefono: String,
    provincia: String, ciudad: String,
    ingresos: String, situacion: String,
    aceptaComision: Boolean, modalidad: String, comision: String
): Map<String, String> {
    // All checks run, so every failing field gets its own entry instead of stopping at the first
    // failure. An empty map is the signal to save.
    val e = mutableMapOf<String, String>()
    if (nombre.isBlank())       e["nombre"]    = "Requerido"
    if (apellido.isBlank())     e["apellido"]  = "Requerido"
    // Length counts every raw character, including spaces. For example, "123456" has 6 characters
    // and fails, while "1234567" passes. Seven spaces pass the length test but are caught by
    // isBlank.
    if (dni.isBlank() || dni.length < 7) e["dni"] = "DNI inválido"
    if (telefono.isBlank())     e["telefono"]  = "Requerido"
    if (provincia.isBlank())    e["provincia"] = "Seleccioná una provincia"
    if (ciudad.isBlank())       e["ciudad"]    = "Requerido"
    if (ingresos.isBlank())     e["ingresos"]  = "Requerido"
    if (situacion.isBlank())    e["situacion"] = "Seleccioná una opción"
    // The percentage is required only when all three conditions hold. With the box unchecked or
    // any other modality, a blank percentage is accepted.
    if (aceptaComision && modalidad == "mensual" && comision.isBlank()) e["comision"] = "Seleccioná un porcentaje"
    return e
}
