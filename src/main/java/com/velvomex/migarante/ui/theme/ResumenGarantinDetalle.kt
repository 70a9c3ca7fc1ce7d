/*
 * Immutable credit-level summary with label, color, text, alerts and timestamp.
 */
package com.velvomex.migarante.ui.theme

/**
 * Every default describes the no-data case, with level 1 and timestamp 0.
 */
data class ResumenGarantinDetalle(
    val nivelCrediticio: Int = 1,
    val labelNivel: String = "Sin datos",
    val colorNivel: String = "gris",
    val resumen: String = "",
    val estadoAntecedentes: String = "sin_datos",
    val alertas: List<String> = emptyList(),
    val generadoEn: Long = 0L
)
