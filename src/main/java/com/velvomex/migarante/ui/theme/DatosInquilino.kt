package com.velvomex.migarante.ui.theme

// ── Data classes ──────────────────────────────────────────────────────────────
data class DatosInquilino(
    val nombre: String = "",
    val apellido: String = "",
    val dni: String = "",
    val fechaNacimiento: String = "",
    val estadoCivil: String = "",
    val telefono: String = "",
    val provincia: String = "",
    val ciudad: String = "",
    val domicilio: String = "",
    val ingresos: String = "",
    val situacionLaboral: String = "",
    val profesion: String = "",
    val fotoPerfilUrl: String = "",
    val estadoFotoPerfil: String = "pendiente",
    val perfilAprobadoAdmin: Boolean = false
)
