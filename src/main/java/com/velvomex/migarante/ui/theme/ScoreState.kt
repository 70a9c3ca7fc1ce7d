/*
 * Loading, success and error states for a score screen.
 */
package com.velvomex.migarante.ui.theme

//  ESTADOS
sealed class ScoreState {
    object Loading : ScoreState()
    data class Success(val datos: DatosScore) : ScoreState()
    data class Error(val mensaje: String) : ScoreState()
}
