/*
 * Holds one guarantor's profile as an immutable value: identity, contact, location, income,
 * commission terms, verification flags and scoring. Every property has a default, so Kotlin also
 * generates a no-argument constructor, and changes are made with copy().
 */
package com.velvomex.migarante.model

/**
 * antiguedad defaults to the current epoch milliseconds at each construction, so two default-built
 * instances usually differ and compare unequal.
 */
data class Garante(
    val uid: String = "",
    val nombre: String = "",
    val apellido: String = "",
    val dni: String = "",
    val cuil: String = "",
    val email: String = "",
    val telefono: String = "",
    val provincia: String = "",
    val ciudad: String = "",
    val direccion: String = "",
    val ingresos: String = "",
    val situacionLaboral: String = "",
    val profesion: String = "",
    val fotoPerfilUrl: String = "",
    val tipoGarantia: String = "recibo_sueldo",
    val aceptaComision: Boolean = false,
    val modalidadComision: String = "mensual",
    val comisionPorcentaje: String = "",
    val disponible: Boolean = true,
    val verificado: Boolean = false,
    val emailVerificado: Boolean = false,
    val perfilCompleto: Boolean = false,
    val scoreGeneral: Double = 5.0,
    val scoring: Scoring = Scoring(),
    val cantidadResenas: Int = 0,
    val nivelCapacidad: String = "basico",
    val inquilinosActivos: Int = 0,
    val capacidadMaxima: Int = 1,
    val rol: String = "garante",
    val antiguedad: Long = System.currentTimeMillis()
)
