package com.velvomex.migarante.ui.theme

/**
 * Describes an app update; unless told otherwise, it counts as mandatory.
 */
data class InfoActualizacion(
    val versionActual: String = "",
    val urlApk: String = "",
    val novedades: String = "",
    val obligatoria: Boolean = true
)
