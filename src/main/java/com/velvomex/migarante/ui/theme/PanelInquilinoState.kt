/*
 * Sealed, so each value is exactly one case: loading, loaded data, or an error message.
 */
package com.velvomex.migarante.ui.theme

sealed class PanelInquilinoState {
    object Loading : PanelInquilinoState()
    data class Success(val datos: DatosPanelInquilino) : PanelInquilinoState()
    data class Error(val mensaje: String) : PanelInquilinoState()
}
