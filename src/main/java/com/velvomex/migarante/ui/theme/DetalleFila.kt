/*
 * Draws one detail line with a small gray icon, a gray label and the value in semi-bold, in a
 * color the caller chooses that defaults to azulOscuro.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fila de detalle: icono, etiqueta y valor
@Composable
fun DetalleFila(icono: ImageVector, label: String, valor: String, valueColor: Color = azulOscuro) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so it has no content description.
        Icon(icono, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Gray)
        Spacer(Modifier.width(8.dp))
        // The fixed 80 dp label width keeps the values aligned across stacked rows; longer labels
        // wrap inside it.
        Text(label, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.width(80.dp))
        Text(valor, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
