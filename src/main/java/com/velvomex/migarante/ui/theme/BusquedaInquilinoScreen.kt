/*
 * Lets a user describe the rental they are looking for and hands it to BusquedaInquilinoViewModel
 * for saving. BusquedaInquilinoScreen collects the view model's state and, under a fixed header,
 * shows a spinner, an error with retry, a saving indicator or the form. FormularioBusqueda keeps
 * its own editable copy of every field, checks the required ones when the button is pressed, and
 * passes a new DatosBusqueda to viewModel.guardar. When the state later becomes Guardado, an
 * effect calls onGuardado so the caller can move on. SeccionHeader draws the icon-and-title row
 * that opens each form section.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// Screen where the tenant describes the property they are looking for.
// Shows a header, then loading, error, saving or the search form depending on the state.
@Composable
fun BusquedaInquilinoScreen(
    onVolver: () -> Unit,
    onGuardado: () -> Unit,
    viewModel: BusquedaInquilinoViewModel = viewModel()
) {
    // collectAsState turns the view model's flow into Compose state, so each new emission
    // recomposes this screen and re-runs the when below.
    val state by viewModel.state.collectAsState()

    // Keyed on state, the effect restarts only when the state changes to an unequal value.
    // onGuardado therefore runs once per move into Guardado, not on every recomposition, and runs
    // again only if the screen re-enters composition while still Guardado.
    LaunchedEffect(state) {
        if (state is BusquedaInquilinoState.Guardado) onGuardado()
    }

    // The header is outside the when, so it stays visible in every state; each branch below fills
    // the space left under it.
    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {

        Box(modifier = Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A3A5C), azulOscuro)))
            .padding(horizontal = 8.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back only calls onVolver and changes no state here; the caller decides what
                // leaving means, even while a save is in progress.
                IconButton(onVolver) {
                    Icon(Icons.Default.ArrowBack, null, tint = Color.White)
                }

                Column {
                    Text("Mi busqueda", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Contanos que inmueble estas buscando", color = Color.White.copy(0.7f), fontSize = 12.sp)
                }
            }
        }

        // Copying state into the local s lets the branches smart-cast it, which a delegated
        // property read does not allow, so s.mensaje and s.datos compile.
        when (val s = state) {

            is BusquedaInquilinoState.Loading -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The initial fetch shows just a centered spinner, with no form and no retry
                // button.
                CircularProgressIndicator(
                    color = verdeGarante
                )
            }

            is BusquedaInquilinoState.Error -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The error view shows s.mensaje as text, below a large red icon.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.ErrorOutline,
                        null,
                        modifier = Modifier.size(48.dp),
                        tint = Color.Red
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        s.mensaje,
                        color = Color.Red
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry calls cargar on the same view model; what state it emits next is up to
                    // the view model.
                    Button(
                        {
                            viewModel.cargar()
                        },
                        colors = ButtonDefaults.buttonColors(verdeGarante)
                    ) {
                        Text("Reintentar")
                    }
                }
            }

            is BusquedaInquilinoState.Guardando -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Saving replaces the form completely, so it leaves composition and all of its
                // remembered field values are dropped.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = verdeGarante)
                    Spacer(Modifier.height(12.dp))
                    Text("Guardando...", color = Color.Gray)
                }
            }

            is BusquedaInquilinoState.Listo,
            is BusquedaInquilinoState.Guardado -> {
                // Listo prefills from loaded data, while Guardado uses a default-constructed
                // DatosBusqueda. Since both share this branch, a direct Listo to Guardado change
                // keeps the form and its typed values, because its remember calls have no keys.
                // Reaching Guardado after Guardando builds a fresh form from the defaults instead.
                val datos =
                    if (s is BusquedaInquilinoState.Listo)
                        s.datos
                    else
                        DatosBusqueda()

                // The trailing lambda is onGuardar; it only runs once the form's checks pass, and
                // it forwards the data unchanged to viewModel.guardar.
                FormularioBusqueda(datos) { nuevosDatos ->
                    viewModel.guardar(nuevosDatos)
                }
            }
        }
    }
}

/**
 * Form for the rental being searched. It shows fields prefilled from datosIniciales and calls
 * onGuardar with a new DatosBusqueda only when tipoInmueble, direccion, zona and montoEstimado pass the checks
 * in the button handler.
 */
