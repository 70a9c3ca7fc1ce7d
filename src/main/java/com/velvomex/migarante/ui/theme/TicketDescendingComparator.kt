package com.velvomex.migarante.ui.theme

import kotlin.comparisons.compareValues

/**
 * Newest first by creadoEn; a null or non-Ticket element fails the cast.
 */
class TicketDescendingComparator<T> : Comparator<T?> {
    override fun compare(p0: T?, p1: T?): Int {
        return compareValues((p1 as SoporteViewModel.Ticket).creadoEn, (p0 as SoporteViewModel.Ticket).creadoEn)
    }
}
