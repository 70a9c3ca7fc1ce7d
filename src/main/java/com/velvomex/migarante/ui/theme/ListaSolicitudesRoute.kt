/*
 * Shows the tenant's request list with two callbacks: back pops the stack, and selecting a request
 * pushes the detail destination for that request's id.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// ── Mis Solicitudes (Inquilino) ───────────────────────────────────────────────
class ListaSolicitudesRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // This builds "detalle_solicitud/<id>", so id "42" gives "detalle_solicitud/42", and
        // DetalleSolicitudRoute reads its argument under the key "id". The list stays on the stack
        // beneath the detail screen.
        val onDetalleClick = remember(navController) {
            { id: String -> navController.navigate("detalle_solicitud/$id") }
        }
        MisSolicitudesInquilinoScreen(
            onBack,
            onDetalleClick
        )
    }
}

@Composable
internal fun AnimatedContentScope.misSolicitudesInquilinoDestination(navController: NavHostController) =
    ListaSolicitudesRoute(navController)(this, entradaActual())
