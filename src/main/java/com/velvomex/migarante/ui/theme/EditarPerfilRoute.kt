/*
 * Shows the tenant profile-editing screen with a back action that pops the back stack; the
 * extension below builds the route and invokes it.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// ── Editar Perfil (Inquilino) ─────────────────────────────────────────────────
class EditarPerfilRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        EditarPerfilInquilinoScreen(onBack)
    }
}

/**
 * A new route object is built on every composition, but its callback is remembered keyed on
 * navController, so the screen still receives the same lambda.
 */
@Composable
internal fun AnimatedContentScope.editarPerfilInquilinoDestination(navController: NavHostController) =
    EditarPerfilRoute(navController)(this, entradaActual())
