/*
 * Renders a location block: a tinted pin icon with a gray caption, then the request's tenant city
 * and province in bold, with fallback text when both are blank.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.listOfNotNull

// Card content of the request detail dialog showing the tenant's location.
@Composable
fun ColumnScope.DetalleSolicitudColumnContent(solicitud: Solicitud) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With a null contentDescription, screen readers skip the icon and rely on the caption
            // beside it.
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = verdeGarante
            )
            Spacer(Modifier.width(4.dp))
            Text("Ubicación", color = Color.Gray, fontSize = 10.sp)
        }
        Spacer(Modifier.height(3.dp))
        // Blank parts are dropped before joining, so no stray comma appears: "Rosario" with a
        // blank province gives "Rosario", both set gives "Rosario, Santa Fe", and both blank gives
        // an empty string, which ifBlank turns into "No indicada".
        val ubicacion = listOfNotNull(
            solicitud.inquilinoCiudad.takeIf { it.isNotBlank() },
            solicitud.inquilinoProvincia.takeIf { it.isNotBlank() }
        ).joinToString(", ").ifBlank { "No indicada" }
        // Text beyond two lines is cut off, and the 14.sp line height keeps a wrapped pair
        // compact.
        Text(
            text = ubicacion,
            color = azulOscuro,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 14.sp,
            maxLines = 2
        )
    }
}
