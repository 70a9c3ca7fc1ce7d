/*
 * Shows the email-verification screen and hands its buttons to AuthViewModel; when the collected
 * auth state becomes an authenticated-with-role state, it moves on to the panel that matches the
 * role.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

@Composable
internal fun EmailVerificationRoute(
    navController: NavHostController
) {
    val authVm: AuthViewModel = viewModel()
    val authState by authVm.authState.collectAsState()

    // avanza al panel según el rol en cuanto el usuario queda autenticado con rol
    LaunchedEffect(authState) {
        // copied to a local so the smart cast to AuthenticatedWithRole works, since a delegated
        // property can't be smart cast.
        val st = authState
        if (st is AuthState.AuthenticatedWithRole) {
            // any role other than exactly "garante" goes to panel_inquilino.
            val dest = if (st.rol == "garante") "panel_garante" else "panel_inquilino"
            navController.navigate(dest) {
                popUpTo("inicio") { inclusive = true }
            }
        }
    }
    // changing email signs out first, then goes to inicio and removes verificacion from the back
    // stack.
    EmailPendienteVerificacionScreen(
        onReenviarEmail = {
            authVm.reenviarVerificacion()
        },
        onYaVerifique = {
            authVm.chequearVerificacion()
        },
        onCambiarEmail = {
            authVm.cerrarSesion()
            navController.navigate("inicio") { popUpTo("verificacion") { inclusive = true } }
        }
    )
}

@Composable
internal fun verificacionDestination(navController: NavHostController) = EmailVerificationRoute(navController)
