/*
 * Draws a radio-style choice between the two commission modes and keeps the chosen key in the
 * MutableState<String> passed in by the caller. Each option row reads that state to decide its
 * highlight and radio selection, and writes its own key back when tapped, so recomposition moves
 * the selection. Content is a ColumnScope extension, so it can only be called inside a Column. It
 * also places its own padded Column inside that parent.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns the state, so it decides the initial mode and reads whichever key is chosen.
 */
internal class ModalidadComisionContent(
    private val modalidadComision: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier              = Modifier.padding(16.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start
        ) {
            Text(
                text       = "Modalidad de cobro",
                color      = azulOscuro,
                fontSize   = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(10.dp))
            // Chained infix `to` nests to the left, so "mensual" to "Mensual" to "…" becomes
            // Pair(Pair("mensual", "Mensual"), "…"). That is why the lambda unpacks (pair,
            // descripcion) first and then splits pair into the stored key and the shown label.
            listOf(
                "mensual" to "Mensual" to "Cobrás un % cada mes sobre el alquiler",
                "anual"   to "Anual (18% fijo)" to "Cobrás todo junto con 10% de descuento al inquilino"
            ).forEach { (pair, descripcion) ->
                val (valor, label) = pair
                // The whole row is clickable and writes the same key as the radio button, so
                // tapping the text also selects the option. A tinted background marks the row
                // whose key matches the state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (modalidadComision.value == valor)
                                verdeGarante.copy(alpha = 0.08f)
                            else Color.Transparent
                        )
                        .clickable { modalidadComision.value = valor }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection is the same string comparison. If the state holds neither
                    // "mensual" nor "anual", no option appears selected.
                    RadioButton(
                        selected = modalidadComision.value == valor,
                        onClick  = { modalidadComision.value = valor },
                        colors   = RadioButtonDefaults.colors(selectedColor = verdeGarante)
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(
                            text       = label,
                            color      = azulOscuro,
                            fontSize   = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text     = descripcion,
                            color    = Color.Gray,
                            fontSize = 12.sp
                        )
                    }
                }
                // "mensual" is the first entry, so this puts a gap between the two rows and none
                // after the last one.
                if (valor == "mensual") Spacer(Modifier.height(4.dp))
            }
        }
    }
}
