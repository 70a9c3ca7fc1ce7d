/*
 * A sealed set of four UI states lets a when over them be exhaustive; Success carries
 * DatosScoreInquilino and Error a message.
 */
package com.velvomex.migarante.ui.theme

sealed class ScoreInquilinoState {
    object Loading: ScoreInquilinoState()
    object Recalculando: ScoreInquilinoState()
    data class Success(val datos: DatosScoreInquilino): ScoreInquilinoState()
    data class Error(val mensaje: String): ScoreInquilinoState()
}
