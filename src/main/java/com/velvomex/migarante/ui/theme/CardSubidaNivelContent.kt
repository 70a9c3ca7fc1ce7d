/*
 * Renders the inside of the level-upgrade request button as a RowScope extension, so its children
 * sit in the caller's Row. While cargando is true it shows only a small white spinner; otherwise
 * it shows a trend icon, a fixed gap and a label built from nivelSiguiente.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Contenido interno del botón de solicitud de subida de nivel de CardSubidaNivel.
 * Muestra un indicador de progreso mientras la solicitud está en curso.
 */
@Composable
internal fun RowScope.SolicitudNivelButtonContent(
    cargando: Boolean,
    nivelSiguiente: String
) {
    // The spinner replaces the icon and label entirely, so the button's content width changes
    // while a request is in progress.
    if (cargando) {
        CircularProgressIndicator(
            modifier    = Modifier.size(18.dp),
            color       = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // contentDescription is null, so screen readers rely on the label text that follows.
        Icon(
            imageVector        = Icons.AutoMirrored.Filled.TrendingUp,
            contentDescription = null,
            modifier           = Modifier.size(16.dp)
        )
        // Because the caller is a Row, this spacer adds only horizontal space between icon and
        // label.
        Spacer(Modifier.width(6.dp))
        // For example, nivelSiguiente "Oro" yields the label "Solicitar ascenso a Oro".
        Text(
            text       = "Solicitar ascenso a $nivelSiguiente",
            fontWeight = FontWeight.SemiBold
        )
    }
}
