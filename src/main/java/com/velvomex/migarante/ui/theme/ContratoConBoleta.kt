package com.velvomex.migarante.ui.theme

/** Contrato + el pago del mes actual, si lo hay. */
data class ContratoConBoleta(
    val contrato: ContratoActivo,
    val pagoMesActual: PagoMes? = null
)
