/*
 * Draws the body of a photo-rejection notice inside a padded column. From top to bottom it shows a
 * robot greeting header, the rejection reason, one line per quality alert and a closing request to
 * upload the photo again. It only reads motivo and alertas and keeps no state of its own. As a
 * ColumnScope extension it must be called from inside a Column.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.CardDocumentoMultiFotoColumnContent(
    motivo: String,
    alertas: List<String>
) {
                // The 12 dp padding wraps the whole notice, so every block below shares the same
                // inset from its parent.
                Column(modifier = Modifier.padding(12.dp)) {

                        // ── Cabecera de Garantín ───────────────────────────────────
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The emoji sits in its own Text to the left of the two-line greeting,
                            // and the row's vertical centring lines it up against both lines.
                            Text("🤖", fontSize = 22.sp)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(
                                    "¡Hola! Soy Garantín 👋",
                                    color = Color(0xFFE65100),
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 13.sp
                                )
                                Text(
                                    "Revisé tu foto y encontré un problema:",
                                    color = AzulOscuro,
                                    fontSize = 12.sp
                                )
                            }
                        }

                        // ── Motivo principal ───────────────────────────────────────
                        if (motivo.isNotBlank()) {
                            // The reason block and its 8 dp spacer are skipped when motivo is
                            // empty or only whitespace, so a blank reason leaves no gap under the
                            // header.
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "❌ $motivo",
                                color = Color(0xFFBF360C),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 17.sp
                            )
                        }

                        // ── Alertas de calidad ─────────────────────────────────────
                        alertas.forEach { alerta ->
                            Spacer(Modifier.height(4.dp))
                            // Each alert gets its own 4 dp spacer and a warning-prefixed line in
                            // list order. An empty list adds nothing, so the closing text follows
                            // the header or reason directly.
                            Text(
                                "⚠ $alerta",
                                color = Color(0xFFE65100),
                                fontSize = 11.sp,
                                lineHeight = 15.sp
                            )
                        }

                        // This closing spacer and message always appear, whatever motivo and
                        // alertas hold.
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Por favor volvé a subir la foto correcta para continuar. ¡Yo te aviso si está todo bien! 😊",
                            color = Color(0xFF795548),
                            fontSize = 11.sp,
                            lineHeight = 16.sp
                        )
                    }
}
