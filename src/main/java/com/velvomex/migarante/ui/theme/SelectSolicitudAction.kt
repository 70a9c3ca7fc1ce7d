package com.velvomex.migarante.ui.theme

import androidx.compose.runtime.MutableState

// Opens the detail view for the given request
internal class SelectSolicitudAction(
    private val sol: Solicitud,
    private val solicitudDetalle: MutableState<Solicitud?>,
) : () -> Unit {
    /**
     * Replaces any request already shown in the detail view with this one.
     */
    override fun invoke() {
        solicitudDetalle.value = sol
    }
}
