/*
 * Builds the tenant sign-up screen: a scrollable form whose every field is a remembered local
 * state, checked on the device by validarFormularioInquilino and then sent to
 * AuthViewModel.registrarInquilino. Validation returns a map from field key to message, and each
 * field looks up its own key to show an error, so the keys used here and in the validator must
 * match. The screen also observes the view model's authState: Loading disables the button and
 * shows a spinner, Error shows the message in a red card, and EmailVerificationSent calls
 * onRegistroExitoso. Two catalogs feed the dropdowns, and a placeholder panel signs out before
 * calling its callback.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// ─── Catálogos ───────────────────────────────────────────────

val SITUACIONES_LABORALES_INQUILINO = listOf(
    "Empleado en relación de dependencia",
    "Autónomo / Monotributista",
    "Empleado público",
    "Jubilado / Pensionado",
    "Sin ingresos formales"
)

/**
 * Feeds the "Estado civil" dropdown, which has no validation rule and no error key, so an empty
 * selection is sent as an empty string.
 */
val ESTADOS_CIVILES = listOf(
    "Soltero/a", "Casado/a", "Unión convivencial", "Divorciado/a", "Viudo/a"
)

// ─────────────────────────────────────────────────────────────
// PANTALLA REGISTRO INQUILINO
// ─────────────────────────────────────────────────────────────

