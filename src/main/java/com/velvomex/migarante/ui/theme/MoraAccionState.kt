package com.velvomex.migarante.ui.theme

// Estado de las acciones sobre un inquilino en mora; Exito y Error llevan el mensaje a mostrar
sealed class MoraAccionState {
    object Idle : MoraAccionState()
    object Loading : MoraAccionState()
    data class Exito(val mensaje: String) : MoraAccionState()
    data class Error(val mensaje: String) : MoraAccionState()
}
