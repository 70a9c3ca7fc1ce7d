/*
 * Builds the content for picking a monthly commission percentage: calling the outer lambda with a
 * shared MutableState<String> returns a composable block to run inside an AnimatedVisibilityScope.
 * Each option chip reads that state to decide its highlight and writes its own option back when
 * tapped, so the state change makes Compose redraw the selection. Under the chips, a fixed notice
 * says the chosen percentage applies only to new contracts.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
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
 * Contenido animado de la sección de porcentaje de comisión.
 * Se muestra dentro del AnimatedVisibility padre.
 */
val EditarPerfilGaranteAnimatedContent: (MutableState<String>) -> @Composable AnimatedVisibilityScope.() -> Unit =
    { comisionPorcentaje: MutableState<String> ->
    {
        Column(
            modifier              = Modifier,
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start
        ) {
            Spacer(Modifier.height(12.dp))
            Text("Porcentaje mensual", color = AzulOscuro, fontSize = 13.sp,
                fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))

            // Chips de porcentaje
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.Top) {
                // A chip is selected only when its option string exactly equals the state's value,
                // so a state such as "5.0" would leave a "5" chip, and every other chip,
                // unhighlighted.
                PORCENTAJES_COMISION.forEach { pctOption ->
                    val sel = comisionPorcentaje.value == pctOption
                    // weight(1f) splits the row's width equally among all options whatever their
                    // count; with three options, each takes a third of the width left after the 8
                    // dp gaps. Clipping comes before background so the fill is rounded, and
                    // clickable comes before padding so the padded area is tappable too.
                    Box(Modifier.weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (sel) VerdeGarante else Color.White)
                        .border(1.dp, if (sel) VerdeGarante else GrisBorde,
                            RoundedCornerShape(10.dp))
                        .clickable { comisionPorcentaje.value = pctOption }
                        .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center) {
                        // The state holds the bare value and the percent sign is added only for
                        // display, so an option "10" shows as "10%".
                        Text("$pctOption%",
                            color = if (sel) Color.White else AzulOscuro,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Aviso informativo
            Row(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFE8F5E9))
                .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.Top) {
                // A null content description marks the icon as decorative, so the text beside it
                // carries the meaning.
                Icon(Icons.Default.Info, null,
                    Modifier.size(14.dp), tint = VerdeGarante)
                Spacer(Modifier.width(6.dp))
                Text("Este porcentaje aplica solo a nuevos contratos. " +
                        "Los contratos activos mantienen el porcentaje " +
                        "acordado originalmente.",
                    color = Color(0xFF2E7D32),
                    fontSize = 11.sp, lineHeight = 15.sp)
            }
        }
    }
}
