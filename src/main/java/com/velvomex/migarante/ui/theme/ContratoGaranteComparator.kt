package com.velvomex.migarante.ui.theme

// Helper para ordenar contratos por número de garante
class ContratoGaranteComparator : Comparator<ContratoActivo> {
    override fun compare(a: ContratoActivo, b: ContratoActivo): Int {
        // Ascending by numeroGarante; compareValues would place a null value first.
        return compareValues(a.numeroGarante, b.numeroGarante)
    }
}
