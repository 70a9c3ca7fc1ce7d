package com.velvomex.migarante.ui.theme

import java.util.Calendar

/** Porcentaje de contraprestación preset que ofrece el guarante. */
val PORCENTAJES_COMISION = listOf("7", "10", "15", "23", "30")

/**
 * Tipos de garantía que el guarante puede ofrecer.
 * Usamos Pair(clave_interna, etiqueta_visible).
 */
val TIPOS_GARANTIA = listOf(
    "recibo_sueldo" to "Recibo de sueldo",
    "escritura"     to "Escritura / Título de propiedad",
    "ambas"         to "Ambas (Recibo + Escritura)"
)

// ─── Helpers de profesión ──────────────────────────────────────────────────────

/**
 * Mapa de situaciones cuya profesión se completa automáticamente.
 * La clave va en minúsculas y con guiones bajos.
 */
private val SITUACION_PROFESION_AUTO_GARANTE = mapOf(
    "jubilado"              to "Jubilado/a",
    "jubilada"              to "Jubilado/a",
    "desocupado"            to "Desocupado/a",
    "sin_ingresos_formales" to "Desocupado/a",
    "ama_de_casa"           to "Ama/o de casa"
)

/**
 * Devuelve la profesión asociada a la situación, o null si no hay una.
 * Prueba primero con los espacios convertidos en guiones bajos y luego tal cual.
 */
private fun profesionAutoGarante(situacion: String): String? =
    SITUACION_PROFESION_AUTO_GARANTE[situacion.lowercase().replace(" ", "_")]
        ?: SITUACION_PROFESION_AUTO_GARANTE[situacion.lowercase()]

// ─── Helpers de validación ────────────────────────────────────────────────────

private fun parsearFechaGarante(texto: String): Calendar? {
    val partes = texto.trim().split("/")
    if (partes.size != 3) return null
    val dia  = partes[0].toIntOrNull() ?: return null
    val mes  = partes[1].toIntOrNull() ?: return null
    val anio = partes[2].toIntOrNull() ?: return null
    if (dia !in 1..31 || mes !in 1..12 || anio < 1900) return null
    // Month is zero-based in Calendar, hence mes - 1. Lenient by default, so a day past the
    // month's end rolls over: 31/02/2023 becomes 3 March.
    return Calendar.getInstance().also { it.set(anio, mes - 1, dia) }
}

private fun esMayorDeEdadGarante(cal: Calendar): Boolean {
    val hoy            = Calendar.getInstance()
    val edad           = hoy.get(Calendar.YEAR) - cal.get(Calendar.YEAR)
    // Day numbers shift by one after 28 February in leap years, so a 1 March birthday in 1996 (day
    // 61) counts as reached only from 2 March in a common year (day 61).
    val cumplioEsteAnio = hoy.get(Calendar.DAY_OF_YEAR) >= cal.get(Calendar.DAY_OF_YEAR)
    return when {
        // Same year, or a later year (negative edad), is never of age.
        hoy.get(Calendar.YEAR) == cal.get(Calendar.YEAR) -> false
        edad > 18                                        -> true
        edad == 18 && cumplioEsteAnio                    -> true
        else                                             -> false
    }
}

/**
 * Valida que la ciudad tenga al menos dos letras
 * y no sea simplemente un número (ej: evitar "4321").
 */
private fun ciudadValidaGarante(ciudad: String): Boolean {
    // Each check trims first, so surrounding spaces never count toward length.
    if (ciudad.trim().length < 2) return false
    // Rechazar si TODO son dígitos
    if (ciudad.trim().all { it.isDigit() }) return false
    // Debe tener al menos dos letras
    return ciudad.trim().count { it.isLetter() } >= 2
}
