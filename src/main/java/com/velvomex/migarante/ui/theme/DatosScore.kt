/*
 * Bundles a name, level, overall score, keyed sub-scores and Resena list into one immutable value.
 */
package com.velvomex.migarante.ui.theme

/**
 * A blank instance shows scoreGeneral 4.8 with zero reviews.
 */
data class DatosScore(
    val nombre: String = "",
    val apellido: String = "",
    val nivelCapacidad: String = "basico",
    val scoreGeneral: Double = 4.8,
    val cantidadResenas: Int = 0,
    val scoring: Map<String, Double> = emptyMap(),
    val resenas: List<Resena> = emptyList()
)
