/*
 * Groups a name, overall score, per-key detail scores, review count and reviews; defaults describe
 * a new user scored 3.5.
 */
package com.velvomex.migarante.ui.theme

data class DatosScoreInquilino(
    val nombre: String      = "",
    val apellido: String    = "",
    val scoreGeneral: Double       = 3.5,
    val scoreDetalle: Map<String, Double> = emptyMap(),
    val cantidadResenas: Int = 0,
    val esUsuarioNuevo: Boolean = true,
    val resenas: List<ResenaInquilino> = emptyList()
)
