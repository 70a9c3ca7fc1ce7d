/*
 * Draws the icon and label of a document card's action button inside a Row, choosing both from the
 * document's url and estado. A blank url means nothing is uploaded yet, so the button offers an
 * upload; otherwise it offers a re-upload or replacement.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank

class CardDocumentoButtonContent(private val documento: DocumentoItem) {

    @Composable
    fun RowScope.Content() {
        // Upload icon when url is blank, refresh icon otherwise; icon and text share one tint, red
        // for "rechazado" and verdeGarante for anything else.
        Icon(
            if (documento.url.isBlank()) Icons.Default.Upload else Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (documento.estado == "rechazado") Color.Red else verdeGarante
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = when {
                // This case is checked before estado, so a rejected document with a blank url
                // reads "Subir documento" but is still tinted red.
                documento.url.isBlank() -> "Subir documento"
                documento.estado == "rechazado" -> "Volver a subir"
                else -> "Reemplazar"
            },
            color = if (documento.estado == "rechazado") Color.Red else verdeGarante,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
