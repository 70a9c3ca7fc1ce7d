package com.velvomex.migarante.ui.theme

/** Contrato de garantía activo. */
data class ContratoActivo(
    val solicitudId: String       = "",
    val garanteUid: String        = "",
    val garanteNombre: String     = "",
    val tipoInmueble: String      = "",
    val direccionInmueble: String = "",
    val ciudadInmueble: String    = "",
    val provinciaInmueble: String = "",
    val montoAlquiler: Long       = 0L,
    val modalidadComision: String = "mensual",
    val comisionPorcentaje: Int   = 0,
    val fechaInicio: Long         = 0L,
    val proximoVencimiento: Long  = 0L,
    val estado: String            = "activa",
    val grupoId: String           = "",
    val totalGarantes: Int        = 1,
    val numeroGarante: Int        = 1
)
