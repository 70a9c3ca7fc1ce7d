/*
 * Progress of a sending step: idle, sending, sent, or failed with a message.
 */
package com.velvomex.migarante.ui.theme

sealed class ConfirmacionState {
    object Idle: ConfirmacionState()
    object Enviando: ConfirmacionState()
    object Enviado: ConfirmacionState()
    data class Error(val mensaje: String): ConfirmacionState()
}
