/*
 * Models one document entry as an immutable value, holding its display text and icon plus upload
 * and review fields.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only key, titulo, descripcion and icono are required; the other fields have defaults, with
 * estado defaulting to "pendiente".
 */
data class DocumentoItem(
    val key: String,
    val titulo: String,
    val descripcion: String,
    val icono: ImageVector,
    val obligatorio: Boolean = true,
    val url: String = "",
    val estado: String = "pendiente",
    val motivo: String = "",
    val esMultiFoto: Boolean = false,
    val fotos: List<String> = emptyList(),
    val estadosFotos: List<String> = emptyList(),
    val iaEstado: String = "",
    val iaConfianza: Int = 0,
    val iaMotivo: String = "",
    val iaAlertas: List<String> = emptyList()
)
