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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Login
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import com.google.android.gms.auth.api.signin.GoogleSignInStandIn

// ─────────────────────────────────────────────────────────────
// PANTALLA LOGIN (email o Google)
// ─────────────────────────────────────────────────────────────

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onRegisterClick: () -> Unit,
    viewModel: AuthViewModel = viewModel()
) {
    val authState by viewModel.authState.collectAsState()

    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var sinCuentaGoogle by remember { mutableStateOf(false) }

    // Primer ingreso con Google: se guarda aparte, porque un Error (términos) reemplaza el estado
    var nuevoGoogle by remember { mutableStateOf<AuthState.NuevoUsuarioGoogle?>(null) }
    var rolGoogle by remember { mutableStateOf("") }
    var aceptaTerminos by remember { mutableStateOf(false) }

    LaunchedEffect(authState) {
        val st = authState
        if (st is AuthState.NuevoUsuarioGoogle) nuevoGoogle = st
        if (st is AuthState.AuthenticatedWithRole) onLoginSuccess()
    }

    Box(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(64.dp))
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("MiGarante", color = azulOscuro, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                Text(
                    if (nuevoGoogle == null) "Ingresá a tu cuenta" else "Completá tu registro",
                    color = Color.Gray, fontSize = 15.sp
                )
            }
            Spacer(Modifier.height(32.dp))

            val google = nuevoGoogle
            if (google == null) {
                CampoTexto(
                    etiqueta = "Email", valor = email, onCambio = { email = it },
                    placeholder = "juan@email.com", tipo = KeyboardType.Email, icono = Icons.Default.Email
                )
                Spacer(Modifier.height(12.dp))
                CampoPassword(etiqueta = "Contraseña", valor = password, onCambio = { password = it }, error = null)
                Spacer(Modifier.height(20.dp))

                if (authState is AuthState.Error) {
                    TarjetaErrorAuth((authState as AuthState.Error).mensaje)
                    Spacer(Modifier.height(12.dp))
                }

                Button(
                    onClick = { viewModel.loginConEmail(email, password) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = authState !is AuthState.Loading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                ) {
                    if (authState is AuthState.Loading) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Login, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Iniciar sesión", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Divider(modifier = Modifier.weight(1f), color = grisBorde)
                    Text("  o  ", color = Color.Gray, fontSize = 13.sp)
                    Divider(modifier = Modifier.weight(1f), color = grisBorde)
                }
                Spacer(Modifier.height(16.dp))

                // El token lo da la cuenta de Google del dispositivo; sin cuenta no hay token
                OutlinedButton(
                    onClick = {
                        val idToken = GoogleSignInStandIn.obtenerIdToken()
                        sinCuentaGoogle = idToken == null
                        if (idToken != null) viewModel.loginConGoogle(idToken)
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = authState !is AuthState.Loading,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, grisBorde)
                ) {
                    Text("Continuar con Google", color = azulOscuro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                if (sinCuentaGoogle) {
                    Spacer(Modifier.height(8.dp))
                    Text("No hay una cuenta de Google en este dispositivo", color = Color.Red, fontSize = 12.sp)
                }

                Spacer(Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text("¿No tenés cuenta? ", color = Color.Gray, fontSize = 14.sp)
                    Text(
                        "Registrate",
                        modifier = Modifier.clickable { onRegisterClick() },
                        color = verdeGarante, fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                }
            } else {
                // ── Primer ingreso con Google: elegir rol y aceptar términos ──
                Text("Hola, ${google.nombre}", color = azulOscuro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("¿Cómo vas a usar MiGarante?", color = Color.Gray, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                listOf("garante" to "Soy garante", "inquilino" to "Busco un garante").forEach { (valor, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { rolGoogle = valor }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = rolGoogle == valor,
                            onClick = { rolGoogle = valor },
                            colors = RadioButtonDefaults.colors(selectedColor = verdeGarante)
                        )
                        Text(label, color = azulOscuro, fontSize = 15.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.toggleable(value = aceptaTerminos, role = Role.Checkbox) { aceptaTerminos = it },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = aceptaTerminos,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(checkedColor = azulOscuro)
                    )
                    Text("Acepto los términos y condiciones", fontSize = 13.sp, color = Color.Gray)
                }
                Spacer(Modifier.height(16.dp))

                if (authState is AuthState.Error) {
                    TarjetaErrorAuth((authState as AuthState.Error).mensaje)
                    Spacer(Modifier.height(12.dp))
                }

                Button(
                    onClick = {
                        viewModel.completarRegistroGoogle(
                            uid = google.uid, nombre = google.nombre, apellido = google.apellido,
                            email = google.email, fotoUrl = google.fotoUrl,
                            rol = rolGoogle, aceptaTerminos = aceptaTerminos
                        )
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = rolGoogle.isNotEmpty() && authState !is AuthState.Loading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                ) {
                    Text("Continuar", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(48.dp))
        }
    }
}

// Mensaje de error del AuthViewModel (login y registro)
@Composable
internal fun TarjetaErrorAuth(mensaje: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MarcoRedPale)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.ErrorOutline, null, tint = Color.Red)
            Spacer(Modifier.width(8.dp))
            Text(mensaje, color = Color.Red, fontSize = 13.sp)
        }
    }
}
