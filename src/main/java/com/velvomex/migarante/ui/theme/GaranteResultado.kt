/*
 * Holds one guarantor search result as an immutable value, and every property has a default, so it
 * can be built with no arguments.
 */
package com.velvomex.migarante.ui.theme

/**
 * By default the score is 5.0 with zero reviews, capacity is 1 with no active tenants, and the
 * profile is available but unverified.
 */
data class GaranteResultado(
    val uid: String                = "",
    val nombre: String             = "",
    val apellido: String           = "",
    val provincia: String          = "",
    val ciudad: String             = "",
    val tipoGarantia: String       = "recibo_sueldo",
    val modalidadComision: String  = "mensual",
    val comisionPorcentaje: String = "",
    val scoreGeneral: Double       = 5.0,
    val cantidadResenas: Int       = 0,
    val nivelCapacidad: String     = "basico",
    val verificado: Boolean        = false,
    val disponible: Boolean        = true,
    val inquilinosActivos: Int     = 0,
    val capacidadMaxima: Int       = 1
)
