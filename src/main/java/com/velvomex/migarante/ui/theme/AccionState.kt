/*
 * Tracks an action's status: idle, loading, success, or error with message.
 */
package com.velvomex.migarante.ui.theme

sealed class AccionState {
    object Idle : AccionState()
    object Loading : AccionState()
    object Success : AccionState()
    data class Error(val mensaje: String) : AccionState()
}
