/*
 * Wraps the app's content in gates driven by remote config. On first composition it starts
 * RemoteConfig and asks UpdateViewModel to check versionActual, then recomposes as their flows
 * emit. Maintenance mode replaces everything. Otherwise an optional banner sits above the content,
 * and a mandatory update dialog is drawn on top when the view model reports a required update or
 * the config forces one for versions below version_minima.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.viewmodel.compose.viewModel

// Envuelve toda la app: pantalla de mantenimiento, aviso global y actualización obligatoria
@Composable
fun UpdateChecker(versionActual: String, content: @Composable () -> Unit) {
    val updateViewModel: UpdateViewModel = viewModel()
    val config by RemoteConfig.config.collectAsState()
    val hayActualizacion by updateViewModel.hayActualizacion.collectAsState()
    val info by updateViewModel.info.collectAsState()
    val uriHandler = LocalUriHandler.current

    // Keyed on versionActual, so the config start and the version check run again only if the
    // version passed in changes.
    LaunchedEffect(versionActual) {
        RemoteConfig.iniciar()
        updateViewModel.verificar(versionActual)
    }

    if (config.mantenimiento_activo) {
        PantallaMantenimiento(config.mantenimiento_mensaje)
        // Returning early means content() is not composed at all while maintenance is on.
        return
    }

    Column(Modifier.fillMaxSize()) {
        if (config.aviso_global_activo) BannerAviso(config.aviso_global_texto)
        Box(Modifier.fillMaxWidth().weight(1f)) { content() }
    }

    val forzada = config.forzar_actualizacion && esVersionMenor(versionActual, config.version_minima)
    // The dialog is emitted after the Column so it overlays the content. When only forzada holds
    // and info.urlApk is blank, tapping update does nothing.
    if ((hayActualizacion && info.obligatoria) || forzada) {
        DialogActualizacionObligatoria(
            mensaje = if (hayActualizacion) info.novedades.ifBlank { config.update_mensaje } else config.update_mensaje,
            onActualizar = { if (info.urlApk.isNotBlank()) uriHandler.openUri(info.urlApk) }
        )
    }
}
