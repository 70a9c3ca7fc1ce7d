/*
 * Holds the inputs of a search request as one immutable value whose defaults let an empty instance
 * be built before any field is filled.
 */
package com.velvomex.migarante.ui.theme

/**
 * montoEstimado is kept as text, unlike the Long amount in ContratoActivo; cantidadGarantes starts
 * at 1 and completo at false.
 */
data class DatosBusqueda(
    val tipoInmueble: String       = "",
    val zona: String               = "",
    val direccion: String          = "",
    val montoEstimado: String      = "",
    val cantidadGarantes: Int      = 1,
    val descripcion: String        = "",
    val nombrePropietario: String  = "",
    val telefonoPropietario: String = "",
    val nombreInmobiliaria: String = "",
    val telefonoInmobiliaria: String = "",
    val completo: Boolean          = false
)
