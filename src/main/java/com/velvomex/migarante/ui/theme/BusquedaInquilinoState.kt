/*
 * States that BusquedaInquilinoViewModel publishes while it loads, shows or saves the busqueda
 * record, or reports a failure message.
 */
package com.velvomex.migarante.ui.theme

sealed class BusquedaInquilinoState {
    object Loading : BusquedaInquilinoState()
    data class Listo(val datos: DatosBusqueda) : BusquedaInquilinoState()
    object Guardando : BusquedaInquilinoState()
    object Guardado : BusquedaInquilinoState()
    data class Error(val mensaje: String) : BusquedaInquilinoState()
}
