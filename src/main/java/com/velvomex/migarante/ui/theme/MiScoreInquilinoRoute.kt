/*
 * Shows the tenant's own score screen as a navigation destination. Its only action, going back,
 * pops the current back-stack entry.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class MiScoreInquilinoRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MiScoreInquilinoScreen(onBack = { navController.popBackStack() })
    }
}

/**
 * Registered under the name scoreInquilinoDestination and builds a new route on each call.
 */
@Composable
internal fun AnimatedContentScope.scoreInquilinoDestination(navController: NavHostController) =
    MiScoreInquilinoRoute(navController)(this, entradaActual())
