/*
 * Wires the guarantor registration screen to navigation: success goes to verification, the login
 * link pushes the login destination, and the extension below builds and invokes the route.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Rutas de onboarding.
 */
// ── Registro (Garante) ────────────────────────────────────────────────────────
class RegistroGaranteRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Tras registrarse pasa a verificación y saca el registro de la pila
        val onRegistroExitoso = remember(navController) {
            {
                navController.navigate("verificacion") {
                    // With inclusive = true, the registro_garante entry is removed along with
                    // anything above it, so Back from verification cannot reopen the form.
                    popUpTo("registro_garante") { inclusive = true }
                }
            }
        }
        // There is no popUpTo here, so registration stays beneath login and Back returns to it.
        val onLogin = remember(navController) {
            { navController.navigate("login") }
        }
        RegistroGaranteScreen(onRegistroExitoso, onLogin)
    }
}

@Composable
internal fun AnimatedContentScope.registroGaranteDestination(navController: NavHostController) =
    RegistroGaranteRoute(navController)(this, entradaActual())
