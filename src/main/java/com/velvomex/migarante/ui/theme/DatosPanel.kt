/*
 * Holds one immutable set of panel values, each field with a default, so an instance can be built
 * with no arguments and changed field by field through the generated copy().
 */
package com.velvomex.migarante.ui.theme

/**
 * Defaults start inquilinosActivos at 0 against capacidadMaxima 1 and scoreGeneral at 5.0. Only
 * solicitudNivelEstado and bajaNivelMotivo are nullable, and both default to null.
 * comisionPorcentaje is held as text, not as a number.
 */
data class DatosPanel(
    val nombre: String = "", val apellido: String = "",
    val provincia: String = "", val ciudad: String = "",
    val tipoGarantia: String = "recibo_sueldo",
    val modalidadComision: String = "mensual",
    val comisionPorcentaje: String = "",
    val scoreGeneral: Double = 5.0,
    val scoring: Map<String, Double> = emptyMap(),
    val nivelCapacidad: String = "basico",
    val inquilinosActivos: Int = 0, val capacidadMaxima: Int = 1,
    val disponible: Boolean = true, val verificado: Boolean = false,
    val cantidadResenas: Int = 0, val fotoPerfilUrl: String = "",
    val solicitudesPendientes: Int = 0,
    val solicitudNivelEstado: String? = null,
    val bajaNivelMotivo: String? = null
)
