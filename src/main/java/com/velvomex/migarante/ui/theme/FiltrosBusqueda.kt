/*
 * Holds search criteria as text fields plus two flags; by default all text is empty,
 * soloVerificados false and soloDisponibles true.
 */
package com.velvomex.migarante.ui.theme

data class FiltrosBusqueda(
    val provincia: String = "",
    val ciudad: String = "",
    val tipoGarantia: String = "",
    val modalidadComision: String = "",
    val porcentajeMax: String = "",
    val soloVerificados: Boolean = false,
    val soloDisponibles: Boolean = true
)
