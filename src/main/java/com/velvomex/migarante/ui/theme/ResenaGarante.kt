/*
 * Immutable review record; every field has a default, so an empty call gives score 5.0.
 */
package com.velvomex.migarante.ui.theme

data class ResenaGarante(
    val autorNombre: String = "",
    val comentario: String = "",
    val puntuacion: Double = 5.0,
    val fecha: Long = 0L
)
