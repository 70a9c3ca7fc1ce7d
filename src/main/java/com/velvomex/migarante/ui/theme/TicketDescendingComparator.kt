/*
 * Orders Ticket items newest first by comparing b's creadoEn against a's, reversing natural order.
 */
package com.velvomex.migarante.ui.theme

import kotlin.comparisons.compareValues

class TicketDescendingComparator<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        return compareValues((b as SoporteViewModel.Ticket).creadoEn, (a as SoporteViewModel.Ticket).creadoEn)
    }
}
