/*
 * Shows a tenant's monthly guarantor commissions per contract group and runs the payment flow:
 * upload the agency's rent receipt, wait for its analysis, then pay the consolidated amount
 * through MercadoPago or with a transfer proof. PagosScreen collects two flows from
 * PagosViewModel. state holds the groups, current-month payments, yearly info and history, while
 * accion tracks the upload or payment step in progress. Only one group gets live payment listening
 * at a time, and a full-screen dialog tied to grupoModalId shows either a progress view or
 * PagoConsolidadoContent. GrupoPagoCard picks each card's action from the stored payment's estado
 * string, and the small row composables and number helpers below are internal or public so other
 * code in the module can use them.
 */
package com.velvomex.migarante.ui.theme

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel

// ─── PANTALLA: PAGOS DEL INQUILINO ────────────────────────────────────────────

@Composable
fun PagosScreen(
    onBack: () -> Unit,
    viewModel: PagosViewModel = viewModel()
) {
    // state drives the list, while accion drives the dialog content, the busy spinner and the
    // error card.
    val state by viewModel.state.collectAsState()
    val accion by viewModel.accion.collectAsState()
    val context = LocalContext.current
    // El último estado cargado: la ventana modal sigue abierta mientras cargar() recarga
    val ultimoExito = remember { mutableStateOf<PagosState.Success?>(null) }
    (state as? PagosState.Success)?.let { ultimoExito.value = it }
    // The copy is written during composition, so a Loading or Error emission after a successful
    // load leaves datos on the last groups. It uses remember, not rememberSaveable, so after the
    // activity is recreated it is null until the next Success.
    val datos = ultimoExito.value

    // Grupo cuyo pago se muestra en la ventana modal (null: cerrada) y grupo que se escucha en vivo
    var grupoModalId by rememberSaveable { mutableStateOf<String?>(null) }
    // Both card buttons set grupoEscuchadoId before doing anything else, so the receipt picker
    // callback and the busy spinner know which group the action belongs to. rememberSaveable keeps
    // both ids across recreation.
    var grupoEscuchadoId by rememberSaveable { mutableStateOf<String?>(null) }
    // The payment method chosen inside the dialog; it is passed down to PagoConsolidadoContent and
    // set back to empty by cerrarModal.
    val metodoPagoState = rememberSaveable { mutableStateOf("") }

    // Null when the dialog id is null or no longer matches a loaded group, and that also keeps the
    // dialog closed.
    val grupoModal = datos?.grupos?.find { it.grupoId == grupoModalId }
    // The group's current-month payment, looked up by grupoId; null when the group has no payment
    // yet this month.
    val pagoExist = grupoModal?.let { datos.pagosMesActual[it.grupoId] }
    // Sin acción en curso, un recibo ya aprobado lleva directo al flujo de pago
    val estadoEfectivo = if (accion is PagoAccionState.Idle && pagoExist?.estado == "recibo_aprobado")
        // Example: the dialog is reopened after a restart, so accion is Idle, but the stored
        // estado is recibo_aprobado. ReciboAprobado is rebuilt from the saved receipt URL and
        // approved amount, and the person does not have to upload again.
        PagoAccionState.ReciboAprobado(pagoExist.reciboUrl, pagoExist.montoAprobado)
    else accion
    // Non-null only while the effective state is ReciboAprobado; it supplies the receipt URL and
    // amount for the proof upload and for the MercadoPago call.
    val aprobado = estadoEfectivo as? PagoAccionState.ReciboAprobado

    // GetContent returns null when the picker is cancelled, and then nothing happens. The group
    // comes from grupoEscuchadoId, which onSubirRecibo sets just before launching, and not from
    // the open dialog.
    val reciboLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val grupo = datos?.grupos?.find { it.grupoId == grupoEscuchadoId }
        if (uri != null && grupo != null) {
            // Opening the dialog here lets it show this group's upload and analysis progress.
            grupoModalId = grupo.grupoId
            // The group's first contract supplies the request id and guarantor name sent with the
            // receipt.
            val principal = grupo.contratos.first()
            viewModel.subirRecibo(uri, grupo.montoAlquiler, grupo.grupoId, principal.solicitudId, principal.garanteNombre)
        }
    }
    // Acts only while a dialog is open for a group and a receipt is approved. The receipt URL and
    // amount come from that approval, not from the picked file.
    val comprobanteLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && grupoModal != null && aprobado != null)
            viewModel.subirComprobanteConsolidado(uri, grupoModal, aprobado.reciboUrl, aprobado.montoAprobado, datos.infoAnual)
    }

    // Un solo grupo se escucha a la vez: el último que la persona tocó, o el primero
    val escuchar = grupoEscuchadoId ?: datos?.grupos?.firstOrNull()?.grupoId
    // LaunchedEffect restarts when its key changes, so tapping a button on another card switches
    // which group is listened to. With a null key the effect does nothing.
    LaunchedEffect(escuchar) { escuchar?.let { viewModel.escucharPagoMes(it) } }
    // Keyed on Unit, so listening stops only when the screen leaves composition, not when the
    // listened group changes.
    DisposableEffect(Unit) { onDispose { viewModel.detenerEscucha() } }
    LaunchedEffect(accion) {
        // Closing the dialog on a failed upload or a rejected receipt returns the person to the
        // list. There the error card shows, or the rejection notice once the stored payment reads
        // recibo_rechazado.
        if (accion is PagoAccionState.Error || accion is PagoAccionState.ReciboRechazado) grupoModalId = null
    }

    // The steps run in order: clear the dialog id, clear the chosen method, return accion to its
    // idle state, then refresh with cargar(). While cargar() runs, ultimoExito keeps the previous
    // groups available. It is also the dialog's onDismissRequest, so a system dismiss and the
    // close button run the same steps.
    val cerrarModal = {
        grupoModalId = null
        metodoPagoState.value = ""
        viewModel.resetAccion()
        viewModel.cargar()
    }

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        EncabezadoConVolver("Mis pagos", onBack, "Comisiones de tus garantes")

        // Uses the raw state, so a reload briefly replaces the list with a spinner while the
        // dialog below keeps its data.
        when (val s = state) {
            is PagosState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            is PagosState.Error -> Column(
                Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(s.mensaje, color = Color.Gray, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // Retrying reloads through the same cargar() used when the dialog closes.
                Button(onClick = { viewModel.cargar() }, colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)) {
                    Text("Reintentar")
                }
            }
            is PagosState.Success -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
            ) {
                (accion as? PagoAccionState.Error)?.let { error ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                        colors = CardDefaults.cardColors(containerColor = MarcoRedPale)
                    ) {
                        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The message takes the remaining width so Cerrar stays at the end.
                            // Cerrar only resets accion and does not reload.
                            Text(error.mensaje, color = MarcoRed, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            TextButton(onClick = { viewModel.resetAccion() }) { Text("Cerrar") }
                        }
                    }
                }
                // An empty group list still shows the history section below.
                if (s.grupos.isEmpty()) {
                    Text("No tenés contratos de garantía activos.", color = Color.Gray, fontSize = 13.sp)
                }
                // Each card gets the whole Success state because it reads its own payment and
                // yearly info by id. ocupado is true only for the group that started the upload,
                // and only during SubiendoRecibo or AnalizandoRecibo. onPagar resets accion before
                // opening the dialog so that estadoEfectivo is rebuilt from the stored approved
                // receipt.
                s.grupos.forEach { grupo ->
                    GrupoPagoCard(
                        grupo = grupo,
                        datos = s,
                        viewModel = viewModel,
                        ocupado = grupo.grupoId == grupoEscuchadoId && (accion is PagoAccionState.SubiendoRecibo ||
                                accion is PagoAccionState.AnalizandoRecibo),
                        onSubirRecibo = {
                            grupoEscuchadoId = grupo.grupoId
                            reciboLauncher.launch("image/*")
                        },
                        onPagar = {
                            grupoEscuchadoId = grupo.grupoId
                            viewModel.resetAccion()
                            grupoModalId = grupo.grupoId
                        }
                    )
                    Spacer(Modifier.height(16.dp))
                }

                SeccionPagoTitulo("Historial de pagos")
                if (s.historial.isEmpty()) {
                    Text("Todavía no registrás pagos.", color = Color.Gray, fontSize = 13.sp)
                }
                // Rows appear in the order the history list already has.
                s.historial.forEach { pago -> FilaHistorial(pago) }
            }
        }
    }

    // The dialog sits outside the when over state, so it survives a Loading emission.
    // usePlatformDefaultWidth = false together with a fillMaxSize Surface makes it cover the whole
    // screen.
    if (grupoModal != null) {
        Dialog(onDismissRequest = cerrarModal, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
                // SubiendoRecibo, AnalizandoRecibo and SubiendoComprobante show a spinner with a
                // label, and any other state goes to PagoConsolidadoContent. montoNum prefers the
                // approved amount over the rent. reciboUrlActual falls back from the approved URL
                // to the stored one, then to an empty string. onIniciarMP opens the URL handed
                // back by the view model with ACTION_VIEW.
                when (estadoEfectivo) {
                    is PagoAccionState.SubiendoRecibo, is PagoAccionState.AnalizandoRecibo,
                    is PagoAccionState.SubiendoComprobante -> Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = verdeGarante)
                        Spacer(Modifier.height(16.dp))
                        // The inner else covers only SubiendoComprobante, because the outer branch
                        // admits just these three states.
                        Text(
                            when (estadoEfectivo) {
                                is PagoAccionState.SubiendoRecibo -> "Subiendo recibo..."
                                is PagoAccionState.AnalizandoRecibo -> "Analizando recibo..."
                                else -> "Subiendo comprobante..."
                            },
                            color = azulOscuro, fontWeight = FontWeight.Bold
                        )
                    }
                    else -> PagoConsolidadoContent(
                        estadoEfectivo = estadoEfectivo,
                        pagoExist = pagoExist,
                        onCerrar = cerrarModal,
                        grupo = grupoModal,
                        viewModel = viewModel,
                        infoAnualMap = datos.infoAnual,
                        montoNum = aprobado?.montoAprobado ?: grupoModal.montoAlquiler,
                        onIniciarMP = { reciboUrl, monto ->
                            viewModel.iniciarPagoConsolidadoMP(grupoModal, reciboUrl, monto, datos.infoAnual) { url ->
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        },
                        reciboUrlActual = aprobado?.reciboUrl ?: pagoExist?.reciboUrl ?: "",
                        comprobanteLauncher = comprobanteLauncher,
                        metodoPagoState = metodoPagoState
                    )
                }
            }
        }
    }
}

