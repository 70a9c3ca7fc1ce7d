package com.velvomex.migarante.ui.theme

// ─── Modelos de datos ──────────────────────────────────────────────────────────
data class AnalisisRecibo(
    val estadoIA: String = "",
    val confianza: Int = 0,
    val motivo: String = "",
    val alertas: List<String> = emptyList()
)
