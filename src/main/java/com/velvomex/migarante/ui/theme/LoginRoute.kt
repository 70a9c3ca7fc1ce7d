/*
 * Hosts the login screen and moves the user on by watching the shared authentication state. An
 * effect keyed on the state value navigates when the user is signed in with a role or still has an
 * unverified email, and stays put for any other state.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class LoginRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val authViewModel: AuthViewModel = viewModel()
        val authState = authViewModel.authState.collectAsState()

        // Leave the login flow once the auth state says where the user belongs
        LaunchedEffect(authState.value) {
            when (val state = authState.value) {
                is AuthState.AuthenticatedWithRole -> {
                    // Any role other than exactly "garante" goes to the tenant panel.
                    val destino = if (state.rol == "garante") "panel_garante" else "panel_inquilino"
                    navController.navigate(destino) {
                        // Pops entries up to and including "inicio", so back does not lead into
                        // the start or login flow.
                        popUpTo("inicio") { inclusive = true }
                    }
                }
                is AuthState.UnverifiedEmail -> {
                    navController.navigate("verificacion") {
                        // Only the login entry is removed here, so entries below it stay under the
                        // verification screen.
                        popUpTo("login") { inclusive = true }
                    }
                }
                else -> {}
            }
        }

        // Leaving after login is driven by the effect above, not by onLoginSuccess.
        LoginScreen(
            onLoginSuccess = { },
            onRegisterClick = { navController.navigate("inicio") }
        )
    }
}

@Composable
internal fun AnimatedContentScope.loginDestination(navController: NavHostController) =
    LoginRoute(navController)(this, entradaActual())