// ─── Tarjeta de un grupo de contratos ─────────────────────────────────────────

@Composable
private fun GrupoPagoCard(
    grupo: GrupoContrato,
    datos: PagosState.Success,
    viewModel: PagosViewModel,
    ocupado: Boolean,
    onSubirRecibo: () -> Unit,
    onPagar: () -> Unit
) {
    // Null when the group has no payment for the current month; the when below then falls through
    // to the upload prompt.
    val pago = datos.pagosMesActual[grupo.grupoId]
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, grisBorde)
    ) {
        Column(Modifier.padding(16.dp)) {
            // A blank property type is shown as "Inmueble".
            Text(grupo.tipoInmueble.ifBlank { "Inmueble" }, color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Blank city or province values are dropped before joining, so a city with an empty
            // province shows without a trailing comma.
            Text(listOf(grupo.ciudadInmueble, grupo.provinciaInmueble).filter { it.isNotBlank() }.joinToString(", "),
                color = Color.Gray, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            FilaCosto("Alquiler", pesos(grupo.montoAlquiler))
            // One line per contract in the group, each reading its yearly info by solicitudId.
            grupo.contratos.forEach { c ->
                val info = datos.infoAnual[c.solicitudId]
                // The annual label always reads 18% whatever comisionPorcentaje holds. The suffix
                // appears only when pagoAnualRealizadoEsteAnio is true, and a missing info entry
                // counts as false.
                val modalidad = if (c.modalidadComision == "anual")
                    "Anual (18%)" + if (info?.pagoAnualRealizadoEsteAnio == true) " · abonada este ciclo" else ""
                else "Mensual (${c.comisionPorcentaje}%)"
                // proximoCobro receives the info entry even when it is null.
                Text("${c.garanteNombre}: $modalidad · Próximo cobro ${viewModel.proximoCobro(c, info)}",
                    color = Color.Gray, fontSize = 11.sp, modifier = Modifier.padding(vertical = 2.dp))
            }
            Spacer(Modifier.height(8.dp))
            SeccionPagoTitulo("Desglose del mes")
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC))
            ) {
                // The breakdown is recomputed on every recomposition from the group's rent and the
                // yearly info map.
                DesgloseContent(desglose = viewModel.calcularDesglose(grupo, grupo.montoAlquiler, datos.infoAnual))
            }
            Spacer(Modifier.height(12.dp))

            // A null estado, recibo_rechazado and any unknown string all land in the else branch.
            when (pago?.estado) {
                "recibo_aprobado" -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9))
                    ) { ReciboAprobadoContent(pago.montoAprobado) }
                    Spacer(Modifier.height(10.dp))
                    // onPagar opens the dialog, which rebuilds the approved state from this stored
                    // payment.
                    BotonPago("Continuar con el pago", verdeGarante, onPagar)
                }
                "pendiente_revision_recibo" -> AvisoEstado("🔍  Recibo en revisión por el equipo de MiGarante", Color(0xFFE65100))
                "pendiente_mp" -> AvisoEstado("⏳  Pago con MercadoPago en proceso", Color(0xFF009EE3))
                "pendiente_transferencia" -> AvisoEstado("⏳  Transferencia en revisión", Color(0xFFFF9800))
                "acreditado" -> AvisoEstado("✅  Pago del mes acreditado", Color(0xFF2E7D32))
                else -> {
                    // A rejection adds its reason above the same upload prompt, so the person can
                    // upload again.
                    if (pago?.estado == "recibo_rechazado")
                        AvisoEstado("❌  Recibo rechazado: ${pago.motivoRechazo}", MarcoRed)
                    Text("Subí el recibo de alquiler de la inmobiliaria para pagar las comisiones del mes.",
                        color = Color.Gray, fontSize = 12.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(8.dp))
                    // While this group's upload or analysis runs, the spinner replaces the button,
                    // so no second pick can start.
                    if (ocupado) CircularProgressIndicator(Modifier.size(32.dp), color = verdeGarante)
                    else BotonPago("Subir recibo de la inmobiliaria", azulOscuro, onSubirRecibo)
                }
            }
        }
    }
}

