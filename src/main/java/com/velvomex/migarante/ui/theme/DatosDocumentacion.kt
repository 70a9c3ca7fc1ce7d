/*
 * Holds one person's documentation state as an immutable value, with string-keyed maps for the
 * per-document values, photo lists and nested analysis results.
 */
package com.velvomex.migarante.ui.theme

/**
 * Every field has a default, so it can be built with no arguments; nothing here keeps the keys of
 * the separate maps in step.
 */
data class DatosDocumentacion(
    val rol: String = "garante",
    val tipoGarantia: String = "recibo_sueldo",
    val situacionLaboral: String = "",
    val tipoTrabajo: String = "",
    val documentos: Map<String, String> = emptyMap(),
    val estadosDoc: Map<String, String> = emptyMap(),
    val motivosDoc: Map<String, String> = emptyMap(),
    val fotosMulti: Map<String, List<String>> = emptyMap(),
    val estadosMulti: Map<String, String> = emptyMap(),
    val analisisIA: Map<String, Map<String, Any>> = emptyMap()
)
