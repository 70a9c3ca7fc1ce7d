/*
 * Holds one month's payment record; every field has a default, so it can be built with no
 * arguments.
 */
package com.velvomex.migarante.ui.theme

data class PagoMes(
    val mes: String = "",
    val boletalUrl: String = "",
    val moroso: Boolean = false,
    val fechaSubida: Long = 0L
)
