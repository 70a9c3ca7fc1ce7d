package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Selectable tab button drawn as a card with an icon and a label.
@Composable
private fun TabBtn(
    label    : String,
    icono    : ImageVector,
    sel      : Boolean,
    modifier : Modifier = Modifier,
    onClick  : () -> Unit
) {
    // Click handling is chained after the caller's modifier, so it covers whatever size the caller
    // gives. The selected border matches the fill, so only unselected tabs show an outline.
    Card(modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (sel) azulOscuro else Color(0xFFF0F0F0)),
        border = BorderStroke(1.dp, if (sel) azulOscuro else grisBorde)) {
        // Filling the card's width lets the icon and label center within whatever width the caller
        // assigns.
        Column(modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .fillMaxWidth(),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.CenterHorizontally) {
            // A null description marks the icon as decorative, leaving the label below to name the
            // tab.
            Icon(icono, null, modifier = Modifier.size(16.dp),
                tint = if (sel) Color.White else Color.Gray)
            Spacer(Modifier.height(3.dp))
            Text(label,
                color      = if (sel) Color.White else Color.Gray,
                fontSize   = 10.sp,
                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
        }
    }
}
