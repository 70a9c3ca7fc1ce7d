/*
 * Fills a row, such as a button's content, with either an upload spinner or an upload icon and
 * label. It reads three shared states on each recomposition. The upload flag picks the branch,
 * while the photo status and URL only shape the idle look.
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

@Composable
internal fun RowScope.UploadButtonContent(
    subiendoFoto: State<Boolean>,
    estadoFoto: MutableState<String>,
    fotoPerfilUrl: MutableState<String>
) {
    // 🔥 SIEMPRE prioridad a subida
    if (subiendoFoto.value) {

        // While an upload runs, the spinner and fixed text replace the icon and label, whatever
        // the status or URL.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = VerdeGarante,
            strokeWidth = 2.dp
        )

        // The same 6 dp gap appears in both branches, so the row's spacing does not shift between
        // states.
        Spacer(Modifier.width(6.dp))

        Text("Subiendo...")

    } else {

        // Only the exact lowercase status "rechazado" turns both the icon and the label red. Any
        // other status, including blank, stays green.
        Icon(
            imageVector = Icons.Default.Upload,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (estadoFoto.value == "rechazado")
                Color.Red
            else
                VerdeGarante
        )

        Spacer(Modifier.width(6.dp))

        // A blank URL means no photo yet, so the label offers an upload. Otherwise it offers to
        // replace the photo.
        Text(
            text = if (fotoPerfilUrl.value.isBlank()) "Subir foto" else "Cambiar foto",
            color = if (estadoFoto.value == "rechazado")
                Color.Red
            else
                VerdeGarante
        )
    }
}
