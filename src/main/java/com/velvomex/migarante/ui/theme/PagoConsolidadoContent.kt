/*
 * Shows one payment panel whose content depends on the current PagoAccionState: a spinner while a
 * MercadoPago link is generated, waiting or confirmation screens after an MP link or a transfer
 * receipt, a review notice, or the full approved-receipt flow. In the approved flow, the amount
 * from the state feeds viewModel.calcularDesglose, and remote config decides which payment methods
 * are offered. The chosen method lives in the caller-owned metodoPagoState, so it survives
 * recompositions. User actions leave through callbacks: onCerrar closes the panel, onIniciarMP
 * starts an MP payment, and comprobanteLauncher picks a transfer receipt image. States not matched
 * explicitly fall back to a spinner or an empty-state screen, chosen from pagoExist.
 */
package com.velvomex.migarante.ui.theme

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ScheduleSend
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState

// ─── Vista del pago consolidado (una sola tarjeta) ────────────────────────────

@Composable
internal fun PagoConsolidadoContent(
    estadoEfectivo: PagoAccionState,
    pagoExist: PagoMesActual?,
    onCerrar: () -> Unit,
    grupo: GrupoContrato,
    viewModel: PagosViewModel,
    infoAnualMap: Map<String, InfoAnual>,
    montoNum: Long,
    onIniciarMP: (reciboUrl: String, monto: Long) -> Unit,
    reciboUrlActual: String,
    comprobanteLauncher: ManagedActivityResultLauncher<String, Uri?>,
    metodoPagoState: MutableState<String>
) {
    // Each branch uses an `is` check on estadoEfectivo, so Kotlin smart-casts it inside that
    // branch. That is what lets the MP branch read initPoint and the approved branch read
    // montoAprobado without explicit casts. Every branch fills the available space, so the caller
    // sets the panel's size.
    when (estadoEfectivo) {

        // ── Generando link de MP ──────────────────────────────────────────────
        is PagoAccionState.Procesando -> {
            // Shown while the MP link is being generated. It has no buttons, so the user cannot
            // close the panel from this state and only a change of estadoEfectivo replaces it.
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp),
                    color = azulOscuro,
                    strokeWidth = 3.dp
                )
                Spacer(Modifier.height(20.dp))
                Text("Generando link de pago...", color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("Por favor esperá un momento.", color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        }
        // ── Link de MP generado ───────────────────────────────────────────────
        is PagoAccionState.EsperandoPagoMP -> {
            // LocalContext is read here, during composition, because composition locals cannot be
            // read inside a click lambda. The captured context is later used to start the activity
            // that opens the payment link.
            val contextEsperando = LocalContext.current
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.HourglassTop, null,
                    modifier = Modifier.size(56.dp),
                    tint = Color(0xFF009EE3))  // azul MP
                Spacer(Modifier.height(16.dp))
                Text("Pago en proceso", color = azulOscuro, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Completá el pago en MercadoPago y volvé a la app.",
                    color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp
                )
                // A blank initPoint hides the reopen button completely and leaves only Cerrar, so
                // an empty link is never passed to Uri.parse.
                if (estadoEfectivo.initPoint.isNotBlank()) {
                    Spacer(Modifier.height(20.dp))
                    OutlinedButton(
                        onClick = remember(estadoEfectivo, contextEsperando) { {
                            // ACTION_VIEW with the parsed link lets the system resolve whichever
                            // installed app handles that URI.
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(estadoEfectivo.initPoint)
                            )
                            contextEsperando.startActivity(intent)
                        } },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        border = BorderStroke(1.5.dp, Color(0xFF009EE3)),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Volver a MercadoPago", color = Color(0xFF009EE3), fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Cerrar only calls onCerrar. This composable changes no payment state itself, so
                // the pending MP payment stays as it is.
                TextButton(onClick = onCerrar) {
                    Text("Cerrar", color = Color.Gray, fontSize = 13.sp)
                }
            }
        }

        // ── Comprobante de transferencia enviado ──────────────────────────────
        is PagoAccionState.TransferenciaEnviada -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.ScheduleSend, null, modifier = Modifier.size(56.dp), tint = Color(0xFFFF9800))
                Spacer(Modifier.height(16.dp))
                Text("Comprobante enviado", color = azulOscuro, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Tu comprobante fue recibido. El equipo de MiGarante lo revisará y te notificará.",
                    color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp
                )
                Spacer(Modifier.height(6.dp))
                // The wording depends on how many contracts the group holds. With 3 contracts it
                // reads "Los 3 garantes serán notificados…". With 1 contract, or an empty list,
                // size is not above 1, so the singular sentence is used.
                Text(
                    if (grupo.contratos.size > 1)
                        "Los ${grupo.contratos.size} garantes serán notificados cuando confirmemos la acreditación."
                    else
                        "El garante será notificado cuando confirmemos la acreditación.",
                    color = Color(0xFFFF9800), fontSize = 12.sp,
                    fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 17.sp
                )
                Spacer(Modifier.height(24.dp))
                // Unlike the MP waiting screen, this confirmation offers no way to act on the
                // payment again, only a close button.
                Button(
                    onClick = onCerrar,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
                ) { Text("Cerrar", fontWeight = FontWeight.Bold) }
            }
        }

        // ── Recibo enviado, en revisión por admin ─────────────────────────────
        is PagoAccionState.ReciboEnRevision -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("🔍", fontSize = 48.sp)
                Spacer(Modifier.height(16.dp))
                Text("Recibo en revisión", color = Color(0xFFE65100), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Tu recibo fue recibido y está siendo revisado por el equipo de MiGarante. " +
                            "Una vez aprobado, recibirás una notificación para continuar con el pago.",
                    color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp
                )
                Spacer(Modifier.height(20.dp))
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1)),
                    border = BorderStroke(1.dp, Color(0xFFFF9800).copy(alpha = 0.4f))
                ) {
                    Text("⏳  No necesitás hacer nada más por ahora.",
                        modifier = Modifier.padding(14.dp), color = Color(0xFF795548), fontSize = 12.sp)
                }
                Spacer(Modifier.height(24.dp))
                // "Entendido" calls the same onCerrar as the other close buttons and leaves the
                // review state untouched.
                Button(
                    onClick = onCerrar,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800))
                ) { Text("Entendido", fontWeight = FontWeight.Bold) }
            }
        }

        // ── Recibo aprobado: flujo completo de pago ───────────────────────────
        is PagoAccionState.ReciboAprobado -> {
            // The approved amount comes from the state object, not from the montoNum parameter. It
            // feeds both the amount card and the breakdown below.
            val montoConfirmado = estadoEfectivo.montoAprobado

            // Only this branch scrolls, because the header, breakdown, method list, bank details
            // and action button together can exceed the screen height. The other branches center a
            // short column instead.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // ── Cabecera modal + botón X ───────────────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Pagar comisión",
                        color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold
                    )
                    // The X in the header is the only close control in this branch. It calls
                    // onCerrar, like the close buttons of the other states.
                    IconButton(onClick = onCerrar) {
                        Text("✕", fontSize = 12.sp, color = Color.Gray)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // ── Monto aprobado ─────────────────────────────────────────────
                Card(
                    modifier  = Modifier.fillMaxWidth(),
                    shape     = RoundedCornerShape(16.dp),
                    colors    = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9)),
                    border    = BorderStroke(1.5.dp, Color(0xFF2E7D32))
                ) {
                    // PagoMontoExtraido receives montoConfirmado directly, so the figure shown is
                    // always the approved amount, whatever montoNum holds.
                    PagoMontoExtraido(
                        montoTotal = montoConfirmado,
                        label = "Monto aprobado"
                    )
                }

                Spacer(Modifier.height(16.dp))

                // ── Desglose ───────────────────────────────────────────────────
                val desglose = viewModel.calcularDesglose(grupo, montoConfirmado, infoAnualMap)

                PasoHeader("2", "Confirmá el monto a pagar")
                Spacer(Modifier.height(10.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape    = RoundedCornerShape(12.dp),
                    colors   = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC)),
                    border   = BorderStroke(1.dp, Color(0xFFDDE3EC))
                ) {
                    DesgloseContent(desglose = desglose)
                }

                Spacer(Modifier.height(16.dp))

                // ── Método de pago ─────────────────────────────────────────────
                PasoHeader("3", "Método de pago")
                Spacer(Modifier.height(8.dp))

                // Collecting the config flow as state makes this branch recompose whenever remote
                // config emits. Switching a method flag on or off therefore updates the option
                // list while the panel is open.
                val remoteConfig by RemoteConfig.config.collectAsState()
                // The list order is fixed: MercadoPago first, then transfer. For example, with
                // only pagos_transferencia_activo true, the list holds just the transfer option.
                // Each Triple is id, icon and label, and the id is the string later compared with
                // metodoPagoState.
                val opcionesPago = buildList {
                    if (remoteConfig.pagos_mp_activo)
                        add(Triple("mercadopago", Icons.Default.PhoneAndroid, "MercadoPago"))
                    if (remoteConfig.pagos_transferencia_activo)
                        add(Triple("transferencia", Icons.Default.AccountBalance, "Transferencia bancaria"))
                }

                // With both flags off, the list is empty and this notice replaces the options. The
                // info cards and action button further down are keyed on metodoPagoState alone,
                // not on this list.
                if (opcionesPago.isEmpty()) {
                    Card(
                        shape  = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = MarcoRedPale)
                    ) {
                        Text(
                            "Los datos de pago no están disponibles. Contactá al administrador.",
                            modifier = Modifier.padding(14.dp), fontSize = 12.sp, color = Color(0xFF795548)
                        )
                    }
                }

                // Each option compares its id with the shared metodoPagoState. Because the state
                // is read during composition, writing a new id on click recomposes the cards. At
                // most one card then shows as selected, and none does while the state holds a
                // value that matches no id.
                opcionesPago.forEach { (id, icono, titulo) ->
                    val seleccionado = metodoPagoState.value == id
                    // The click handler is remembered per id, so each card keeps one stable lambda
                    // that writes its own id into metodoPagoState.
                    Card(
                        modifier  = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable(onClick = remember(id) { { metodoPagoState.value = id } }),
                        shape     = RoundedCornerShape(12.dp),
                        colors    = CardDefaults.cardColors(
                            containerColor = if (seleccionado) azulOscuro.copy(alpha = 0.06f) else Color.White
                        ),
                        border    = BorderStroke(if (seleccionado) 2.dp else 1.dp, if (seleccionado) azulOscuro else grisBorde)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier          = Modifier.padding(12.dp)
                        ) {
                            Icon(icono, null, tint = if (seleccionado) azulOscuro else Color.Gray, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(10.dp))
                            Text(titulo, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                                color = if (seleccionado) azulOscuro else Color.DarkGray,
                                modifier = Modifier.weight(1f))
                            // A hand-drawn radio indicator: an 18dp ring is always drawn, and a
                            // filled 10dp dot is centered inside it only when this option is
                            // selected.
                            Box(contentAlignment = Alignment.Center) {
                                Box(Modifier.size(18.dp).border(1.5.dp, if (seleccionado) azulOscuro else Color.Gray, CircleShape))
                                if (seleccionado) Box(Modifier.size(10.dp).background(azulOscuro, CircleShape))
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // ── Info de pago (según método seleccionado) ───────────────────
                if (metodoPagoState.value == "mercadopago") {
                    // Shown only while the stored method is exactly "mercadopago". It is purely
                    // informational, since the redirect itself goes through onIniciarMP from the
                    // button below.
                    Card(
                        shape  = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F8FF)),
                        border = BorderStroke(1.dp, Color(0xFF009EE3).copy(alpha = 0.3f))
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.OpenInBrowser, null, tint = Color(0xFF009EE3), modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Se abrirá el navegador para completar el pago de forma segura.",
                                color = Color(0xFF1565C0), fontSize = 11.sp
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }

                // Shown only for the exact value "transferencia". Its title, bank fields and
                // instruction text come from remote config fields and are displayed as received,
                // with no formatting or validation here.
                if (metodoPagoState.value == "transferencia") {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape    = RoundedCornerShape(12.dp),
                        colors   = CardDefaults.cardColors(containerColor = Color(0xFFF0F4FF)),
                        border   = BorderStroke(1.dp, azulOscuro.copy(alpha = 0.15f))
                    ) {
                        // This collects the same RemoteConfig.config flow as remoteConfig above,
                        // so both read the same values. The card recomposes whenever the config
                        // emits.
                        val datosRemotos by RemoteConfig.config.collectAsState()
                        Column(Modifier.padding(14.dp)) {
                            Text(
                                datosRemotos.transferencia_titulo,
                                fontWeight = FontWeight.Bold, fontSize = 13.sp, color = azulOscuro
                            )
                            Spacer(Modifier.height(8.dp))
                            // Each bank field goes through FilaDatoBancario with a fixed label.
                            // The call order (CBU, alias, holder, bank) is the on-screen order.
                            FilaDatoBancario("CBU",      datosRemotos.transferencia_cbu)
                            FilaDatoBancario("Alias",    datosRemotos.transferencia_alias)
                            FilaDatoBancario("Titular",  datosRemotos.transferencia_titular)
                            FilaDatoBancario("Banco",    datosRemotos.transferencia_banco)
                            Spacer(Modifier.height(10.dp))
                            Text(
                                datosRemotos.transferencia_instruccion,
                                fontSize = 10.sp, color = Color.Gray, lineHeight = 15.sp
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }

                // ── Botón de acción ────────────────────────────────────────────
                when (metodoPagoState.value) {
                    "mercadopago" -> {
                        // The action button is picked by exact string match on metodoPagoState.
                        // "mercadopago" and "transferencia" each get an active button, and any
                        // other value, such as one never chosen, gets the disabled placeholder.
                        // Both active buttons stay disabled while desglose.total is 0 or less.
                        Button(
                            onClick = remember(montoNum, onIniciarMP, reciboUrlActual) { {
                                AppLogger.log("pago", "btn_mp_presionado", mapOf("monto" to montoNum))
                                onIniciarMP(reciboUrlActual, montoNum)
                            } },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape    = RoundedCornerShape(14.dp),
                            colors   = ButtonDefaults.buttonColors(containerColor = Color(0xFF009EE3)),
                            enabled  = desglose.total > 0
                        ) {
                            Icon(Icons.Default.OpenInBrowser, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Pagar con MercadoPago",
                                fontSize = 15.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                    "transferencia" -> {
                        Button(
                            onClick  = remember(comprobanteLauncher) { { comprobanteLauncher.launch("image/*") } },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape    = RoundedCornerShape(14.dp),
                            colors   = ButtonDefaults.buttonColors(containerColor = verdeGarante),
                            enabled  = desglose.total > 0
                        ) {
                            Text(
                                "📤  Adjuntar comprobante",
                                fontSize   = 15.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                    else -> {
                        // The placeholder is always disabled. The empty lambda is remembered only
                        // to give the button a stable onClick.
                        Button(
                            onClick  = remember { {} },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape    = RoundedCornerShape(14.dp),
                            colors   = ButtonDefaults.buttonColors(containerColor = grisBorde),
                            enabled  = false
                        ) { Text("Seleccioná un método de pago",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold
                        )}
                    }
                }

                Spacer(Modifier.height(16.dp))
            }
        }

        else -> {
            // Si hay un pago en curso, mostrar indicador de carga
            val estadosActivosIds = listOf(
                "recibo_aprobado", "pendiente_revision_recibo", "recibo_rechazado",
                "pendiente_mp", "pendiente_transferencia"
            )
            // Reached for any state not matched by the branches above. If pagoExist carries one of
            // the listed estado strings, a spinner replaces the empty screen. For example, estado
            // "pendiente_mp" shows the spinner, while a null pagoExist or an estado outside the
            // list shows "Sin recibo pendiente".
            when {
                pagoExist != null && pagoExist.estado in estadosActivosIds -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(40.dp), color = verdeGarante)
                    }
                }
                else -> Column(
                    modifier = Modifier.fillMaxSize().padding(28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.Receipt, null, modifier = Modifier.size(48.dp), tint = Color.Gray)
                    Spacer(Modifier.height(16.dp))
                    Text("Sin recibo pendiente", color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Subí el recibo de la inmobiliaria desde la pantalla principal para iniciar el proceso de pago.",
                        color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp
                    )
                    Spacer(Modifier.height(24.dp))
                    // "Volver al inicio" only calls onCerrar. The text above tells the user to
                    // upload the receipt from the main screen, because this panel offers no upload
                    // for that case.
                    Button(
                        onClick = onCerrar,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                    ) { Text("Volver al inicio", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
