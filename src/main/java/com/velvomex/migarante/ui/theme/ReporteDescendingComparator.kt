/*
 * Orders Reporte items newest first by comparing b's creadoEn against a's, reversing natural
 * order.
 */
package com.velvomex.migarante.ui.theme

import kotlin.comparisons.compareValues

class ReporteDescendingComparator<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        return compareValues((b as SoporteViewModel.Reporte).creadoEn, (a as SoporteViewModel.Reporte).creadoEn)
    }
}
