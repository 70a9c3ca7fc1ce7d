/*
 * Shows the payments screen with one back action that pops the navigation back stack; the
 * extension below creates the route and invokes it.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// ── Pagos (Inquilino) ─────────────────────────────────────────────────────────
class PagosRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        PagosScreen(onBack)
    }
}

/**
 * As an extension, this passes its receiver AnimatedContentScope straight through as the route's
 * scope argument.
 */
@Composable
internal fun AnimatedContentScope.pagosDestination(navController: NavHostController) =
    PagosRoute(navController)(this, entradaActual())
