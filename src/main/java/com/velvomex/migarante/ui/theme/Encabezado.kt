package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Encabezado de las pantallas secundarias: volver, título y un subtítulo opcional
@Composable
fun EncabezadoConVolver(titulo: String, onBack: () -> Unit, subtitulo: String? = null) {
    Box(modifier = Modifier.fillMaxWidth()
        .background(Brush.verticalGradient(listOf(Color(0xFF1A3A5C), azulOscuro)))
        .padding(horizontal = 8.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.Default.ArrowBack, "Volver", tint = Color.White) }
            Column {
                Text(titulo, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (subtitulo != null) Text(subtitulo, color = Color.White.copy(0.7f), fontSize = 12.sp)
            }
        }
    }
}
