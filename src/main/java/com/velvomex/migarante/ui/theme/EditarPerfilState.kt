/*
 * Sealed screen states for profile editing: Loading, Saving, Saved, Loaded with DatosPerfil, or
 * Error with a message.
 */
package com.velvomex.migarante.ui.theme

sealed class EditarPerfilState {
    object Loading : EditarPerfilState()
    object Saving  : EditarPerfilState()
    object Saved   : EditarPerfilState()
    data class Loaded(val datos: DatosPerfil) : EditarPerfilState()
    data class Error(val mensaje: String) : EditarPerfilState()
}
