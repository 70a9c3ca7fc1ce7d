/*
 * Shows an approved-receipt notice: a heading with a check mark, a gray line saying payment can
 * now continue, and a white, green-bordered card that holds ReciboDetalle for the confirmed
 * amount. As a ColumnScope extension, it can only be called inside a column's content.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── CONTENIDO: RECIBO APROBADO ───────────────────────────────────────────────

@Composable
internal fun ColumnScope.ReciboAprobadoContent(montoConfirmado: Long) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Vertical centering keeps the 22sp emoji level with the 15sp title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("✅", fontSize = 22.sp)
            Spacer(Modifier.width(8.dp))
            Text(
                "Recibo aprobado", color = Color(0xFF2E7D32),
                fontSize = 15.sp, fontWeight = FontWeight.ExtraBold
            )
        }
        // 8dp separates the heading from the explanation, and 12dp below it sets off the card.
        Spacer(Modifier.height(8.dp))
        Text(
            "El equipo de MiGarante confirmó el monto del alquiler. " +
                    "Ya podés continuar con el pago.",
            color = Color.Gray, fontSize = 12.sp, lineHeight = 17.sp
        )
        Spacer(Modifier.height(12.dp))
        // The light green border pairs with the dark green title color above.
        Card(
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFA5D6A7))
        ) {
            // The confirmed amount is passed on unchanged.
            ReciboDetalle(montoConfirmado)
        }
    }
}