@Composable
private fun BotonPago(texto: String, color: Color, onClick: () -> Unit) {
    // Full-width 48 dp button used by both card actions, with only the text, color and click
    // handler varying.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) { Text(texto, fontWeight = FontWeight.Bold) }
}

@Composable
private fun AvisoEstado(texto: String, color: Color) {
    Text(texto, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
private fun SeccionPagoTitulo(titulo: String) {
    Text(titulo, color = azulOscuro, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
private fun FilaHistorial(pago: PagoRegistrado) {
    // Known estado codes become labels, and any other code is shown as stored.
    val estado = when (pago.estado) {
        "pendiente_revision_recibo" -> "Recibo en revisión"
        "recibo_aprobado" -> "Recibo aprobado"
        "recibo_rechazado" -> "Recibo rechazado"
        "pendiente_mp" -> "MercadoPago pendiente"
        "pendiente_transferencia" -> "Transferencia pendiente"
        "acreditado" -> "Acreditado"
        else -> pago.estado
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // fechaPago is read as epoch milliseconds and formatted in the device's default
                // time zone and locale; a new formatter is built on each composition.
                Text(java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).format(java.util.Date(pago.fechaPago)),
                    color = azulOscuro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text("${pago.garanteNombre} · $estado", color = Color.Gray, fontSize = 11.sp)
            }
            // total wins when positive, and otherwise monto is shown: total 0 with monto 45000
            // shows "$ 45.000".
            Text(pesos(if (pago.total > 0L) pago.total else pago.monto), color = azulOscuro, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
    }
}

// ─── Piezas compartidas de las tarjetas de pago ───────────────────────────────

// Miles separados con punto: 1234567 -> "$ 1.234.567"
private fun pesos(monto: Long) = "$ ${"%,d".format(monto).replace(',', '.')}"

@Composable
internal fun FilaCosto(label: String, valor: String, bold: Boolean = false, colorValor: Color = azulOscuro) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = if (bold) azulOscuro else Color.DarkGray, fontSize = 13.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
        Text(valor, color = colorValor, fontSize = if (bold) 15.sp else 13.sp,
            fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.SemiBold)
    }
}

@Composable
internal fun FilaDatoBancario(label: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // The fixed 64 dp label width lines up the values in one column across rows.
        Text(label, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.width(64.dp))
        Text(valor, color = azulOscuro, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun PasoHeader(numero: String, titulo: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The step number is drawn in white inside a 24 dp dark circle.
        Box(Modifier.size(24.dp).background(azulOscuro, CircleShape), contentAlignment = Alignment.Center) {
            Text(numero, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
        Text(titulo, color = azulOscuro, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Declared on ColumnScope, so it can only be placed inside a Column, although the body uses
 * nothing from the scope. The amount goes through pesos and is drawn in large green.
 */
@Composable
internal fun ColumnScope.PagoMontoExtraido(montoTotal: Long, label: String) {
    Column(Modifier.padding(16.dp)) {
        Text(label, color = Color.Gray, fontSize = 12.sp)
        Text(pesos(montoTotal), color = Color(0xFF2E7D32), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Same ColumnScope restriction: one row with the rent label at the start and the formatted amount
 * at the end.
 */
@Composable
internal fun ColumnScope.ReciboDetalle(monto: Long) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Monto del alquiler", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(pesos(monto), color = azulOscuro, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    }
}

// Firestore guarda los números como Long o Double; algunos documentos los traen como texto
fun toLongSafe(v: Any?): Long = when (v) {
    is Long -> v; is Double -> v.toLong(); is Int -> v.toLong(); is String -> v.toLongOrNull() ?: 0L; else -> 0L
}

/**
 * Goes through toLongSafe, so "abc" gives 0 and 2.9 gives 2. toInt keeps only the low 32 bits of a
 * Long outside the Int range.
 */
fun toIntSafe(v: Any?): Int = toLongSafe(v).toInt()
