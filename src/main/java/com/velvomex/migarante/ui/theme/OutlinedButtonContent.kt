/*
 * Draws the inner content of an upload button inside a Row by reading three state holders, so it
 * recomposes whenever the upload flag, photo status or profile URL changes. The MutableState
 * parameters are only read here and never written.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * cuerpo del botón "Subir foto" / "Cambiar foto" con spinner o ícono según estado.
 */
@Composable
internal fun RowScope.OutlinedButtonContent(
    subiendoFoto: State<Boolean>,
    estadoFoto: MutableState<String>,
    fotoPerfilUrl: MutableState<String>,
) {
    // While uploading, the icon and label below are not shown, so the photo status and URL have no
    // effect.
    if (subiendoFoto.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = verdeGarante,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(6.dp))
        Text("Subiendo...")
    } else {
        // The description is null, so the Text beside it serves as the accessible label. Only the
        // exact status "rechazado" turns the icon red; any other value, including empty, keeps
        // verdeGarante.
        Icon(
            Icons.Default.Upload,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (estadoFoto.value == "rechazado") Color.Red else verdeGarante,
        )
        Spacer(Modifier.width(6.dp))
        // isBlank treats a URL of only spaces, such as " ", as no photo, so the label reads "Subir
        // foto".
        Text(
            if (fotoPerfilUrl.value.isBlank()) "Subir foto" else "Cambiar foto",
            color = if (estadoFoto.value == "rechazado") Color.Red else verdeGarante,
        )
    }
}
