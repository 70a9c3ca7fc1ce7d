/*
 * Holds one review: author, overall score, comment, date and per-category scores.
 */
package com.velvomex.migarante.ui.theme

data class Resena(
    val autorNombre: String = "",
    val scoreGeneral: Double = 4.8,
    val comentario: String = "",
    val fecha: String = "",
    val categorias: Map<String, Double> = mapOf()
)
