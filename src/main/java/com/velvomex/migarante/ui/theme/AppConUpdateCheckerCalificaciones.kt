/*
 * Hosts the ratings screen as a navigation destination. It asks an AuthViewModel to check the
 * session, reads the user's role from the resulting state, and picks which panel route the exit
 * action should lead to. Back and exit are both wired to the shared NavHostController.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AppConUpdateCheckerCalificaciones(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {

        // 👤 Obtenemos el usuario autenticado con ViewModel
        val authViewModel: AuthViewModel = viewModel()
        val authState by authViewModel.authState.collectAsState()
        // El AuthViewModel de esta entrada empieza en Idle: el rol se lee del perfil de la sesión
        LaunchedEffect(Unit) { authViewModel.chequearVerificacion() }
        // Until the check produces AuthenticatedWithRole, and for any other state, the role falls
        // back to "garante". Any other role string, such as "inquilino", sends the exit to
        // panel_inquilino.
        val rol = (authState as? AuthState.AuthenticatedWithRole)?.rol ?: "garante"
        // 🔁 Ruta destino según rol
        val destino = if (rol == "garante") "panel_garante" else "panel_inquilino"

        CalificacionScreen(
            onVolverPanel = { navController.popBackStack() },
            onSalir = {
                navController.navigate(destino) {
                    // Popping up to the destination inclusively removes an existing copy of that
                    // panel, so the exit does not stack a second one.
                    popUpTo(destino) { inclusive = true }
                }
            }
        )
    }
}

/**
 * Builds a new wrapper on each call and invokes it with this animation scope and the entry
 * returned by entradaActual().
 */
@Composable
internal fun AnimatedContentScope.calificacionesDestination(navController: NavHostController) =
    AppConUpdateCheckerCalificaciones(navController)(this, entradaActual())
