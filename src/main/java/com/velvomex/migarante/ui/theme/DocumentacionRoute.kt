/*
 * Shows the tenant documentation screen with a single back action that pops the navigation back
 * stack; the extension below constructs the route and invokes it.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// ── Documentación (Inquilino) ─────────────────────────────────────────────────
class DocumentacionRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Remembering per navController passes the same lambda on every recomposition, and the
        // Boolean that popBackStack returns is discarded.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        DocumentacionScreen(onBack)
    }
}

@Composable
internal fun AnimatedContentScope.documentacionInquilinoDestination(navController: NavHostController) =
    DocumentacionRoute(navController)(this, entradaActual())
