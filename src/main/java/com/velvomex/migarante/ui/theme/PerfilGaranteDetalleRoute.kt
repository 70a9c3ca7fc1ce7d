/*
 * Opens a guarantor's profile detail for the uid carried in the back-stack entry's arguments. Both
 * back actions pop a single entry, so they behave the same.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PerfilGaranteDetalleRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the argument bundle or the uid is missing, the screen gets an empty id.
        val uid = backStackEntry.arguments?.getString("uid") ?: ""
        PerfilGaranteDetalleScreen(
            garanteId = uid,
            onBack = { navController.popBackStack() },
            onBackToList = { navController.popBackStack() }
        )
    }
}

@Composable
internal fun AnimatedContentScope.perfilGaranteDestination(navController: NavHostController) =
    PerfilGaranteDetalleRoute(navController)(this, entradaActual())