@Composable
private fun FormularioBusqueda(
    datosIniciales: DatosBusqueda,
    onGuardar: (DatosBusqueda) -> Unit,
) {
    // Each field is remembered without a key, so datosIniciales is read only when the form enters
    // composition; later changes to it are ignored until the form is rebuilt.
    var tipoInmueble   by remember { mutableStateOf(datosIniciales.tipoInmueble) }
    var zona           by remember { mutableStateOf(datosIniciales.zona) }
    var direccion      by remember { mutableStateOf(datosIniciales.direccion) }
    var montoEstimado  by remember { mutableStateOf(datosIniciales.montoEstimado) }
    // Changed only by the three count cards below. A starting value outside 1 to 3 leaves no card
    // selected but is still saved as is.
    var cantidadGarantes by remember { mutableStateOf(datosIniciales.cantidadGarantes) }
    var descripcion    by remember { mutableStateOf(datosIniciales.descripcion) }
    var nombrePropietario   by remember { mutableStateOf(datosIniciales.nombrePropietario) }
    var telefonoPropietario by remember { mutableStateOf(datosIniciales.telefonoPropietario) }
    var nombreInmobiliaria  by remember { mutableStateOf(datosIniciales.nombreInmobiliaria) }
    var telefonoInmobiliaria by remember { mutableStateOf(datosIniciales.telefonoInmobiliaria) }

    // Keys are "tipoInmueble", "direccion", "zona" and "monto", not "montoEstimado". Each field's isError and
    // message look up the same key the handler writes, so a renamed key silently hides that error.
    var errores by remember { mutableStateOf<Map<String,String>>(emptyMap()) }

    // Each pair is the stored value and its on-screen label. Only the first is compared with
    // tipoInmueble and saved, so a starting tipoInmueble that matches none of them shows no chip
    // selected yet passes the blank check.
    val tiposInmueble = listOf(
        "departamento" to "Departamento",
        "casa"         to "Casa",
        "local"        to "Local comercial",
        "oficina"      to "Oficina",
        "ph"           to "PH",
    )

    // The whole form scrolls as one column, because the field list is taller than most screens;
    // padding is applied inside the scroll so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Aviso ─────────────────────────────────────────────────
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape    = RoundedCornerShape(12.dp),
            colors   = CardDefaults.cardColors(
                containerColor = AzulOscuro.copy(alpha = 0.06f)
            ),
            border   = BorderStroke(1.dp, AzulOscuro.copy(alpha = 0.12f)),
        ) {
            // A fixed notice at the top of the form; it does not depend on any field value.
            Text(
                text       = "Esta información le permite a tu garante verificar el inmueble antes de firmar.",
                color      = AzulOscuro.copy(alpha = 0.75f),
                fontSize   = 12.sp,
                lineHeight = 16.sp,
                modifier   = Modifier.padding(12.dp)
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // ── Tipo de inmueble ──────────────────────────────────────
        SeccionHeader(Icons.Default.HomeWork, "Tipo de inmueble")
        Spacer(modifier = Modifier.height(10.dp))

        // Chips de tipo — grid 2 por fila
        tiposInmueble.chunked(2).forEach { fila ->
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // chunked(2) turns the five types into rows of two, two and one. The last row
                // holds only the PH chip, and the trailing weighted Spacer keeps that chip at half
                // width instead of stretching it.
                fila.forEach { (valor, label) ->
                    val sel = tipoInmueble == valor
                    // Tapping a chip overwrites tipoInmueble with its stored value; choosing the
                    // selected chip again keeps it, so once a type is picked it cannot be cleared
                    // back to blank.
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { tipoInmueble = valor },
                        shape  = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (sel) VerdeGarante.copy(alpha = 0.08f)
                            else Color.White
                        ),
                        border = BorderStroke(
                            if (sel) 1.5.dp else 1.dp,
                            if (sel) VerdeGarante else GrisBorde
                        )
                    ) {
                        Column(
                            modifier            = Modifier.padding(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Icons are chosen by stored value; "ph" and any value not listed fall
                            // to the HomeWork icon.
                            Icon(
                                imageVector = when(valor) {
                                    "departamento" -> Icons.Default.Apartment
                                    "casa"         -> Icons.Default.Home
                                    "local"        -> Icons.Default.Store
                                    "oficina"      -> Icons.Default.Business
                                    else           -> Icons.Default.HomeWork
                                },
                                contentDescription = null,
                                modifier           = Modifier.size(24.dp),
                                tint               = if (sel) VerdeGarante else Color.Gray
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text      = label,
                                color     = if (sel) VerdeGarante else AzulOscuro,
                                fontSize  = 12.sp,
                                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                textAlign  = TextAlign.Center
                            )
                        }
                    }
                }
                // Spacer si fila incompleta
                if (fila.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
            // This gap follows every row, the last one too, so the error text below sits 10dp
            // under the final chip row.
            Spacer(modifier = Modifier.height(10.dp))
        }

        // Messages appear only after a press of the save button. They are not cleared while typing
        // and stay until the next press sets errores again.
        if (errores["tipoInmueble"] != null) {
            Text(errores["tipoInmueble"]!!, color = Color.Red, fontSize = 11.sp)
        }

        Spacer(modifier = Modifier.height(8.dp))

        // ── Ubicación ─────────────────────────────────────────────
        SeccionHeader(Icons.Default.LocationOn, "Ubicación del inmueble")
        Spacer(modifier = Modifier.height(10.dp))

        // Required field: the save check only rejects blank text, and the value is saved
        // untrimmed, so an entry with spaces around it keeps those spaces.
        OutlinedTextField(
            value         = direccion,
            onValueChange = { direccion = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Dirección completa *") },
            placeholder   = { Text("Ej: Av. Rivadavia 1234, CABA") },
            leadingIcon   = { Icon(Icons.Default.LocationOn, null, tint = VerdeGarante) },
            isError       = errores["direccion"] != null,
            singleLine    = true,
            shape         = RoundedCornerShape(12.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                focusedBorderColor   = VerdeGarante,
                unfocusedBorderColor = GrisBorde
            )
        )
        if (errores["direccion"] != null) {
            Text(errores["direccion"]!!, color = Color.Red, fontSize = 11.sp)
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Same rules as the address: required, rejected only when blank, and stored untrimmed.
        OutlinedTextField(
            value         = zona,
            onValueChange = { zona = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Zona / Barrio *") },
            placeholder   = { Text("Ej: Palermo, Recoleta") },
            leadingIcon   = { Icon(Icons.Default.Map, null, tint = VerdeGarante) },
            isError       = errores["zona"] != null,
            singleLine    = true,
            shape         = RoundedCornerShape(12.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                focusedBorderColor   = VerdeGarante,
                unfocusedBorderColor = GrisBorde
            )
        )
        if (errores["zona"] != null) {
            Text(errores["zona"]!!, color = Color.Red, fontSize = 11.sp)
        }

        Spacer(modifier = Modifier.height(20.dp))

        // ── Monto estimado ────────────────────────────────────────
        SeccionHeader(Icons.Default.AttachMoney, "Monto estimado del alquiler")
        Spacer(modifier = Modifier.height(10.dp))

        OutlinedTextField(
            value         = montoEstimado,
            onValueChange = { montoEstimado = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Monto mensual en $ *") },
            leadingIcon   = { Icon(Icons.Default.AttachMoney, null, tint = VerdeGarante) },
            isError       = errores["monto"] != null,
            singleLine    = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape         = RoundedCornerShape(12.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                focusedBorderColor   = VerdeGarante,
                unfocusedBorderColor = GrisBorde
            )
        )
        if (errores["monto"] != null) {
            Text(errores["monto"]!!, color = Color.Red, fontSize = 11.sp)
        }

        Spacer(modifier = Modifier.height(20.dp))

        // ── Inmobiliaria / Propietario ────────────────────────────
        SeccionHeader(Icons.Default.Business, "¿Quién alquila el inmueble?")
        Spacer(modifier = Modifier.height(4.dp))
        // This sentence is the only guidance for the four contact fields below; none of them
        // carries an error state.
        Text(
            text       = "Estos datos le permiten al garante verificar al propietario o inmobiliaria antes de aceptar.",
            color      = Color.Gray,
            fontSize   = 12.sp,
            lineHeight = 16.sp
        )
        Spacer(modifier = Modifier.height(12.dp))

        Text("Propietario directo (si aplica)",
            color      = AzulOscuro,
            fontSize   = 12.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))

        // Owner and agency fields have no isError and take part in no check; they can all be left
        // empty.
        OutlinedTextField(
            value         = nombrePropietario,
            onValueChange = { nombrePropietario = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Nombre del propietario") },
            placeholder   = { Text("Ej: María López") },
            leadingIcon   = { Icon(Icons.Default.Person, null, tint = VerdeGarante) },
            singleLine    = true,
            shape         = RoundedCornerShape(12.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                focusedBorderColor   = VerdeGarante,
                unfocusedBorderColor = GrisBorde
            )
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The phone keyboard type only shapes the on-screen keys; the text is neither formatted
        // nor checked.
        OutlinedTextField(
            value         = telefonoPropietario,
            onValueChange = { telefonoPropietario = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Teléfono del propietario") },
            placeholder   = { Text("Ej: +54 9 11 ...") },
            leadingIcon   = { Icon(Icons.Default.Phone, null, tint = VerdeGarante) },
            singleLine    = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape         = RoundedCornerShape(12.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                focusedBorderColor   = VerdeGarante,
                unfocusedBorderColor = GrisBorde
            )
        )

        Spacer(modifier = Modifier.height(14.dp))
        Text("Inmobiliaria (si aplica)",
            color      = AzulOscuro,
            fontSize   = 12.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))

        OutlinedTextField(
            value         = nombreInmobiliaria,
            onValueChange = { nombreInmobiliaria = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Nombre de la inmobiliaria") },
            placeholder   = { Text("Ej: Inmobiliaria X") },
            leadingIcon   = { Icon(Icons.Default.Business, null, tint = VerdeGarante) },
            singleLine    = true,
            shape         = RoundedCornerShape(12.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                focusedBorderColor   = VerdeGarante,
                unfocusedBorderColor = GrisBorde
            )
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Like the owner's phone, this text is saved exactly as typed.
        OutlinedTextField(
            value         = telefonoInmobiliaria,
            onValueChange = { telefonoInmobiliaria = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Teléfono de la inmobiliaria") },
            placeholder   = { Text("Ej: 011 4...") },
            leadingIcon   = { Icon(Icons.Default.Phone, null, tint = VerdeGarante) },
            singleLine    = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape         = RoundedCornerShape(12.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                focusedBorderColor   = VerdeGarante,
                unfocusedBorderColor = GrisBorde
            )
        )

        Spacer(modifier = Modifier.height(20.dp))

        // ── Cantidad de garantes ──────────────────────────────────
        SeccionHeader(Icons.Default.Group, "¿Cuántos garantes necesitás?")
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text  = "La inmobiliaria puede pedirte 1, 2 o hasta 3 garantes",
            color = Color.Gray, fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(10.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Three fixed options. A tap stores the number directly, and the selected card is
            // found by equality with cantidadGarantes.
            listOf(1, 2, 3).forEach { cant ->
                val sel = cantidadGarantes == cant
                Card(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { cantidadGarantes = cant },
                    shape   = RoundedCornerShape(14.dp),
                    colors  = CardDefaults.cardColors(
                        containerColor = if (sel) VerdeGarante else Color.White
                    ),
                    border  = BorderStroke(
                        if (sel) 0.dp else 1.dp,
                        if (sel) VerdeGarante else GrisBorde
                    )
                ) {
                    Column(
                        modifier            = Modifier.padding(16.dp).fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text       = "$cant",
                            color      = if (sel) Color.White else AzulOscuro,
                            fontSize   = 28.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text     = if (cant == 1) "garante" else "garantes",
                            color    = if (sel) Color.White.copy(alpha = 0.85f) else Color.Gray,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // ── Descripción opcional ──────────────────────────────────
        SeccionHeader(Icons.Default.Notes, "Algo más que quieras agregar (opcional)")
        Spacer(modifier = Modifier.height(10.dp))

        // Any edit whose result would be longer than 200 characters is discarded whole, not cut
        // down. With 195 characters, pasting 10 more gives 205, so the field stays at 195.
        OutlinedTextField(
            value         = descripcion,
            onValueChange = {
                if (it.length <= 200) descripcion = it
            },
            modifier      = Modifier
                .fillMaxWidth()
                .height(100.dp),
            label         = { Text("Características especiales, detalles...") },
            supportingText = {
                Text("${descripcion.length}/200", color = Color.Gray, fontSize = 11.sp)
            },
            shape         = RoundedCornerShape(12.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                focusedBorderColor   = VerdeGarante,
                unfocusedBorderColor = GrisBorde
            )
        )

        Spacer(modifier = Modifier.height(28.dp))

        // ── Botón guardar ────────────────────────────────────────
        val onClick = remember(onGuardar) {
            {
                // Checks run in this order on every press, starting from an empty map, so errors
                // from an earlier press never carry over. For the amount, blank gives the required
                // message and the numeric check runs only on non-blank text; for example, "0"
                // produces "Ingresá un monto válido".
                val nuevosErrores = mutableMapOf<String,String>()
                if (tipoInmueble.isBlank()) nuevosErrores["tipoInmueble"] = "Seleccioná un tipo de inmueble"
                if (direccion.isBlank()) nuevosErrores["direccion"] = "La dirección es obligatoria"
                if (zona.isBlank()) nuevosErrores["zona"] = "La zona es obligatoria"
                if (montoEstimado.isBlank()) nuevosErrores["monto"] = "El monto es obligatorio"
                else if ((montoEstimado.toDoubleOrNull() ?: 0.0) <= 0)
                    nuevosErrores["monto"] = "Ingresá un monto válido"

                // Storing the map in errores recomposes the form, so each field with a key in it
                // turns red and shows its message. onGuardar is not called while any error
                // remains.
                if (nuevosErrores.isNotEmpty()) {
                    errores = nuevosErrores
                } else {
                    // Clearing errores first removes stale messages even if onGuardar moves the
                    // screen to another state.
                    errores = emptyMap()
                    // Owner and agency names and phones are optional and not validated. Empty
                    // strings are passed as they are. cantidadGarantes is passed even if never
                    // touched.
                    onGuardar(DatosBusqueda(
                        tipoInmueble   = tipoInmueble,
                        zona           = zona,
                        direccion      = direccion,
                        montoEstimado  = montoEstimado,
                        nombrePropietario    = nombrePropietario,
                        telefonoPropietario  = telefonoPropietario,
                        nombreInmobiliaria   = nombreInmobiliaria,
                        telefonoInmobiliaria = telefonoInmobiliaria,
                        cantidadGarantes     = cantidadGarantes,
                        descripcion          = descripcion,
                    ))
                }
            }
        }
        // onClick is remembered per onGuardar, yet it reads the delegated state variables when it
        // runs, so it always validates and sends the current field values, not those captured when
        // the lambda was built.
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape    = RoundedCornerShape(14.dp),
            colors   = ButtonDefaults.buttonColors(
                containerColor = VerdeGarante
            )
        ) {
            // The label promises a search, but the press only validates the fields and passes them
            // to onGuardar.
            Text(
                "Buscar garantes que cubran este alquiler →",
                color      = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize   = 14.sp
            )
        }

        // Bottom margin so the button does not sit flush against the end of the scrolled content.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

// ─── Subcomponentes ───────────────────────────────────────────────────────────
@Composable
internal fun SeccionHeader(icono: ImageVector, titulo: String) {
    // A 16dp icon is centered in a 28dp circle filled with the green at low alpha, with the title
    // in bold beside it. The title text is given as is, with no truncation or line limit.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(verdeGarante.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center) {
            Icon(icono, null, modifier = Modifier.size(16.dp), tint = verdeGarante)
        }
        Spacer(Modifier.width(8.dp))
        Text(titulo, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = azulOscuro)
    }
}
