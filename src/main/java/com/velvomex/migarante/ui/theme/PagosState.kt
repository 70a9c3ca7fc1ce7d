/*
 * Models payment loading as one of three cases: still loading, loaded data, or an error message.
 */
package com.velvomex.migarante.ui.theme

sealed class PagosState {
    object Loading : PagosState()
    /**
     * Both maps default to empty when not supplied.
     */
    data class Success(
        val grupos: List<GrupoContrato>,
        val historial: List<PagoRegistrado>,
        val pagosMesActual: Map<String, PagoMesActual> = emptyMap(),
        val infoAnual: Map<String, InfoAnual> = emptyMap()
    ) : PagosState()
    data class Error(val mensaje: String) : PagosState()
}
