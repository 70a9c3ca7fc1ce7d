/*
 * Represents profile loading as one of three states: loading, loaded profile, or error message.
 */
package com.velvomex.migarante.ui.theme

sealed class PerfilGaranteState {
    object Loading : PerfilGaranteState()
    data class Success(val perfil: PerfilGaranteCompleto) : PerfilGaranteState()
    data class Error(val mensaje: String) : PerfilGaranteState()
}
