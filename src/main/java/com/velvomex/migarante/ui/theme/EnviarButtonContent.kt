/*
 * Draws the label of a send button as a row-scoped composable: a small white spinner while either
 * flag is true, otherwise bold text.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.EnviarButtonContent(
    enviando: State<Boolean>,
    subiendoAdjunto: State<Boolean>
) {
    // Either a send in progress or an attachment upload shows the spinner, so the label returns
    // only when both are false.
    if (enviando.value || subiendoAdjunto.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("Enviar", fontWeight = FontWeight.Bold)
    }
}
