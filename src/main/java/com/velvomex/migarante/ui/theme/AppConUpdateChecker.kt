/*
 * Builds the app's whole navigation graph and wraps it in an update check tied to a fixed version
 * string. UpdateChecker receives the version and, as content, a NavHost that starts at "inicio".
 * Each route string maps either to a screen built inline or to a destination helper that takes the
 * controller. Screens move on by calling navigate with these same route strings or by calling
 * popBackStack, so a renamed route must change everywhere it is used.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost

// Versión actual de la app
private const val VERSION_APP = "1.0"

// La entrada de la pila que muestra el destino actual: el NavHost la provee a cada destino
@Composable
internal fun entradaActual(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/**
 * The NavHost and every navigate or popBackStack call here share the caller's controller, so they
 * all act on the same back stack.
 */
@Composable
fun AppConUpdateChecker(navControllerCompose: NavHostController) {
    // VERSION_APP is the only value passed besides the content lambda that holds the graph.
    UpdateChecker(versionActual = VERSION_APP) {
        // The start route must match a route declared below, which here is the first one.
        NavHost(navController = navControllerCompose, startDestination = "inicio") {
            composable("inicio") {
                // Each callback pushes a new entry, so pressing back returns to inicio.
                InicioScreen(
                    onRegistroGaranteClick   = { navControllerCompose.navigate("registro_garante") },
                    onRegistroInquilinoClick = { navControllerCompose.navigate("registro_inquilino") },
                    onLoginClick             = { navControllerCompose.navigate("login") }
                )
            }
            composable("login") { loginDestination(navControllerCompose) }
            composable("registro_garante") { registroGaranteDestination(navControllerCompose) }
            composable("registro_inquilino") { registroInquilinoDestination(navControllerCompose) }
            composable("verificacion") { verificacionDestination(navControllerCompose) }
            // ── Garante ───────────────────────────────────────────────────────
            composable("panel_garante") { panelGaranteDestination(navControllerCompose) }
            composable("ganancias_garante") { gananciasGaranteDestination(navControllerCompose) }
            composable("score_garante") { scoreGaranteDestination(navControllerCompose) }
            composable("solicitudes_garante") { solicitudesGaranteDestination(navControllerCompose) }
            // Path segments are read as strings, for example "mora_inquilino/abc/u1" gives
            // solicitudId "abc" and inquilinoUid "u1". Missing arguments become empty strings
            // instead of null.
            composable("mora_inquilino/{solicitudId}/{inquilinoUid}") { back ->
                MoraInquilinoScreen(
                    moroso = InquilinoMoroso(
                        solicitudId = back.arguments?.getString("solicitudId") ?: "",
                        inquilinoUid = back.arguments?.getString("inquilinoUid") ?: ""
                    ),
                    onBack = { navControllerCompose.popBackStack() }
                )
            }
            // The screen is built inline and the back stack entry is ignored. onBack pops one
            // entry.
            composable("editar_perfil_garante") { _ ->
                EditarPerfilGaranteScreen(
                    onBack = { navControllerCompose.popBackStack() }
                )
            }
            // This is separate from the tenant's "documentacion_inquilino" route.
            composable("documentacion") { documentacionDestination(navControllerCompose) }
            // ── Inquilino ─────────────────────────────────────────────────────
            composable("panel_inquilino") { panelInquilinoDestination(navControllerCompose) }
            composable("soporte") { soporteDestination(navControllerCompose) }
            composable("calificaciones") { calificacionesDestination(navControllerCompose) }
            composable("score_inquilino") { scoreInquilinoDestination(navControllerCompose) }
            composable("busqueda_inquilino") { busquedaInquilinoDestination(navControllerCompose) }
            composable("buscar_garante") { buscarGaranteDestination(navControllerCompose) }
            // Only the controller is passed here, so the destination has to get the {uid} value
            // from the current back stack entry itself.
            composable("perfil_garante/{uid}") { perfilGaranteDestination(navControllerCompose) }
            composable("mis_solicitudes_inquilino") { misSolicitudesInquilinoDestination(navControllerCompose) }
            // Like perfil_garante, {id} is not passed here and must be read by the destination.
            composable("detalle_solicitud/{id}") { detalleSolicitudDestination(navControllerCompose) }
            composable("documentacion_inquilino") { documentacionInquilinoDestination(navControllerCompose) }
            composable("pagos") { pagosDestination(navControllerCompose) }
            composable("editar_perfil_inquilino") { editarPerfilInquilinoDestination(navControllerCompose) }
        }
    }
}
