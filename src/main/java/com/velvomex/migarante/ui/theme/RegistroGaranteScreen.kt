/*
 * Collects the guarantor sign-up form in remembered local state and submits it through
 * AuthViewModel.registrarConEmail. Each press of the button validates first. The fields shared
 * with tenant sign-up go through validarFormularioInquilino, and the guarantee-type and
 * monthly-percentage checks are added on top. The resulting map from field key to message drives
 * every error shown under the fields, and the request is sent only when that map is empty. The
 * screen then follows authState: Loading disables the button and shows a spinner, Error shows a
 * card above it, and EmailVerificationSent triggers onRegistroExitoso.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// ─────────────────────────────────────────────────────────────
// PANTALLA REGISTRO GARANTE
// ─────────────────────────────────────────────────────────────

@Composable
fun RegistroGaranteScreen(
    onRegistroExitoso: () -> Unit,
    onIrALogin: () -> Unit,
    viewModel: AuthViewModel = viewModel()
) {
    // One auth flow drives the navigation effect, the error card and the button's enabled and
    // loading states.
    val authState by viewModel.authState.collectAsState()

    // Datos personales
    var nombre by remember { mutableStateOf("") }
    // Plain remember keeps these values across recompositions only; they are not saved across a
    // configuration change, which starts the form empty.
    var apellido by remember { mutableStateOf("") }
    var dni by remember { mutableStateOf("") }
    var cuil by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmarPassword by remember { mutableStateOf("") }

    // Ubicación
    var provinciaSeleccionada by remember { mutableStateOf("") }
    var ciudad by remember { mutableStateOf("") }
    var direccion by remember { mutableStateOf("") }

    // Situación laboral
    var ingresos by remember { mutableStateOf("") }
    var situacionLaboral by remember { mutableStateOf("") }
    var profesion by remember { mutableStateOf("") }

    // Garantía y comisión
    var tipoGarantia by remember { mutableStateOf("") }
    // Held as the MutableState object rather than a delegated var so it can be passed whole to
    // ModalidadComisionContent; every read here goes through .value, starting from "mensual".
    val modalidadComision = remember { mutableStateOf("mensual") }
    // Holds one of the PORCENTAJES_COMISION strings, without the % sign, and stays empty until a
    // chip is picked.
    var comisionPorcentaje by remember { mutableStateOf("") }

    var aceptaTerminos by remember { mutableStateOf(false) }
    // Maps a field key to its message; each field reads its own entry ("nombre", "dni",
    // "comision", ...). It is recomputed only when the button is pressed, so a message stays
    // visible after the field is corrected until the next attempt.
    var errores by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Keyed on authState, so the effect runs on every state change but navigates only when the
    // state becomes EmailVerificationSent.
    LaunchedEffect(authState) {
        if (authState is AuthState.EmailVerificationSent) onRegistroExitoso()
    }

    Box(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(48.dp))

            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Registrarse como", color = Color.Gray, fontSize = 15.sp)
                Text("Garante", color = verdeGarante, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                Text("Ofrecé tu garantía y cobrá una comisión", color = Color.Gray, fontSize = 13.sp)
            }

            Spacer(Modifier.height(32.dp))

            // ── DATOS PERSONALES ──────────────────────────────────────────────
            SeccionHeader(Icons.Default.Person, "Datos personales")
            Spacer(Modifier.height(12.dp))
            FilaDosCampos(
                label1 = "Nombre", valor1 = nombre, onCambio1 = { nombre = it }, placeholder1 = "Juan", error1 = errores["nombre"],
                label2 = "Apellido", valor2 = apellido, onCambio2 = { apellido = it }, placeholder2 = "Pérez", error2 = errores["apellido"]
            )
            Spacer(Modifier.height(12.dp))
            // error2 is always null because CUIL takes no part in the validation below; its value
            // is only trimmed and sent.
            FilaDosCampos(
                label1 = "DNI", valor1 = dni, onCambio1 = { dni = it }, placeholder1 = "12345678",
                error1 = errores["dni"], tipo1 = KeyboardType.Number,
                label2 = "CUIL", valor2 = cuil, onCambio2 = { cuil = it }, placeholder2 = "20-12345678-9",
                error2 = null, tipo2 = KeyboardType.Number
            )
            Spacer(Modifier.height(20.dp))

            // ── CONTACTO ──────────────────────────────────────────────────────
            SeccionHeader(Icons.Default.Phone, "Datos de contacto")
            Spacer(Modifier.height(12.dp))
            CampoTexto(
                etiqueta = "Email", valor = email, onCambio = { email = it },
                placeholder = "juan@email.com", error = errores["email"],
                tipo = KeyboardType.Email, icono = Icons.Default.Email
            )
            Spacer(Modifier.height(12.dp))
            CampoTexto(
                etiqueta = "Teléfono / WhatsApp", valor = telefono, onCambio = { telefono = it },
                placeholder = "011 1234-5678", error = errores["telefono"],
                tipo = KeyboardType.Phone, icono = Icons.Default.Phone
            )
            Spacer(Modifier.height(20.dp))

            // ── UBICACIÓN ─────────────────────────────────────────────────────
            SeccionHeader(Icons.Default.LocationOn, "Ubicación")
            Spacer(Modifier.height(12.dp))
            DropdownCampo(
                label = "Provincia", opciones = PROVINCIAS, valor = provinciaSeleccionada,
                onSeleccion = { provinciaSeleccionada = it }, error = errores["provincia"]
            )
            Spacer(Modifier.height(12.dp))
            // Dirección likewise has no error key, while Ciudad shows errores["ciudad"].
            FilaDosCampos(
                label1 = "Ciudad", valor1 = ciudad, onCambio1 = { ciudad = it }, placeholder1 = "La Plata", error1 = errores["ciudad"],
                label2 = "Dirección", valor2 = direccion, onCambio2 = { direccion = it }, placeholder2 = "Calle 7 1234", error2 = null
            )
            Spacer(Modifier.height(20.dp))

            // ── SITUACIÓN LABORAL ─────────────────────────────────────────────
            SeccionHeader(Icons.Default.Work, "Situación laboral")
            Spacer(Modifier.height(12.dp))
            // Uses the tenant list of employment situations; the chosen option string is stored
            // and sent as it is, without trimming.
            DropdownCampo(
                label = "Situación laboral", opciones = SITUACIONES_LABORALES_INQUILINO,
                valor = situacionLaboral, onSeleccion = { situacionLaboral = it }, error = errores["situacion"]
            )
            Spacer(Modifier.height(12.dp))
            FilaDosCampos(
                label1 = "Profesión / Ocupación", valor1 = profesion, onCambio1 = { profesion = it },
                placeholder1 = "Ej: Contador", error1 = null,
                label2 = "Ingresos mensuales ($)", valor2 = ingresos, onCambio2 = { ingresos = it },
                placeholder2 = "450000", error2 = errores["ingresos"], tipo2 = KeyboardType.Number
            )
            Spacer(Modifier.height(20.dp))

            // ── GARANTÍA Y COMISIÓN ───────────────────────────────────────────
            SeccionHeader(Icons.Default.Shield, "Garantía y comisión")
            Spacer(Modifier.height(12.dp))
            // Se muestra la etiqueta y se guarda la clave interna
            DropdownCampo(
                label = "Tipo de garantía", opciones = TIPOS_GARANTIA.map { it.second },
                valor = TIPOS_GARANTIA.firstOrNull { it.first == tipoGarantia }?.second ?: "",
                onSeleccion = { label -> tipoGarantia = TIPOS_GARANTIA.first { it.second == label }.first },
                error = errores["tipoGarantia"]
            )
            Spacer(Modifier.height(12.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, grisBorde)
            ) {
                // ModalidadComisionContent receives the state object, and its Content() is called
                // here with that instance as receiver.
                with(ModalidadComisionContent(modalidadComision)) { Content() }
                // El porcentaje se elige solo en la modalidad mensual; la anual es fija
                if (modalidadComision.value == "mensual") {
                    Text(
                        "Porcentaje mensual", color = azulOscuro, fontSize = 13.sp,
                        modifier = Modifier.padding(start = 16.dp)
                    )
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Chips compare by string, so only the chip equal to comisionPorcentaje
                        // shows as selected ("5" is shown as "5%"); tapping another chip replaces
                        // the value.
                        PORCENTAJES_COMISION.forEach { porc ->
                            FilterChip(
                                selected = comisionPorcentaje == porc,
                                onClick = { comisionPorcentaje = porc },
                                label = { Text("$porc%") },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = verdeGarante, selectedLabelColor = Color.White
                                )
                            )
                        }
                    }
                    // Shown only inside the monthly block, the only case in which the "comision"
                    // error can be produced.
                    if (errores["comision"] != null) {
                        Text(
                            errores["comision"]!!, color = Color.Red, fontSize = 11.sp,
                            modifier = Modifier.padding(start = 16.dp)
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
            Spacer(Modifier.height(20.dp))

            // ── SEGURIDAD ─────────────────────────────────────────────────────
            SeccionHeader(Icons.Default.Lock, "Seguridad")
            Spacer(Modifier.height(12.dp))
            CampoPassword(
                etiqueta = "Contraseña", valor = password, onCambio = { password = it }, error = errores["password"]
            )
            Spacer(Modifier.height(12.dp))
            CampoPassword(
                etiqueta = "Confirmar contraseña", valor = confirmarPassword,
                onCambio = { confirmarPassword = it }, error = errores["confirmarPassword"]
            )
            Spacer(Modifier.height(20.dp))

            // ── TÉRMINOS ──────────────────────────────────────────────────────
            Row(
                modifier = Modifier.toggleable(value = aceptaTerminos, role = Role.Checkbox) { aceptaTerminos = it },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = aceptaTerminos,
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(checkedColor = azulOscuro)
                )
                // The label turns red while a "terminos" error is present.
                Text(
                    "Acepto los términos y condiciones", fontSize = 13.sp,
                    color = if (errores["terminos"] != null) Color.Red else Color.Gray
                )
            }
            if (errores["terminos"] != null) {
                Text(errores["terminos"]!!, modifier = Modifier.padding(start = 4.dp), color = Color.Red, fontSize = 11.sp)
            }
            Spacer(Modifier.height(24.dp))

            // Shows the message from the last failed attempt, and it stays until authState
            // changes.
            if (authState is AuthState.Error) {
                TarjetaErrorAuth((authState as AuthState.Error).mensaje)
                Spacer(Modifier.height(12.dp))
            }

            // Each press validates first. The extra checks are appended with Map.plus, so a pair
            // whose key is already in the map would replace that entry. For example, the monthly
            // modality with no percentage and no guarantee type adds both "tipoGarantia" and
            // "comision", while the annual modality skips the percentage check.
            Button(
                onClick = {
                    // Los campos comunes se validan como en el registro de inquilino
                    errores = validarFormularioInquilino(
                        nombre, apellido, dni, email, password, confirmarPassword,
                        telefono, provinciaSeleccionada, ciudad, ingresos, situacionLaboral, aceptaTerminos
                    ) + listOfNotNull(
                        if (tipoGarantia.isBlank()) "tipoGarantia" to "Seleccioná una opción" else null,
                        if (modalidadComision.value == "mensual" && comisionPorcentaje.isBlank())
                            "comision" to "Seleccioná un porcentaje" else null
                    )
                    if (errores.isEmpty()) {
                        // Text inputs are trimmed, but the password is sent as typed and the
                        // dropdown values go as chosen. A percentage is sent only for the monthly
                        // modality, so one picked before switching to annual goes as "".
                        viewModel.registrarConEmail(
                            nombre = nombre.trim(), apellido = apellido.trim(), dni = dni.trim(),
                            cuil = cuil.trim(), email = email.trim(), password = password,
                            telefono = telefono.trim(), provincia = provinciaSeleccionada,
                            ciudad = ciudad.trim(), direccion = direccion.trim(), ingresos = ingresos.trim(),
                            situacionLaboral = situacionLaboral, profesion = profesion.trim(),
                            tipoGarantia = tipoGarantia, modalidadComision = modalidadComision.value,
                            comisionPorcentaje = if (modalidadComision.value == "mensual") comisionPorcentaje else ""
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = authState !is AuthState.Loading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
            ) {
                // The button is disabled while Loading, which blocks repeated submissions, and for
                // that time its content becomes a 22dp spinner.
                if (authState is AuthState.Loading) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.HowToReg, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Registrarme como Garante", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                Text("¿Ya tenés cuenta? ", color = Color.Gray, fontSize = 14.sp)
                // Only this second text is clickable, and it leads to the login screen through
                // onIrALogin.
                Text(
                    "Iniciá sesión",
                    modifier = Modifier.clickable { onIrALogin() },
                    color = verdeGarante, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(48.dp))
        }
    }
}
