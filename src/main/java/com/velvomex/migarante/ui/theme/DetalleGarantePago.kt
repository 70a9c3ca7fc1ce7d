package com.velvomex.migarante.ui.theme

// ─── Modelos del desglose ───────────────────────────────────────────

data class DetalleGarantePago(
    val solicitudId: String     = "",
    val garanteUid: String      = "",
    val garanteNombre: String   = "",
    val modalidad: String       = "",
    val porcentaje: Int         = 0,
    val comisionGarante: Long   = 0L,
    val subtotal: Long          = 0L
)
