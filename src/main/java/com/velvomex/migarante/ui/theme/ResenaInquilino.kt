/*
 * Review record with defaults; stars start at 5.0, and the date is kept as a String.
 */
package com.velvomex.migarante.ui.theme

data class ResenaInquilino(
    val autorNombre: String = "",
    val estrellas: Double = 5.0,
    val comentario: String = "",
    val fecha: String = ""
)
