/*
 * Models each stage of a payment action as a sealed hierarchy, so a when over the state can cover
 * every case without an else branch. Stages that need no data are singleton objects. The data
 * classes carry receipt URLs, detected or approved amounts, a link, or a message.
 */
package com.velvomex.migarante.ui.theme

// ═══════════════════════════════════════════════════════════════════════════
// MODELOS DE DATOS
// ═══════════════════════════════════════════════════════════════════════════

sealed class PagoAccionState {
    object Idle              : PagoAccionState()
    /**
     * Keeps the analysis result alongside the receipt URL and the detected amount.
     */
    data class ReciboSospechoso(
        val analisis: AnalisisRecibo,
        val url: String,
        val montoDetectado: Long
    ) : PagoAccionState()
    object SubiendoComprobante : PagoAccionState()

    object TransferenciaEnviada : PagoAccionState()
    object Procesando        : PagoAccionState()
    data class EsperandoPagoMP(val initPoint: String) : PagoAccionState()
    /**
     * Holds the same URL and amount as ReciboSospechoso, but with no analysis attached.
     */
    data class ReciboListo(
        val url: String,
        val montoDetectado: Long
    ) : PagoAccionState()
    object SubiendoRecibo    : PagoAccionState()
    object AnalizandoRecibo  : PagoAccionState()
    data class ReciboAprobado(
        val reciboUrl: String,
        val montoAprobado: Long
    ) : PagoAccionState()
    data class ReciboEnRevision(
        val reciboUrl: String
    ) : PagoAccionState()
    data class ReciboRechazado(
        val motivo: String
    ) : PagoAccionState()
    data class Error(val mensaje: String) : PagoAccionState()
}
