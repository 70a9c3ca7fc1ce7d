/*
 * Describes one earnings record; every property has a default, so Kotlin also generates a
 * no-argument constructor.
 */
package com.velvomex.migarante.ui.theme

data class Ganancia(
    val id: String = "",
    val monto: Long = 0L,
    val mes: String = "",
    val mesLabel: String = "",
    val inquilinoNombre: String = "",
    val solicitudId: String = "",
    val fechaDeposito: Long = 0L,
    val depositadoPor: String = ""
)
