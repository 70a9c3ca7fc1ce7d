/*
 * Hosts the tenant panel screen as a navigation destination by turning each button callback into a
 * navigate call on the shared NavHostController. Every action except exit pushes a new route on
 * top of the panel, so pressing back from that screen returns here.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AppConUpdateCheckerPanelInquilino(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        PanelInquilinoScreen(
            onSalir = {
                // 🔁 Lleva a INICIO y quita el panel de la pila
                navController.navigate("inicio") {
                    // Including panel_inquilino in the pop clears the panel and everything above
                    // it, so back from inicio cannot reopen it.
                    popUpTo("panel_inquilino") { inclusive = true }
                }
            },
            onBuscarGarante = { navController.navigate("buscar_garante") },
            onVerSolicitudes = { navController.navigate("mis_solicitudes_inquilino") },
            onVerDocumentos = { navController.navigate("documentacion_inquilino") },
            onEditarPerfil = { navController.navigate("editar_perfil_inquilino") },
            onVerPagos = { navController.navigate("pagos") },
            onMiBusqueda = { navController.navigate("busqueda_inquilino") },
            onSoporte = { navController.navigate("soporte") },
            onCalificaciones = { navController.navigate("calificaciones") },
            onVerScore = { navController.navigate("score_inquilino") }, // 🧾 ver mi score
        )
    }
}

/**
 * Creates the wrapper and invokes it with this animation scope and the entry returned by
 * entradaActual().
 */
@Composable
internal fun AnimatedContentScope.panelInquilinoDestination(navController: NavHostController) =
    AppConUpdateCheckerPanelInquilino(navController)(this, entradaActual())
