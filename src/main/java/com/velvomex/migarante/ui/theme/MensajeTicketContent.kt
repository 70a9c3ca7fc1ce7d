/*
 * Renders one support-ticket message as a padded column with optional body text, an optional
 * tappable attachment chip and an author line. The esAdmin flag sets both the chip colour and the
 * side the author label aligns to. Tapping the chip opens the attachment address through an
 * ACTION_VIEW intent started on the passed Context.
 */
package com.velvomex.migarante.ui.theme

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.MensajeTicketContent(
    mensaje: SoporteViewModel.MensajeTicket,
    esAdmin: Boolean,
    context: Context
) {
    Column(modifier = Modifier.padding(10.dp)) {

        // Si tiene texto real (no solo "📎 Adjunto") lo muestra
        if (mensaje.texto.isNotBlank() && mensaje.texto != "📎 Adjunto") {
            // Text equal to the placeholder is skipped, so an attachment-only message shows just
            // the chip, and blank text shows nothing.
            Text(
                text = mensaje.texto,
                color = Color(0xFF333333),
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }

        // Botón adjunto si tiene URL
        if (mensaje.adjuntoUrl.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            // The chip background is light blue for admin messages and light grey otherwise,
            // matching the side the author label takes below.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (esAdmin) Color(0xFFBBDEFB) else Color(0xFFE0E0E0))
                    .clickable {
                        // Each tap launches an ACTION_VIEW intent for the stored URL, letting the
                        // system choose an app able to open it.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(mensaje.adjuntoUrl))
                        )
                    }
                    .padding(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.AttachFile, null,
                    modifier = Modifier.size(12.dp), tint = azulOscuro)
                Spacer(Modifier.width(4.dp))
                // A blank attachment name falls back to a generic label, and maxLines = 1 keeps
                // long file names to a single line.
                Text(
                    text = mensaje.adjuntoNombre.ifBlank { "Ver adjunto" },
                    color = azulOscuro, fontSize = 11.sp,
                    maxLines = 1
                )
            }
        }

        // Autor del mensaje
        Text(
            text = if (esAdmin) "🛡 Soporte" else "👤 Vos",
            modifier = Modifier.align(
                if (esAdmin) Alignment.End else Alignment.Start
            ),
            color = Color.Gray,
            fontSize = 10.sp
        )
    }
}
