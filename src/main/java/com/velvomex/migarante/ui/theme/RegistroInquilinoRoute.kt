/*
 * Wires the tenant registration screen to navigation the same way as the guarantor route but under
 * its own route name: success goes to verification, and login pushes the login destination.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// ── Registro (Inquilino) ──────────────────────────────────────────────────────
class RegistroInquilinoRoute(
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
                    // Because inclusive is true, the stack is popped through the
                    // registro_inquilino entry itself before verificacion is pushed, so Back from
                    // verification skips the form.
                    popUpTo("registro_inquilino") { inclusive = true }
                }
            }
        }
        // Registration is left on the stack under login, so Back from login returns to this
        // screen.
        val onLogin = remember(navController) {
            { navController.navigate("login") }
        }
        RegistroInquilinoScreen(onRegistroExitoso, onLogin)
    }
}

@Composable
internal fun AnimatedContentScope.registroInquilinoDestination(navController: NavHostController) =
    RegistroInquilinoRoute(navController)(this, entradaActual())
