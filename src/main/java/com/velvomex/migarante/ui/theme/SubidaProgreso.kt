/*
 * Holds the state of one upload: its progress, whether it is running, any error, and AI analysis.
 */
package com.velvomex.migarante.ui.theme

data class SubidaProgreso(
    val key: String = "",
    val progreso: Float = 0f,
    val subiendo: Boolean = false,
    val error: String? = null,
    val analizandoIA: Boolean = false
)
