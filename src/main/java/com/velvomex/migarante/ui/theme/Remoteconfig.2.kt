package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compares dotted versions numerically, part by part, and returns true only when versionActual is
 * strictly lower. So "1.10" vs "1.9" is false, because 10 > 9, unlike a string comparison.
 */
fun esVersionMenor(versionActual: String, versionMinima: String): Boolean {
    return try {
        // Parts that are not plain integers count as 0. "2-beta" becomes 0, and an empty string
        // becomes [0].
        val actual  = versionActual.split(".").map { it.toIntOrNull() ?: 0 }
        val minima  = versionMinima.split(".").map { it.toIntOrNull() ?: 0 }
        val maxLen  = maxOf(actual.size, minima.size)
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare as equal.
        val a = actual + List(maxLen - actual.size) { 0 }
        val m = minima  + List(maxLen - minima.size)  { 0 }
        for (i in 0 until maxLen) {
            if (a[i] < m[i]) return true
            if (a[i] > m[i]) return false
        }
        // Equal versions are not lower.
        false
    } catch (e: Exception) { false }
}

@Composable
fun PantallaMantenimiento(mensaje: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0D1B2A)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("🛠️", fontSize = 64.sp)
            Spacer(Modifier.height(24.dp))
            Text(
                "App en mantenimiento",
                color     = Color.White,
                fontSize  = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            Text(
                mensaje.ifBlank { "Estamos haciendo mejoras. Volvé en unos minutos." },
                color     = Color.White.copy(alpha = 0.75f),
                fontSize  = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
            Spacer(Modifier.height(32.dp))
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF2ECC71).copy(alpha = 0.15f)
            ) {
                // This text is fixed and does not depend on mensaje.
                Text(
                    "⏱️  Según lo estimado en la tienda, estaremos de vuelta en el transcurso de la mañana de hoy.",

                    modifier = Modifier.padding(16.dp),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
fun BannerAviso(texto: String, color: Color = Color(0xFFFFF8E1)) {
    // A blank texto renders nothing, so callers can pass an empty value to hide the banner.
    if (texto.isBlank()) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape    = RoundedCornerShape(10.dp),
        color    = color
    ) {
        Row(
            modifier          = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("📢", fontSize = 18.sp)
            Spacer(Modifier.width(10.dp))
            Text(texto, color = Color(0xFF5D4037), fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}

@Composable
fun DialogActualizacionObligatoria(mensaje: String, onActualizar: () -> Unit) {
    // Back presses and outside taps are ignored, so the dialog stays open. Its only action is the
    // button that calls onActualizar.
    AlertDialog(
        onDismissRequest = {},   // no se puede cerrar sin actualizar
        icon  = { Text("🆕", fontSize = 36.sp) },
        title = {
            Text(
                "Actualización requerida",
                fontWeight = FontWeight.Black,
                fontSize   = 18.sp,
                color      = Color(0xFF1B5E35)
            )
        },
        text = {
            Text(
                mensaje.ifBlank { "Hay una nueva versión disponible con mejoras importantes." },
                color       = Color.Gray,
                fontSize    = 14.sp,
                lineHeight  = 21.sp
            )
        },
        confirmButton = {
            Button(
                onClick = onActualizar,
                colors  = ButtonDefaults.buttonColors(containerColor = Color(0xFFE65100))
            ) {
                Text(
                    "Próximamente",
                    fontWeight = FontWeight.Bold,
                    color=Color(0xFF1B5E35)
                )
            }
        }
    )
}
