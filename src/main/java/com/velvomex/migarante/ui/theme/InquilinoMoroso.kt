package com.velvomex.migarante.ui.theme

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Inquilino en mora: la solicitud, el inquilino y el mes adeudado ("yyyy-MM", el actual si no se indica)
data class InquilinoMoroso(
    val solicitudId: String,
    val inquilinoUid: String,
    val inquilinoNombre: String = "",
    val mesActual: String = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date())
)
