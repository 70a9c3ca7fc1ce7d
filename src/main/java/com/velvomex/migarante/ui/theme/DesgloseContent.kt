/*
 * Renders a cost breakdown: one row per detail with the guarantor name and commission, an optional
 * platform-fee row, a divider, and a bold total row.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.DesgloseContent(
    desglose: DesgloseGrupo
) {
    Column(modifier = Modifier.padding(14.dp)) {
        // When the default locale groups with commas, 1500000 formats as "1,500,000" and is shown
        // as "$ 1.500.000".
        desglose.detalles.forEach { d ->
            // Miles separados con punto
            FilaCosto(d.garanteNombre, "$ ${"%,d".format(d.comisionGarante).replace(',', '.')}")
        }
        // The fee row appears only when comisionApp is positive, and the 5% in the label is fixed
        // text.
        if (desglose.comisionApp > 0L)
            FilaCosto(
                "Fee plataforma (5%)",
                "$ ${"%,d".format(desglose.comisionApp).replace(',', '.')}"
            )
        Divider(
            modifier = Modifier.padding(vertical = 8.dp)
        )
        // The total is read from desglose.total, not summed from the rows above.
        FilaCosto(
            label = "TOTAL",
            valor = "$ ${"%,d".format(desglose.total).replace(',', '.')}",
            bold = true,
            colorValor = verdeGarante
        )
    }
}
