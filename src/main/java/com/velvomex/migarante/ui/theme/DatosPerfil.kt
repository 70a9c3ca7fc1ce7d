/*
 * Holds one profile's personal, address, income, guarantee, commission and bank fields as a single
 * immutable value; every property has a default, so an empty profile needs no arguments.
 */
package com.velvomex.migarante.ui.theme

/**
 * Text fields default to empty except tipoGarantia, modalidadComision and estadoFotoPerfil;
 * disponible starts true, with 0 inquilinosActivos against capacidadMaxima 1. Use copy() to change
 * fields.
 */
data class DatosPerfil(
    val nombre: String = "",
    val apellido: String = "",
    val dni: String = "",
    val cuil: String = "",
    val fechaNacimiento: String = "",
    val telefono: String = "",
    val provincia: String = "",
    val ciudad: String = "",
    val direccion: String = "",
    val ingresos: String = "",
    val situacionLaboral: String = "",
    val profesion: String = "",
    val tipoGarantia: String = "recibo_sueldo",
    val modalidadComision: String = "mensual",
    val comisionPorcentaje: String = "",
    val aceptaComision: Boolean = false,
    val disponible: Boolean = true,
    val cbu: String = "",
    val alias: String = "",
    val fotoPerfilUrl: String = "",
    val estadoFotoPerfil: String = "pendiente",
    val inquilinosActivos: Int = 0,
    val capacidadMaxima: Int = 1
)
