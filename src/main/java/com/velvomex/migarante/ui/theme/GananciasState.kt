/*
 * Holds the three states the earnings view model emits: loading, a loaded summary, or an error
 * message.
 */
package com.velvomex.migarante.ui.theme

// ── Estado ────────────────────────────────────────────────────

sealed class GananciasState {
    object Loading : GananciasState()
    data class Success(val resumen: ResumenGanancias) : GananciasState()
    data class Error(val mensaje: String) : GananciasState()
}
