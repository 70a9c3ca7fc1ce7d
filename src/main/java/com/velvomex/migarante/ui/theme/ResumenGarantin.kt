/*
 * Immutable summary of a numeric level with its label, color name, text, alerts and a Long
 * generation time; defaults give level 1, "Sin datos" and "gris".
 */
package com.velvomex.migarante.ui.theme

data class ResumenGarantin(
    val nivelCrediticio: Int = 1,
    val labelNivel: String = "Sin datos",
    val colorNivel: String = "gris",
    val resumen: String = "",
    val estadoAntecedentes: String = "sin_datos",
    val alertas: List<String> = emptyList(),
    val generadoEn: Long = 0L
)
