/*
 * Holds one tenant request for a guarantor as an immutable record: property, rent, commission,
 * appointment and contract-photo details, plus the fields that place the guarantor within a group.
 */
package com.velvomex.migarante.ui.theme

/**
 * Every property has a default, so an instance can be built with no arguments. A new value starts
 * with estado "pendiente" and modalidadComision "mensual". totalGarantes and numeroGarante both
 * default to 1, so a request with no group data reads as guarantor 1 of 1. Changes are made by
 * producing a new value with copy.
 */
data class SolicitudInquilino(
    val id: String = "",
    val garanteNombre: String = "",
    val garanteUid: String = "",
    val tipoInmueble: String = "",
    val direccionInmueble: String = "",
    val provinciaInmueble: String = "",
    val ciudadInmueble: String = "",
    val montoAlquiler: String = "",
    val estado: String = "pendiente",
    val fechaCreacion: Long = 0L,
    val modalidadComision: String = "mensual",
    val comisionPorcentaje: String = "",
    val fechaLimite: Long = 0L,
    val direccionEscribania: String = "",
    val direccionInmobiliaria: String = "",
    val horarioCita: String = "",
    val horarioEscribania: String = "",
    val horarioInmobiliaria: String = "",
    val contratoUrl: String = "",
    val contratoRechazadoMotivo: String = "",
    val contratoFotos: List<String> = emptyList(),
    val contratoFotosEstado: List<String> = emptyList(),
    val contratoFotosMotivoRechazo: List<String> = emptyList(),
    val contratoResumenIA: String = "",
    val contratoNombresOK: Boolean = false,
    // Multi-garante: este doc representa a un garante dentro de un grupo.
    val grupoId: String = "",
    val totalGarantes: Int = 1,
    val numeroGarante: Int = 1,
    val fechaLimiteReemplazo: Long = 0L,
    val grupoEsperandoReemplazo: Boolean = false,
    val resumenGarantin: ResumenGarantinDetalle? = null,
    val perfilAprobadoAdmin: Boolean = false,
    val fechaFinalizacionContrato: Long = 0L
)
