/*
 * Banner record whose fields all have defaults, so it builds with no arguments.
 */
package com.velvomex.migarante.ui.theme

data class BannerItem(
    val titulo: String = "",
    val mensaje: String = "",
    val color: String = "#1565C0",
    val imagenUrl: String = "",
    val url: String = "",
    val activo: Boolean = true
)
