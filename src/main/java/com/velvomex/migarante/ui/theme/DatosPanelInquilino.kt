/*
 * Holds a name, location, score, request counts and status flags in one immutable data class;
 * every field has a default, so it can be built with no arguments.
 */
package com.velvomex.migarante.ui.theme

/**
 * Not every default is empty or zero: scoreGeneral starts at 5.0 and cantidadGarantesNecesarios at
 * 1.
 */
data class DatosPanelInquilino(
    val nombre: String = "",
    val apellido: String = "",
    val provincia: String = "",
    val ciudad: String = "",
    val scoreGeneral: Double = 5.0,
    val verificado: Boolean = false,
    val solicitudesActivas: Int = 0,
    val solicitudesPendientes: Int = 0,
    val documentosCompletos: Boolean = false,
    val busquedaCompleta: Boolean = false,
    val cantidadGarantesNecesarios: Int = 1,
    val tienePagoPendiente: Boolean = false,
    val fotoPerfilUrl: String = "",
    val tieneContratoActivo: Boolean = false
)
