/*
 * Connects the guarantor panel's actions to navigation routes; the lowercase destination function
 * only forwards to PanelGaranteRoute.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun PanelGaranteRoute(
    navController: NavHostController
) {
    // callbacks are passed by position, so their order must match PanelGaranteScreen's parameters;
    // the first one goes to inicio and removes panel_garante from the back stack.
    PanelGaranteScreen(
        { navController.navigate("inicio") { popUpTo("panel_garante") { inclusive = true } } },
        { navController.navigate("score_garante") },
        { navController.navigate("solicitudes_garante") },
        { navController.navigate("editar_perfil_garante") },
        { navController.navigate("documentacion") },
        { navController.navigate("ganancias_garante") },
        { navController.navigate("soporte") },
        { navController.navigate("calificaciones") }
    )
}

@Composable
internal fun panelGaranteDestination(navController: NavHostController) = PanelGaranteRoute(navController)
