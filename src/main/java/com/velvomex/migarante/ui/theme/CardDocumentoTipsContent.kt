/*
 * Lays out a tips panel for a document card: a greeting header carrying mensajePrincipal, a
 * heading, each tip in list order, then a fixed closing line. Content is an extension on
 * ColumnScope, so it can only be called from inside a Column's content, and it nests its own
 * padded Column there.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The tips are shown exactly as given, with no bullets or numbering added, so any marker must
 * already be part of each string.
 */
class CardDocumentoTipsContent(private val tips: List<String>, private val mensajePrincipal: String) {

    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🤖", fontSize = 22.sp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("¡Hola! Soy Garantín 👋", color = Color(0xFFE65100), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(mensajePrincipal, color = azulOscuro, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("Tips para una buena foto:", color = azulOscuro, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // One Text per tip, each followed by a 3 dp spacer. An empty list leaves only the
            // heading, its 6 dp spacer and the 8 dp gap before the closing line.
            tips.forEach { tip ->
                Text(tip, color = Color(0xFF5D4037), fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(3.dp))
            }
            Spacer(Modifier.height(8.dp))
            Text("Volvé a subir la foto con estos consejos y listo. ¡Yo te confirmo si quedó bien! 😊", color = Color(0xFF795548), fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}
