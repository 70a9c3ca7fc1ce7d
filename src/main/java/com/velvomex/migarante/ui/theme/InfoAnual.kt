package com.velvomex.migarante.ui.theme

/**
 * Yearly payment state; by default it is unpaid, with year and month zero.
 */
data class InfoAnual(
    val pagoAnualRealizadoEsteAnio: Boolean = false,
    val anioActual: Int = 0,
    val mesInicioContrato: Int = 0
)
