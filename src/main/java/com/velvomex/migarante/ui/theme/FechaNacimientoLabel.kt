/*
 * Shows the chosen birth date as large, bold, dark-blue text. While the shared state is blank, it
 * shows a prompt instead.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FechaNacimientoLabel(
    fechaNacimiento: MutableState<String>
) {
    // isNotBlank treats a value of only whitespace as empty, so that value still shows the prompt.
    // The text is re-read from the state on each recomposition.
    Text(
        text = if (fechaNacimiento.value.isNotBlank())
            fechaNacimiento.value
        else
            "Seleccioná tu fecha",
        modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
        color = AzulOscuro,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold
    )
}
