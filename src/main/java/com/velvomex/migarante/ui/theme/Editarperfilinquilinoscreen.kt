package com.velvomex.migarante.ui.theme

import java.util.Calendar
import java.util.Locale

// ─────────────────────────────────────────────────────────────────────────────
// CONSTANTES
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Lista de profesiones más comunes.
 */
val PROFESIONES_LISTA = listOf(
    "Abogado/a", "Administrador/a de empresas", "Arquitecto/a",
    "Auxiliar administrativo/a", "Camionero/a", "Carpintero/a",
    "Chef / Cocinero/a", "Comerciante", "Contador/a",
    "Desarrollador/a de software", "Diseñador/a gráfico/a",
    "Docente / Profesor/a", "Electricista", "Empleado/a de comercio",
    "Empleado/a público/a", "Enfermero/a", "Gasista",
    "Ingeniero/a", "Kinesiólogo/a", "Licenciado/a en RRHH",
    "Mecánico/a", "Médico/a", "Odontólogo/a",
    "Operario/a industrial", "Periodista", "Pintor/a",
    "Plomero/a", "Psicólogo/a", "Técnico/a en electrónica",
    "Trabajador/a social", "Veterinario/a", "Otra"
)

/**
 * Profesión asignada automáticamente cuando la situación laboral lo implica.
 */
private val SITUACION_PROFESION_AUTO: Map<String, String> = mapOf(
    "jubilado"               to "Jubilado/a",
    "jubilada"               to "Jubilado/a",
    "desocupado"             to "Desocupado/a",
    "sin_ingresos_formales"  to "Desocupado/a",
    "ama_de_casa"            to "Ama/o de casa"
)

// ─────────────────────────────────────────────────────────────────────────────
// HELPERS PUROS
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Devuelve la profesión automática para la situación dada, o null si hay que elegirla manualmente.
 */
private fun profesionAutoParaSituacion(situacion: String): String? {
    // "Sin ingresos formales" becomes "sin_ingresos_formales" to match the map keys.
    val key = situacion.lowercase(Locale.ROOT).replace(" ", "_")
    return SITUACION_PROFESION_AUTO[key] ?: SITUACION_PROFESION_AUTO[situacion.lowercase(Locale.ROOT)]
}

/**
 * Parsea "DD/MM/AAAA" → Calendar o null si el formato es inválido.
 */
private fun parsearFecha(texto: String): Calendar? {
    val partes = texto.trim().split("/")
    if (partes.size != 3) return null
    val dia  = partes[0].toIntOrNull() ?: return null
    val mes  = partes[1].toIntOrNull() ?: return null
    val anio = partes[2].toIntOrNull() ?: return null
    // Days 1..31 are accepted for every month; years before 1900 are rejected.
    if (dia < 1 || dia > 31 || mes < 1 || mes > 12 || anio < 1900) return null
    // Calendar is lenient by default, so a day past the month's end rolls into the next month:
    // 31/04/2000 yields 1 May 2000. Time-of-day fields keep the current time.
    return Calendar.getInstance().apply { set(anio, mes - 1, dia) }
}

/**
 * Valida que el usuario sea mayor de 18 años.
 */
private fun esMayorDeEdad(cal: Calendar): Boolean {
    val hoy = Calendar.getInstance()
    val edad = hoy.get(Calendar.YEAR) - cal.get(Calendar.YEAR)
    val cumplioEsteAnio = hoy.get(Calendar.DAY_OF_YEAR) >= cal.get(Calendar.DAY_OF_YEAR)
    if (hoy.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) return false
    return when {
        edad > 18 -> true
        // At exactly 18 the birthday must already have passed: born 10/06/2000, on 09/06/2018 this
        // gives false.
        edad == 18 && cumplioEsteAnio -> true
        else -> false
    }
}

/**
 * Valida que la ciudad sea un texto con al menos 2 letras (no puramente numérica).
 */
private fun ciudadEsValida(ciudad: String): Boolean {
    if (ciudad.trim().length < 2) return false
    if (ciudad.trim().all { it.isDigit() }) return false
    // Digits and symbols don't count: "A1" has one letter and fails, "La" passes.
    val letras = ciudad.trim().count { it.isLetter() }
    return letras >= 2
}
