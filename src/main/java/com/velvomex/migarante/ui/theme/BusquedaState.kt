/*
 * Search states: idle, loading, a GaranteResultado list on success, or an error message.
 */
package com.velvomex.migarante.ui.theme

sealed class BusquedaState {
    object Idle    : BusquedaState()
    object Loading : BusquedaState()
    data class Success(val resultados: List<GaranteResultado>) : BusquedaState()
    data class Error(val mensaje: String) : BusquedaState()
}
