/*
 * Wires the guarantor earnings screen to navigation: its back action just pops the current entry,
 * and the lowercase destination function only forwards to the route.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun GananciasGaranteRoute(
    navController: NavHostController
) {
    GananciasGaranteScreen(onBack = { navController.popBackStack() })
}

@Composable
internal fun gananciasGaranteDestination(navController: NavHostController) = GananciasGaranteRoute(navController)
