/*
 * Fills a button's row with an add icon, a 6 dp gap and a label asking for a photo. Both icon and
 * label turn red only when the document's estado is exactly "rechazado" and use VerdeGarante
 * otherwise. As a RowScope extension it can only be called inside a Row, such as a button's
 * content.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Subcomposables extraídos de CardDocumentoMultiFoto.
 * Cada uno recibe sólo los parámetros que necesita.
 */

@Composable
internal fun RowScope.CardDocumentoMultiFotoButtonContent(
    documento: DocumentoItem,
    cantidadFotos: Int
) {
                // The null content description marks the icon as decorative, so the label beside
                // it carries the meaning.
                Icon(
                    Icons.Default.Add, null,
                    modifier = Modifier.size(18.dp),
                    tint = if (documento.estado == "rechazado") Color.Red else VerdeGarante
                )
                Spacer(Modifier.width(6.dp))
                // Zero photos gives "Agregar foto"; otherwise the remaining count is 10 minus
                // cantidadFotos, so 3 photos reads "Agregar otra foto (7 restantes)".
                Text(
                    text = if (cantidadFotos == 0) {
                        "Agregar foto"
                    } else {
                        "Agregar otra foto (${10 - cantidadFotos} restantes)"
                    },
                    color = if (documento.estado == "rechazado") Color.Red else VerdeGarante,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
}
