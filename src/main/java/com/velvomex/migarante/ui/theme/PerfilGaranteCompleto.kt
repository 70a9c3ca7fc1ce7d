/*
 * Carries a guarantor's full profile: location, guarantee type, commission settings, scores,
 * capacity, availability and a list of ResenaGarante reviews.
 */
package com.velvomex.migarante.ui.theme

/**
 * Every property has a default, so Kotlin also emits a no-argument constructor; a bare instance
 * starts at score 5.0, capacity 1, no active tenants, available and unverified.
 */
data class PerfilGaranteCompleto(
    val uid: String = "",
    val nombre: String = "",
    val apellido: String = "",
    val provincia: String = "",
    val ciudad: String = "",
    val tipoGarantia: String = "recibo_sueldo",
    val modalidadComision: String = "mensual",
    val comisionPorcentaje: String = "",
    val scoreGeneral: Double = 5.0,
    val scoring: Map<String, Double> = emptyMap(),
    val nivelCapacidad: String = "basico",
    val verificado: Boolean = false,
    val disponible: Boolean = true,
    val inquilinosActivos: Int = 0,
    val capacidadMaxima: Int = 1,
    val situacionLaboral: String = "",
    val resenas: List<ResenaGarante> = emptyList()
)
