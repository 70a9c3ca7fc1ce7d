/*
 * Models a load result as exactly one of three cases: in progress, loaded data, or an error
 * message.
 */
package com.velvomex.migarante.ui.theme

// ─── Modelos de estado ────────────────────────────────────────────────────────

sealed class DocState {
    /**
     * Single shared instance, since loading carries no data.
     */
    object Loading                    : DocState()
    data class Success(val datos: DatosDocumentacion) : DocState()
    data class Error(val mensaje: String)            : DocState()
}
