/*
 * Sealed screen states: Loading, Subiendo and Subido carry nothing, while Success holds contracts
 * and Error a message.
 */
package com.velvomex.migarante.ui.theme

sealed class BoletaState {
    object Loading : BoletaState()
    object Subiendo : BoletaState()
    object Subido : BoletaState()
    data class Success(val contratos: List<ContratoConBoleta>) : BoletaState()
    data class Error(val mensaje: String) : BoletaState()
}
