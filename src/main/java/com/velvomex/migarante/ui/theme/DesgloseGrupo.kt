/*
 * Pairs payment detail rows with an app commission and a total, as Long amounts.
 */
package com.velvomex.migarante.ui.theme

data class DesgloseGrupo(
    val detalles: List<DetalleGarantePago>,
    val comisionApp: Long,
    val total: Long
)
