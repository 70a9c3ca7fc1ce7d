/*
 * Renders a two-card picker for the user's financial situation. The selector holds no state of its
 * own: the caller passes the current choice in valor, taps send "sin_deuda" or "deudor" through
 * onCambio, and the caller must feed the new value back to see it highlighted. Each card compares
 * valor with its own key to choose its fill, border, icon tint and title color. Any other value,
 * including an empty string, leaves both cards plain and hides the warning.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke

@Composable
fun SituacionFinancieraSelector(valor: String, onCambio: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text("Situación financiera *", color = azulOscuro, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("Esta información es visible para los garantes antes de aceptar tu solicitud.", color = Color.Gray, fontSize = 11.sp, lineHeight = 16.sp)
        Spacer(Modifier.height(10.dp))
        // Both boxes use weight(1f), so each card gets half of the width left after the 10.dp gap.
        // Top alignment keeps the card tops level even if one description wraps to more lines.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // clip comes before background so the tint stays inside the rounded corners. clickable
            // comes before padding so the 12.dp inset is also tappable. When selected, the fill is
            // verdeGarante at 12% alpha.
            Box(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                .background(if (valor == "sin_deuda") verdeGarante.copy(alpha = 0.12f) else Color.White)
                .border(1.5.dp, if (valor == "sin_deuda") verdeGarante else grisBorde, RoundedCornerShape(12.dp))
                .clickable { onCambio("sin_deuda") }.padding(12.dp), contentAlignment = Alignment.TopStart) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The content description is null, so assistive tools read the meaning from
                    // the texts below the icon.
                    Icon(Icons.Default.CheckCircle, null, Modifier.size(28.dp),
                        tint = if (valor == "sin_deuda") verdeGarante else Color.LightGray)
                    Spacer(Modifier.height(6.dp))
                    Text("Sin deudas", color = if (valor == "sin_deuda") verdeGarante else azulOscuro, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("No soy deudor actualmente", color = Color.Gray, fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
                }
            }
            // Mirrors the first card but is keyed on "deudor" and uses red, with a fill at 8%
            // alpha. Tapping a card that is already selected calls onCambio again with the same
            // key, so a choice can be switched but never cleared from here.
            Box(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                .background(if (valor == "deudor") Color.Red.copy(alpha = 0.08f) else Color.White)
                .border(1.5.dp, if (valor == "deudor") Color.Red else grisBorde, RoundedCornerShape(12.dp))
                .clickable { onCambio("deudor") }.padding(12.dp), contentAlignment = Alignment.TopStart) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Warning, null, Modifier.size(28.dp),
                        tint = if (valor == "deudor") Color.Red else Color.LightGray)
                    Spacer(Modifier.height(6.dp))
                    Text("Tengo deudas", color = if (valor == "deudor") Color.Red else azulOscuro, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("Soy deudor actualmente", color = Color.Gray, fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
                }
            }
        }
        // The notice exists only while "deudor" is selected. It appears and disappears with the
        // choice, moving anything below it by the card height plus the 8.dp spacer.
        if (valor == "deudor") {
            Spacer(Modifier.height(8.dp))
            Card(shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
                border = BorderStroke(1.dp, Color(0xFFFF9800).copy(alpha = 0.4f))) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Default.Warning, null, tint = Color(0xFFFF9800), modifier = Modifier.size(16.dp).padding(top = 1.dp))
                    Spacer(Modifier.width(6.dp))
                    // The notice only displays the three-guarantor requirement. Nothing in this
                    // composable checks or enforces it.
                    Text("Si tienes deudas activas, debes tener al menos 3 garantes aprobados.", color = Color(0xFF7B4800), fontSize = 11.sp, lineHeight = 16.sp)
                }
            }
        }
    }
}
