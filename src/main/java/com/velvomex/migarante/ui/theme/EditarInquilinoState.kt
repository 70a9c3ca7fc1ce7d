/*
 * Sealed states that a when expression can match exhaustively: Loaded carries DatosInquilino,
 * Error carries a message, and the others carry nothing.
 */
package com.velvomex.migarante.ui.theme

sealed class EditarInquilinoState {
    object Loading : EditarInquilinoState()
    data class Loaded(val datos: DatosInquilino) : EditarInquilinoState()
    object Saving : EditarInquilinoState()
    object Saved : EditarInquilinoState()
    data class Error(val mensaje: String) : EditarInquilinoState()
}
