/*
 * Holds one recorded payment; every field has a default, so it can be built with no arguments and
 * then starts as a monthly payment in the pending state with zero amounts.
 */
package com.velvomex.migarante.ui.theme

data class PagoRegistrado(
    val id: String = "",
    val solicitudId: String = "",
    val grupoId: String = "",
    val garanteNombre: String = "",
    val monto: Long = 0L,
    val comisionGarante: Long = 0L,
    val comisionApp: Long = 0L,
    val total: Long = 0L,
    val modalidad: String = "mensual",
    val estado: String = "pendiente",
    val fechaPago: Long = 0L,
    val metodoPago: String = "",
    val reciboUrl: String = "",
    val nuevoMonto: Long = 0L,
    val esConsolidado: Boolean = false,
    val detallesGarantes: List<DetalleGarantePago> = emptyList()
)
