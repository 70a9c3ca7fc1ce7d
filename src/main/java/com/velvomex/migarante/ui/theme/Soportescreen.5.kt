package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tarjeta de pregunta frecuente: al tocarla muestra u oculta la respuesta.
@Composable
private fun FaqCard(faq: FaqItem) {
    // Starts collapsed. The state lives only as long as this card stays in composition, so an open
    // answer closes again if the card leaves the screen's composition.
    var expandido by remember { mutableStateOf(false) }

    // The whole card is the tap target, not just the arrow icon.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { expandido = !expandido },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, if (expandido) azulOscuro.copy(alpha = 0.3f) else grisBorde)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because it only mirrors the open or closed
                // state; the question text carries the meaning.
                Icon(
                    if (expandido) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    null, modifier = Modifier.size(20.dp), tint = azulOscuro
                )
                Spacer(Modifier.width(8.dp))
                // Weight 1 lets long questions wrap beside the icon instead of pushing past the
                // card edge.
                Text(
                    faq.pregunta, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, color = azulOscuro,
                    modifier = Modifier.weight(1f)
                )
            }

            // The answer is composed only while expanded, and animates in and out.
            AnimatedVisibility(visible = expandido) {
                Spacer(Modifier.height(10.dp))
                Text(
                    faq.respuesta, fontSize = 12.sp, color = grisMid, lineHeight = 18.sp
                )
            }
        }
    }
}
