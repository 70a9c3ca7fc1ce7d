/*
 * Draws the inside of a button row: a small white spinner while loading, otherwise an icon
 * followed by bold label text. The three values are fixed when the object is built. Because invoke
 * is an extension on RowScope, the object can be called like a function inside any Row-based
 * content lambda.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AccionMoraCardButtonContent(
    private val cargando: Boolean,
    private val icono: ImageVector,
    private val botonTexto: String
) {
    @Composable
    operator fun RowScope.invoke() {
        // While loading, the spinner replaces both the icon and the label, so no text shows during
        // that time.
        if (cargando) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            // The content description is null, so screen readers rely on the label text that
            // follows.
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = botonTexto,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