@Composable
fun RegistroInquilinoScreen(
    onRegistroExitoso: () -> Unit,
    onIrALogin: () -> Unit,
    viewModel: AuthViewModel = viewModel()
) {
    // Collecting the StateFlow as Compose state recomposes the screen on every change, which
    // drives the spinner, the error card and the navigation effect below.
    val authState by viewModel.authState.collectAsState()

    // Datos personales
    var nombre by remember { mutableStateOf("") }
    var apellido by remember { mutableStateOf("") }
    var dni by remember { mutableStateOf("") }
    var fechaNacimiento by remember { mutableStateOf("") }
    // Holds the chosen option text exactly as listed in the catalog, not an index. An empty string
    // means nothing is selected yet.
    var estadoCivil by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmarPassword by remember { mutableStateOf("") }

    // Contacto
    var telefono by remember { mutableStateOf("") }

    // Ubicación
    var provinciaSeleccionada by remember { mutableStateOf("") }
    var ciudad by remember { mutableStateOf("") }

    // Situación laboral
    var ingresos by remember { mutableStateOf("") }
    // Stored under the validator's key "situacion", not "situacionLaboral", so the dropdown reads
    // errores["situacion"].
    var situacionLaboral by remember { mutableStateOf("") }
    var profesion by remember { mutableStateOf("") }

    // Términos
    var aceptaTerminos by remember { mutableStateOf(false) }

    // Errores
    var errores by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // The effect restarts whenever authState changes and navigates only for EmailVerificationSent.
    // Because it is keyed on the state, a recomposition with the same state does not call
    // onRegistroExitoso a second time.
    LaunchedEffect(authState) {
        if (authState is AuthState.EmailVerificationSent) onRegistroExitoso()
    }

    // Read once during composition so the click lambdas below can open the legal pages in an
    // external handler without touching composition locals.
    val uriHandler = LocalUriHandler.current

    // The scroll modifier comes before the horizontal padding, so the padding applies inside the
    // scrolling content rather than to the scroll container.
    Box(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(48.dp))

            // Header
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Registrarse como", color = Color.Gray, fontSize = 15.sp)
                Text("Inquilino", color = azulOscuro, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                Text("Encontrá un garante y alquilá sin complicaciones", color = Color.Gray, fontSize = 13.sp)
            }

            Spacer(Modifier.height(32.dp))

            // ── DATOS PERSONALES ──────────────────────────────────────────────
            SeccionHeader(Icons.Default.Person, "Datos personales")
            Spacer(Modifier.height(12.dp))

            // Every error lookup reads the latest map from the last button press. A field the user
            // has since corrected keeps showing its old message until the next press replaces the
            // whole map.
            FilaDosCampos(
                label1 = "Nombre", valor1 = nombre, onCambio1 = { nombre = it }, placeholder1 = "Juan", error1 = errores["nombre"],
                label2 = "Apellido", valor2 = apellido, onCambio2 = { apellido = it }, placeholder2 = "Pérez", error2 = errores["apellido"]
            )
            Spacer(Modifier.height(12.dp))

            // The birth date is free text with error2 = null, and the validator never receives it.
            // Any string, including an empty one, is trimmed and submitted.
            FilaDosCampos(
                label1 = "DNI", valor1 = dni, onCambio1 = { dni = it }, placeholder1 = "12345678",
                error1 = errores["dni"], tipo1 = KeyboardType.Number,
                label2 = "Fecha de nacimiento", valor2 = fechaNacimiento,
                onCambio2 = { fechaNacimiento = it }, placeholder2 = "DD/MM/AAAA", error2 = null
            )
            Spacer(Modifier.height(12.dp))

            DropdownCampo(
                label = "Estado civil",
                opciones = ESTADOS_CIVILES,
                valor = estadoCivil,
                onSeleccion = { estadoCivil = it }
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

            // PROVINCIAS comes from elsewhere in this package. Only a blank selection is rejected,
            // with the key "provincia".
            DropdownCampo(
                label = "Provincia", opciones = PROVINCIAS, valor = provinciaSeleccionada,
                onSeleccion = { provinciaSeleccionada = it }, error = errores["provincia"]
            )
            Spacer(Modifier.height(12.dp))

            CampoTexto(
                etiqueta = "Ciudad", valor = ciudad, onCambio = { ciudad = it },
                placeholder = "La Plata", error = errores["ciudad"]
            )
            Spacer(Modifier.height(20.dp))

            // ── SITUACIÓN LABORAL ─────────────────────────────────────────────
            SeccionHeader(Icons.Default.Work, "Situación laboral")
            Spacer(Modifier.height(12.dp))

            DropdownCampo(
                label = "Situación laboral",
                opciones = SITUACIONES_LABORALES_INQUILINO,
                valor = situacionLaboral,
                onSeleccion = { situacionLaboral = it },
                error = errores["situacion"]
            )
            Spacer(Modifier.height(12.dp))

            // Profession is optional: it has no error key and is not passed to the validator.
            // Income is required only to be non-blank, so a value such as "abc" passes even though
            // the keyboard is numeric.
            FilaDosCampos(
                label1 = "Profesión / Ocupación", valor1 = profesion, onCambio1 = { profesion = it },
                placeholder1 = "Ej: Contador", error1 = null,
                label2 = "Ingresos mensuales ($)", valor2 = ingresos, onCambio2 = { ingresos = it },
                placeholder2 = "150000", error2 = errores["ingresos"], tipo2 = KeyboardType.Number
            )
            Spacer(Modifier.height(20.dp))

            // ── SEGURIDAD ─────────────────────────────────────────────────────
            SeccionHeader(Icons.Default.Lock, "Seguridad")
            Spacer(Modifier.height(12.dp))

            // The password is never trimmed, here or on submit, so leading or trailing spaces
            // count toward the 6-character minimum and toward the match check.
            CampoPassword(
                etiqueta = "Contraseña", valor = password, onCambio = { password = it }, error = errores["password"]
            )
            Spacer(Modifier.height(12.dp))

            CampoPassword(
                etiqueta = "Confirmar contraseña", valor = confirmarPassword,
                onCambio = { confirmarPassword = it }, error = errores["confirmarPassword"]
            )
            Spacer(Modifier.height(20.dp))

            // ── TÉRMINOS Y CONDICIONES ────────────────────────────────────────
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (errores["terminos"] != null) MarcoRedPale else Color.White
                ),
                border = BorderStroke(
                    1.dp, if (errores["terminos"] != null) Color.Red.copy(alpha = 0.4f) else grisBorde
                )
            ) {
                // The card's fill, border and label colour all switch on the same "terminos" key,
                // so the whole block turns red only after a press made while the box was
                // unchecked.
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = aceptaTerminos,
                            onCheckedChange = { aceptaTerminos = it },
                            colors = CheckboxDefaults.colors(checkedColor = azulOscuro)
                        )
                        Text(
                            "Acepto los términos y condiciones", fontSize = 13.sp,
                            color = if (errores["terminos"] != null) Color.Red else Color.Gray
                        )
                    }
                    // Links a términos y privacidad
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "📄 Términos y Condiciones",
                            modifier = Modifier.clickable {
                                uriHandler.openUri("https://docs.example/legal.html")
                            },
                            color = azulOscuro, fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline
                        )
                        Text(
                            "🔒 Política de Privacidad",
                            modifier = Modifier.clickable {
                                uriHandler.openUri("https://docs.example/privacidad.html")
                            },
                            color = azulOscuro, fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline
                        )
                    }
                }
            }
            // The double-bang is backed by this null check on the same key of the map read in this
            // composition.
            if (errores["terminos"] != null) {
                Text(
                    errores["terminos"]!!,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                    color = Color.Red, fontSize = 11.sp
                )
            }

            Spacer(Modifier.height(24.dp))

            // Error general
            if (authState is AuthState.Error) {
                // Shows whatever message the view model put in AuthState.Error. The card stays
                // until authState moves to another state, for example Loading on the next submit.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = MarcoRedPale)
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ErrorOutline, null, tint = Color.Red)
                        Spacer(Modifier.width(8.dp))
                        // The explicit cast is needed because authState is a delegated property,
                        // and Kotlin does not smart-cast delegated properties after an "is" check.
                        Text((authState as AuthState.Error).mensaje, color = Color.Red, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // Botón registrarse
            Button(
                onClick = {
                    errores = validarFormularioInquilino(
                        nombre, apellido, dni, email, password, confirmarPassword,
                        telefono, provinciaSeleccionada, ciudad, ingresos, situacionLaboral, aceptaTerminos
                    )
                    if (errores.isEmpty()) {
                        // Runs only when the freshly computed map is empty. Validation sees the
                        // raw strings while trimmed values are sent, so a DNI of " 123456" passes
                        // the length check as 7 characters but is submitted as 6 digits.
                        viewModel.registrarInquilino(
                            nombre = nombre.trim(), apellido = apellido.trim(), dni = dni.trim(),
                            email = email.trim(), password = password, telefono = telefono.trim(),
                            provincia = provinciaSeleccionada, ciudad = ciudad.trim(),
                            ingresos = ingresos.trim(), situacionLaboral = situacionLaboral,
                            profesion = profesion.trim(), fechaNacimiento = fechaNacimiento.trim(),
                            estadoCivil = estadoCivil
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = authState !is AuthState.Loading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
            ) {
                // While Loading, the button is disabled and its label is replaced by a spinner,
                // which prevents a second registrarInquilino call during a pending request.
                if (authState is AuthState.Loading) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.HowToReg, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Registrarme como Inquilino", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The trailing space in this literal separates it from the clickable link, because
                // the two Texts sit side by side in a Row with no spacing.
                Text("¿Ya tenés cuenta? ", color = Color.Gray, fontSize = 14.sp)
                Text(
                    "Iniciá sesión",
                    modifier = Modifier.clickable { onIrALogin() },
                    color = verdeGarante, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
            }

            // The bottom spacer keeps the login link from sitting flush against the screen edge
            // once the form is scrolled to its end.
            Spacer(Modifier.height(48.dp))
        }
    }
}

// ─── Validación ───────────────────────────────────────────────

fun validarFormularioInquilino(
    nombre: String, apellido: String, dni: String,
    email: String, password: String, confirmarPassword: String,
    telefono: String, provincia: String, ciudad: String,
    ingresos: String, situacion: String, aceptaTerminos: Boolean
): Map<String, String> {
    // Each check is independent and adds at most one entry under its own key, so every failing
    // field is reported at once. An empty result means the form can be submitted.
    val errores = mutableMapOf<String, String>()
    if (nombre.isBlank()) errores["nombre"] = "Requerido"
    if (apellido.isBlank()) errores["apellido"] = "Requerido"
    // isBlank catches empty or whitespace-only input, and the length check rejects anything under
    // 7 characters. For example, "123456" fails while "1234567" passes. Digits are not enforced,
    // so "abcdefg" passes.
    if (dni.isBlank() || dni.length < 7) errores["dni"] = "DNI inválido"
    // The check is only for an "@" and a "." anywhere in the text. "a@b" fails for lack of a dot,
    // while "a.b@" and ".@" pass.
    if (!email.contains("@") || !email.contains(".")) errores["email"] = "Email inválido"
    // Length is counted on the raw string, so six spaces satisfy the minimum.
    if (password.length < 6) errores["password"] = "Mínimo 6 caracteres"
    // When both passwords are empty, this check passes while the length rule above still fails, so
    // only the "password" key is set.
    if (password != confirmarPassword) errores["confirmarPassword"] = "No coinciden"
    // The phone number is required only to be non-blank, with no format or digit check.
    if (telefono.isBlank()) errores["telefono"] = "Requerido"
    if (provincia.isBlank()) errores["provincia"] = "Seleccioná una provincia"
    if (ciudad.isBlank()) errores["ciudad"] = "Requerido"
    if (ingresos.isBlank()) errores["ingresos"] = "Requerido"
    if (situacion.isBlank()) errores["situacion"] = "Seleccioná una opción"
    // The key "terminos" drives the red card, the red label and the message text shown under the
    // card.
    if (!aceptaTerminos) errores["terminos"] = "Debés aceptar los términos y condiciones"
    return errores
}

// ─── Panel placeholder inquilino ──────

@Composable
fun PlaceholderPanelInquilino(onCerrarSesion: () -> Unit) {
    // Obtains an AuthViewModel from the current ViewModelStoreOwner so this panel can sign out
    // without the caller passing one in.
    val vm: AuthViewModel = viewModel()
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Fixed greeting text: the panel reads no user data from the view model.
            Text("¡Bienvenido, Inquilino!", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = azulOscuro)
            Spacer(Modifier.height(8.dp))
            Text("Panel en construcción", color = Color.Gray)
            Spacer(Modifier.height(16.dp))
            // cerrarSesion is called before onCerrarSesion, so sign-out is requested before the
            // caller navigates away. The callback itself receives no result from the view model.
            Button(onClick = { vm.cerrarSesion(); onCerrarSesion() }, colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)) {
                Text("Cerrar sesión")
            }
        }
    }
}
