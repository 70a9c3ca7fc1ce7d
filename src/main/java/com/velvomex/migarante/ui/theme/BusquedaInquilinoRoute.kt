/*
 * Wires the tenant search screen into navigation. Both leaving without saving and finishing a save
 * pop the current back-stack entry, so either one returns to the screen that opened this one.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class BusquedaInquilinoRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        BusquedaInquilinoScreen(
            onVolver = { navController.popBackStack() },
            onGuardado = { navController.popBackStack() }
        )
    }
}

@Composable
internal fun AnimatedContentScope.busquedaInquilinoDestination(navController: NavHostController) =
    BusquedaInquilinoRoute(navController)(this, entradaActual())
