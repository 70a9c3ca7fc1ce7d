/*
 * Groups several ContratoActivo entries under one grupoId, sharing one property location, rent
 * amount and next due value.
 */
package com.velvomex.migarante.ui.theme

data class GrupoContrato(
    val grupoId: String,
    val contratos: List<ContratoActivo>,
    val tipoInmueble: String,
    val ciudadInmueble: String,
    val provinciaInmueble: String,
    val montoAlquiler: Long,
    val proximoVencimiento: Long
)
