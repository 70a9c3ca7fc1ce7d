package com.velvomex.migarante.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta de la app. Las pantallas usan los nombres en minúscula y en mayúscula: cada color se
// define una sola vez y el otro nombre lo reutiliza.
val verdeGarante = Color(0xFF1B5E35)
@get:JvmName("getVerdeGaranteMayuscula")
val VerdeGarante = verdeGarante
val azulOscuro = Color(0xFF0D1B2A)
@get:JvmName("getAzulOscuroMayuscula")
val AzulOscuro = azulOscuro
val grisClaro = Color(0xFFF5F7FA)
val grisBorde = Color(0xFFDDE3EA)
@get:JvmName("getGrisBordeMayuscula")
val GrisBorde = grisBorde
val grisMid = Color(0xFF8A94A6)

// Paleta Marco, que comparten las pantallas de la app
val MarcoWhite = Color(0xFFFFFFFF)
val MarcoRed = Color(0xFFC62828)
val MarcoRedPale = Color(0xFFFFEBEE)
val MarcoRedLight = Color(0xFFFFCDD2)
val MarcoInkDark = Color(0xFF1C1C1E)
val MarcoDay = Color(0xFF6B7280)
val MarcoSky = Color(0xFFE3F2FD)
val MarcoDarkBlue = Color(0xFF0D47A1)
val MarcoLine = Color(0xFFE0E0E0)
