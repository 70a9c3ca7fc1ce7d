/*
 * Sealed: always loading, success carrying DatosPanel, or error carrying a message.
 */
package com.velvomex.migarante.ui.theme

sealed class PanelState {
    object Loading : PanelState()
    data class Success(val datos: DatosPanel) : PanelState()
    data class Error(val mensaje: String) : PanelState()
}
