/*
 * Wires the guarantor search screen into navigation: back pops the current entry, and picking a
 * profile pushes "perfil_garante/$uid" with the chosen uid put straight into the route path.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class BuscarGaranteRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        BuscarGaranteScreen(
            onBack = { navController.popBackStack() },
            onPerfilGarante = { uid -> navController.navigate("perfil_garante/$uid") }
        )
    }
}

/**
 * Builds a new route object on each call and invokes it with the receiver scope and the entry from
 * entradaActual().
 */
@Composable
internal fun AnimatedContentScope.buscarGaranteDestination(navController: NavHostController) =
    BuscarGaranteRoute(navController)(this, entradaActual())
