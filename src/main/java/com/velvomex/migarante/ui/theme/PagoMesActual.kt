package com.velvomex.migarante.ui.theme

/**
 * Estado de un pago mensual para el mes actual.
 */
data class PagoMesActual(
    val id: String = "",
    val estado: String = "",
    val reciboUrl: String = "",
    val motivoRechazo: String = "",
    val montoAprobado: Long = 0L
)
