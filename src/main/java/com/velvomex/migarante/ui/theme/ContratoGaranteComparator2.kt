package com.velvomex.migarante.ui.theme

/** Comparador para ordenar contratos por su número de garante. */
class ContratoGaranteComparator2 : Comparator<ContratoActivo> {
    /**
     * Gives the same ascending order as ContratoGaranteComparator.
     */
    override fun compare(a: ContratoActivo, b: ContratoActivo) =
        compareValues(a.numeroGarante, b.numeroGarante)
}
