/*
 * Sealed set of authentication states, so an exhaustive when must handle each; three variants
 * carry data (role, message, profile fields).
 */
package com.velvomex.migarante.ui.theme

sealed class AuthState {

    object Authenticated : AuthState()


    data class AuthenticatedWithRole(val rol: String) : AuthState()


    object UnverifiedEmail : AuthState()


    object Loading : AuthState()


    data class Error(val mensaje: String) : AuthState()


    object Idle : AuthState()


    object EmailVerificationSent : AuthState()
    /**
     * All five fields are non-null strings that a caller must supply.
     */
    data class NuevoUsuarioGoogle(
        val uid:      String,
        val nombre:   String,
        val apellido: String,
        val email:    String,
        val fotoUrl:  String
    ) : AuthState()
}
