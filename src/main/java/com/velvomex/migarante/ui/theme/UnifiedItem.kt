/*
 * Wraps a support Reporte or Ticket in one sealed type that exposes each one's creadoEn timestamp
 * as fecha.
 */
package com.velvomex.migarante.ui.theme

sealed class UnifiedItem {
    abstract val fecha: Long
    data class ReporteItem(val reporte: SoporteViewModel.Reporte) : UnifiedItem() {
        override val fecha: Long get() = reporte.creadoEn
    }
    data class TicketItem(val ticket: SoporteViewModel.Ticket) : UnifiedItem() {
        override val fecha: Long get() = ticket.creadoEn
    }
}
