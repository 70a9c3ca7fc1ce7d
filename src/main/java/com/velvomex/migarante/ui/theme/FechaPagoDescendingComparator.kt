package com.velvomex.migarante.ui.theme

// Helper para ordenar pagos registrados por fecha descendente (más reciente primero)
class FechaPagoDescendingComparator : Comparator<PagoRegistrado> {
    override fun compare(a: PagoRegistrado, b: PagoRegistrado): Int {
        // Passing b before a reverses the natural order, so the newest fechaPago comes first.
        return compareValues(b.fechaPago, a.fechaPago)
    }
}
