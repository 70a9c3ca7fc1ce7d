/*
 * Turns the guarantor panel's data and callbacks into a single PanelContenido call, placed in a
 * Box that applies the scaffold's innerPadding. It builds three remembered lambdas. The first ends
 * the session in model and then calls the navigation callback. The second toggles availability
 * from the current panel snapshot. The third requests a level upgrade and shows any resulting
 * message in the snackbar. Both State parameters are read through .value in this function, so a
 * change to either one recomposes it.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composable interno de PanelGaranteScreen.
 * Recibe todos los datos y callbacks ya resueltos.
 */
@Composable
internal fun PanelGaranteContent(
    panel: DatosPanel,
    model: AuthViewModel,
    onCerrarSesion: () -> Unit,
    onVerScore: () -> Unit,
    onVerSolicitudes: () -> Unit,
    onEditarPerfil: () -> Unit,
    onVerDocumentacion: () -> Unit,
    onVerGanancias: () -> Unit,
    onSoporte: () -> Unit,
    onCalificaciones: () -> Unit,
    panelViewModel: PanelGaranteViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    solicitudNivelLoading: State<Boolean>,
    soporteNoLeido: State<Boolean>,
    innerPadding: PaddingValues
) {
    // innerPadding keeps the panel clear of the scaffold's bars, and the content is anchored to
    // the top start.
    Box(
        modifier         = Modifier.padding(innerPadding),
        contentAlignment = Alignment.TopStart
    ) {
        // Lambdas recordadas para no recrearlas en cada recomposición.
        val onCerrarSesionWrapped = remember(model, onCerrarSesion) {
            { model.cerrarSesion(); onCerrarSesion() }
        }
        // Keying on panel rebuilds the lambda whenever the panel data changes; without it the
        // toggle would send stale availability and capacity values.
        val onToggleDisponible = remember(panelViewModel, panel) {
            {
                // The current disponible value is passed rather than a target value, and all four
                // arguments come from the same panel snapshot.
                panelViewModel.toggleDisponible(
                    actual            = panel.disponible,
                    inquilinosActivos = panel.inquilinosActivos,
                    capacidadMaxima   = panel.capacidadMaxima,
                    nivelCapacidad    = panel.nivelCapacidad
                )
            }
        }
        // showSnackbar suspends, so each message from the ViewModel starts its own coroutine on
        // scope instead of blocking the callback.
        val onSolicitarSubida = remember(panelViewModel, scope) {
            { panelViewModel.solicitarSubidaNivel { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } } }
        }
        // bajaNivelMotivo comes straight from panel, while the loading and unread-support flags
        // are unwrapped from their State holders.
        PanelContenido(
            panel                = panel,
            onCerrarSesion       = onCerrarSesionWrapped,
            onVerScore           = onVerScore,
            onVerSolicitudes     = onVerSolicitudes,
            onEditarPerfil       = onEditarPerfil,
            onVerDocumentacion   = onVerDocumentacion,
            onVerGanancias       = onVerGanancias,
            onSoporte            = onSoporte,
            onVerCalificaciones  = onCalificaciones,
            onToggleDisponible   = onToggleDisponible,
            onSolicitarSubida    = onSolicitarSubida,
            solicitudNivelLoading = solicitudNivelLoading.value,
            soporteNoLeido       = soporteNoLeido.value,
            bajaNivelMotivo      = panel.bajaNivelMotivo
        )
    }
}
