/*
 * Shows the tenant request-detail screen: the route reads the id argument from the back-stack
 * entry and builds a back action, and the extension function below constructs and invokes it.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// ── Detalle Solicitud (Inquilino) ─────────────────────────────────────────────
class DetalleSolicitudRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // An entry with no arguments, or with no "id" key, yields an empty string rather than
        // null.
        val id   = backStackEntry.arguments?.getString("id") ?: ""
        // Keying remember on navController keeps the same lambda across recompositions.
        val back: () -> Unit = remember(navController) { { navController.popBackStack() } }
        DetalleSolicitudScreen(id, back)
    }
}

@Composable
internal fun AnimatedContentScope.detalleSolicitudDestination(navController: NavHostController) =
    DetalleSolicitudRoute(navController)(this, entradaActual())
