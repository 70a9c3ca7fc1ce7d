/*
 * Immutable summary of totals, payment count, score, tenant counts and a list of Ganancia items;
 * capacidadMaxima defaults to 1 rather than 0.
 */
package com.velvomex.migarante.ui.theme

data class ResumenGanancias(
    val totalAcumulado: Long = 0,
    val totalEsteMes: Long = 0,
    val cantidadPagos: Int = 0,
    val scoreGeneral: Double = 5.0,
    val inquilinosActivos: Int = 0,
    val capacidadMaxima: Int = 1,
    val mesActual: String = "",
    val ganancias: List<Ganancia> = emptyList()
)
