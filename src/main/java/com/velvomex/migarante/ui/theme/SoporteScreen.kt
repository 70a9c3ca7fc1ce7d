/*
 * Builds the support screen: a Scaffold with a back arrow and four tabs picked by an integer. The
 * tabs show a fixed FAQ list, the user's tickets and reports merged newest first with reply forms,
 * a report form, and account options with legal links and an account-closure request. Every server
 * action goes through SoporteViewModel. The screen collects its StateFlows for busy flags, lists,
 * errors, the active-contract check and closure status, and calls its methods with form values and
 * success lambdas that set local flags. TabBtn and FaqCard draw the tab buttons and the FAQ
 * entries.
 */
package com.velvomex.migarante.ui.theme

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ── Datos de soporte ──────────────────────────────────────────────────────────
private const val APP_EMAIL_CONTACTO  = "soporte@contacto.example"
/**
 * Private consts are inlined at compile time and visible only inside this file. The FAQ answer on
 * data handling sends users to the Privacy Policy, so this link and that text should describe the
 * same policy.
 */
private const val APP_URL_PRIVACIDAD  = "https://legal.example/privacidad.html"
/**
 * The terms page should agree with the cancellation, penalty and commission rules that the FAQ
 * answers spell out as literal prose. Those answers state rates such as 7–30%, 18% and the 5%
 * platform cut as plain text, so no computed value updates them.
 */
private const val APP_URL_TC          = "https://legal.example/terminos.html"
/**
 * This is a literal string, not read from the build, so the shown version changes only when this
 * line is edited.
 */
private const val APP_VERSION         = "1.0.0"
private const val APP_DESARROLLADOR   = "Estudio Ejemplo"

// ── Preguntas frecuentes ──────────────────────────────────────────────────────
private val faqItems = listOf(
    FaqItem(
        pregunta  = "¿Cómo funciona MiGarante?",
        respuesta = "MiGarante es una plataforma tecnológica que conecta inquilinos con garantes verificados. El inquilino completa su perfil, sube su documentación y envía solicitudes a garantes. Si el garante acepta, coordinan la firma del contrato de alquiler en la inmobiliaria, escribanía o directamente con el propietario según corresponda. La comisión al garante puede ser mensual (7%, 10%, 15%, 23% o 30% sobre el precio del alquiler vigente cada mes, ajustándose automáticamente con cada actualización del alquiler) o anual fija (18% calculado sobre el precio del alquiler al inicio de cada año de contrato). Adicionalmente, MiGarante cobra una comisión del 5% sobre la comisión del garante por el uso de la plataforma, independientemente de la modalidad elegida. MiGarante actúa como intermediario tecnológico y agente de cobro, sin ser parte del contrato de alquiler.",
    ),
    FaqItem(
        pregunta  = "¿Cuánto cobra el garante?",
        respuesta = "El garante elige su comisión al momento de aceptar una solicitud. En modalidad mensual puede cobrar el 7%, 10%, 15%, 23% o 30% sobre el alquiler vigente cada mes, ajustándose con cada actualización del precio. En modalidad anual cobra el 18% fijo calculado sobre el precio del alquiler al inicio de cada año. MiGarante retiene un 5% de esa comisión como cargo por uso de la plataforma y transfiere el resto al garante dentro de las 48 horas hábiles de acreditado el pago.",
    ),
    FaqItem(
        pregunta  = "¿Qué pasa si el inquilino no paga?",
        respuesta = "Si el inquilino no abona en término, MiGarante notifica al garante automáticamente. El garante es quien asume la responsabilidad frente al propietario, ya que actúa como garantía del contrato de alquiler. Desde la plataforma puede hacer seguimiento del estado del pago y contactar al equipo de soporte para gestionar el caso. Cabe destacar que el incumplimiento de pagos impacta negativamente en el score del inquilino dentro de la plataforma, lo que puede dificultar seriamente la posibilidad de conseguir un garante para futuros alquileres. MiGarante no se responsabiliza por incumplimientos de pago entre las partes, pero facilita la comunicación y el registro de la situación.",
    ),
    FaqItem(
        pregunta  = "¿Cuánto tarda en verificarse mi cuenta?",
        respuesta = "La verificación de documentos suele tardar entre 24 y 72 horas hábiles desde que subís toda la documentación requerida. Durante ese período el equipo de MiGarante revisa que los documentos sean válidos, legibles y correspondan a la persona registrada. Recibirás una notificación en la app cuando tu perfil sea aprobado o en caso de que se requiera alguna corrección. Hasta tanto tu perfil no esté verificado no podrás enviar ni recibir solicitudes de garantía, ni ofrecerte como garante.",
    ),
    FaqItem(
        pregunta  = "¿Puedo cancelar un contrato activo?",
        respuesta = "El contrato de alquiler se firma físicamente en la inmobiliaria, escribanía o directamente con el propietario según corresponda, y es un acuerdo legal entre el inquilino y el propietario, ajeno a MiGarante. Desde la plataforma se gestiona únicamente la relación de garantía y el cobro de comisiones.\n\nSi el garante quiere darse de baja del contrato activo: puede hacerlo desde la app, pero esto impacta negativamente en su score y deja de percibir comisiones. Si el inquilino está al día con sus pagos, el garante recibirá un apercibimiento y su cuenta quedará suspendida por 30 días, durante los cuales podrá ver la app pero no operar, con excepción del canal de soporte. Si en cambio el inquilino tenía pagos pendientes al momento de la baja, la misma se considera justificada y no genera apercibimiento.\n\nSi el inquilino quiere darse de baja del contrato de alquiler: debe gestionarlo directamente con la inmobiliaria, escribanía o propietario según corresponda. Si decide dejar de pagar comisiones a través de la app, será severamente penalizado y no podrá solicitar nuevos garantes por un plazo de 6 meses. El garante será notificado, dejará de percibir comisiones por parte de MiGarante — lo cual no es responsabilidad de la plataforma — y será priorizado en las búsquedas de inquilinos que necesiten garante. Respecto a las comisiones al momento de la baja: si el inquilino pagó antes del día 10 y se da de baja antes del día 10, no corresponde abonar mes adicional. Si pagó antes del día 10 pero se da de baja después del día 10, se abona el mes siguiente al garante. Si se da de baja entre el día 10 y el 30, se abona el mes vigente.",
    ),
    FaqItem(
        pregunta  = "¿Cómo se calcula el score?",
        respuesta = "El score es una puntuación interna de MiGarante que refleja la reputación y confiabilidad de cada usuario dentro de la plataforma. Los garantes inician con 5.0 y los inquilinos con 3.0, y se actualiza mensualmente en base a varios factores: historial de pagos (puntualidad y cumplimiento), reseñas recibidas de la contraparte al finalizar un contrato, documentación verificada y comportamiento general en la plataforma. Un score alto facilita conseguir garantes o inquilinos rápidamente, mientras que incumplimientos como pagos tardíos, bajas anticipadas injustificadas o reseñas negativas lo reducen considerablemente. El score es público dentro de la plataforma y visible para los usuarios con quienes interactuás.",
    ),
    FaqItem(
        pregunta  = "¿Qué documentos necesito subir?",
        respuesta = "Para completar tu perfil y poder operar en la plataforma necesitás subir la siguiente documentación:\n\nInquilino: DNI (frente y dorso), últimos 3 recibos de sueldo o constancia de ingresos, certificado de antecedentes penales e informe Veraz o similar.\n\nGarante: DNI (frente y dorso), últimos 3 recibos de sueldo o escritura de propiedad, certificado de antecedentes penales e informe Veraz o similar.\n\nToda la documentación es revisada por el equipo de MiGarante y solo es visible para el personal de verificación. Sin la documentación completa y aprobada no podrás enviar solicitudes, aceptarlas ni ofrecerte como garante.",
    ),
    FaqItem(
        pregunta  = "¿Mis datos están seguros?",
        respuesta = "Sí. Toda la información personal y documentación subida a la plataforma se almacena de forma encriptada en los servidores de Google Firebase, uno de los servicios de infraestructura más seguros del mundo. El acceso a tus documentos está restringido exclusivamente al equipo de verificación de MiGarante y nunca son compartidos con terceros sin tu consentimiento. MiGarante cumple con la Ley 25.326 de Protección de Datos Personales de la República Argentina. Podés consultar nuestra Política de Privacidad completa desde la sección Mi cuenta dentro de la app.",
    ),
)

/**
 * Question and answer pair, private so only this file can use it.
 */
private data class FaqItem(
    val pregunta: String,
    val respuesta: String
)

// ─── Pantalla principal ───────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoporteScreen(
    onVolver: () -> Unit,
    viewModel: SoporteViewModel = viewModel()
) {
    // The context serves the error toast, the content resolver name lookups, the external
    // activities and the view model's upload calls.
    val context    = LocalContext.current
    // Opens the legal pages and the website through the platform's URI handler.
    val uriHandler = LocalUriHandler.current

    // ── Observar estados del ViewModel ────────────────────────────────────────
    val enviando          by viewModel.enviando.collectAsState()
    val enviado           by viewModel.enviado.collectAsState()
    // Error text from the view model. Only the toast effect below reads it.
    val errorMsg          by viewModel.error.collectAsState()
    // The ticket list. On the Tickets tab it is merged with reportes into one list.
    val tickets           by viewModel.tickets.collectAsState()
    // The report list. Reports carry their own state names and a tipo in place of a subject.
    val reportes          by viewModel.reportes.collectAsState()
    // While true, the Tickets tab shows a spinner in place of the merged list.
    val cargandoTkt       by viewModel.cargandoTickets.collectAsState()
    // True while an attachment uploads. It disables the new-ticket picker and every send button,
    // and it turns the new-ticket and report send buttons into spinners.
    val subiendoAdjunto   by viewModel.subiendoAdjunto.collectAsState()
    // Has three states: null while the check is pending, true when an active contract blocks
    // closure, and false when the closure form may show.
    val tieneContrato     by viewModel.tieneContratoActivo.collectAsState()
    // While true, the confirm button in the closure dialog is disabled and reads "Enviando...".
    val solicitandoBaja   by viewModel.solicitandoBaja.collectAsState()
    // Set when the view model reports the closure as requested. Together with the local flag
    // below, it replaces the closure form with a confirmation card.
    val bajaSolicitada    by viewModel.bajaSolicitada.collectAsState()

    // Keyed on the message text, so the effect restarts only when the value changes. A null or
    // blank value shows nothing. The same message arriving twice without a different value in
    // between produces a single toast.
    LaunchedEffect(errorMsg) {
        if (!errorMsg.isNullOrBlank()) {
            // A long toast, shown from the screen's context.
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
        }
    }

    // ── Estado UI local ───────────────────────────────────────────────────────
    // 0=Preguntas  1=Tickets  2=Reportar  3=Mi cuenta
    var tab               by remember { mutableStateOf(0) }
    // These live at screen level, so unlike the per-tab state below they survive switching tabs.
    var tipoReporte       by remember { mutableStateOf("") }
    // The report description. Like tipoReporte it is kept when the tab changes, and only "Enviar
    // otro reporte" clears it.
    var descripcion       by remember { mutableStateOf("") }
    // Set by the report success callback. While true, the Reportar tab shows the success card
    // instead of the form, even after the user leaves and returns.
    var mostrarExito      by remember { mutableStateOf(false) }
    // Set by the closure request's success callback, so the confirmation card appears without
    // waiting for bajaSolicitada.
    var mostrarConfirmBaja by remember { mutableStateOf(false) }
    // The optional closure reason, capped at 300 characters by its field. It is sent as typed when
    // the dialog is confirmed, so an empty reason goes out empty.
    var motivoBaja        by remember { mutableStateOf("") }
    // The closure button on Mi cuenta opens this dialog. Every dialog button and an outside
    // dismissal close it.
    var mostrarDialogoBaja by remember { mutableStateOf(false) }

    // Pair order is display order. The first element serves both as the visible label and as the
    // type value sent with the report.
    val tiposReporte = listOf(
        "Error en la app"       to Icons.Default.BugReport,
        "Problema con un pago"  to Icons.Default.Payments,
        "Problema con un usuario" to Icons.Default.PersonOff,
        "Documento rechazado"   to Icons.Default.FolderOff,
        "Otro"                  to Icons.Default.HelpOutline
    )

    // Declared before the Scaffold, outside the tab branches, so the dialog draws over whichever
    // tab is showing. Only the button on Mi cuenta sets the flag.
    if (mostrarDialogoBaja) {
        // Confirming hides the dialog before the request starts. It then passes motivoBaja and a
        // callback that shows the confirmation card on success.
        AlertDialog(
            onDismissRequest = { mostrarDialogoBaja = false },
            icon = { Icon(Icons.Default.Warning, null, tint = Color(0xFFFF6B35)) },
            shape = RoundedCornerShape(16.dp),
            title = { Text("¿Solicitás la baja de tu cuenta?", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = azulOscuro) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("• Tu cuenta será desactivada y dejarás de poder ingresar.")
                    Text("• Tus datos e historial quedan registrados por obligaciones legales y tributarias.")
                    Text("• Solo el equipo técnico puede restaurar la cuenta si fue un error.")
                    Text("¿Confirmás que querés solicitar la baja?", color = Color(0xFFFF6B35), fontWeight = FontWeight.SemiBold)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        mostrarDialogoBaja = false
                        viewModel.solicitarBajaCuenta(motivoBaja) { mostrarConfirmBaja = true }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                    enabled = !solicitandoBaja
                ) { Text(if (solicitandoBaja) "Enviando..." else "Sí, solicitar baja") }
            },
            dismissButton = {
                OutlinedButton(onClick = { mostrarDialogoBaja = false }) { Text("Cancelar") }
            }
        )
    }

    // The content receives the top bar's insets as padding. The padding is applied before the grey
    // background, so both the background and the tabs start below the bar.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Soporte", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.Default.ArrowBack, "Volver")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor             = azulOscuro,
                    titleContentColor          = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(grisClaro)
        ) {
            // ── 4 pestañas ────────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each index drives both the highlight here and the matching branch below.
                // Changing a number in one place without the other shows the wrong content.
                TabBtn("Preguntas", Icons.Default.QuestionAnswer, tab == 0, Modifier.weight(1f)) { tab = 0 }
                TabBtn("Tickets",   Icons.Default.Inbox,          tab == 1, Modifier.weight(1f)) { tab = 1 }
                TabBtn("Reportar",  Icons.Default.Flag,           tab == 2, Modifier.weight(1f)) { tab = 2 }
                // The contract check is requested on every tap of this tab, not only the first.
                // The section below reflects the latest answer, and it shows the loading card
                // whenever the value is null.
                TabBtn("Mi cuenta", Icons.Default.ManageAccounts, tab == 3, Modifier.weight(1f)) { tab = 3; viewModel.verificarContratoActivo() }
            }

            // One scroll state serves all four tabs, so the scroll offset carries over when the
            // tab changes.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // A tab value outside 0 to 3 matches no branch and renders only the trailing
                // spacer.
                if (tab == 0) {
                    // ═════════════════════════════════════════════════════════
                    // TAB 0 — PREGUNTAS FRECUENTES
                    // ═════════════════════════════════════════════════════════
                    Text("Preguntas frecuentes", color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // Intro text for the FAQ list. Every entry is drawn with FaqCard in list
                    // order.
                    Text("Encontrá respuestas a las dudas más comunes.", color = Color.Gray, fontSize = 13.sp)
                    Spacer(Modifier.height(16.dp))
                    // Each entry in faqItems gets one card and an 8 dp gap, including after the
                    // last one.
                    faqItems.forEach { faq ->
                        FaqCard(faq)
                        Spacer(modifier = Modifier.height(8.dp))
                    }

                } else if (tab == 1) {
                    // ═════════════════════════════════════════════════════════
                    // TAB 1 — MIS TICKETS + REPORTES
                    // ═════════════════════════════════════════════════════════
                    var mostrarFormTix    by remember { mutableStateOf(false) }
                    // The subject is single-line with no length cap. The send button needs it
                    // non-blank.
                    var asunto            by remember { mutableStateOf("") }
                    // The message body, up to 1000 characters. The send button needs at least 10.
                    var mensajeTix        by remember { mutableStateOf("") }
                    // Set by the send success callback. While true, the success card replaces both
                    // the form and the button that opens it.
                    var exitoTix          by remember { mutableStateOf(false) }
                    // Attachment for the new ticket. Null means none, and the value is handed to
                    // the view model as it stands.
                    var adjuntoUriNuevo   by remember { mutableStateOf<Uri?>(null) }
                    // Name shown in the attachment chip. It is read from the content provider
                    // after each pick.
                    var adjuntoNombreNuevo by remember { mutableStateOf("") }

                    // GetContent returns null when the picker is cancelled, and the let then keeps
                    // any earlier pick.
                    val launcherNuevo = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri: Uri? ->
                        uri?.let {
                            adjuntoUriNuevo = it
                            // The URI is stored before the name lookup, so if the provider returns
                            // no cursor the attachment stays set with the previous name.
                            // DISPLAY_NAME is not guaranteed by every provider, and without that
                            // column the name falls back to "archivo".
                            context.contentResolver.query(it, null, null, null, null)?.use { cursor ->
                                val col = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                                // The name is read from the first row of the query result.
                                cursor.moveToFirst()
                                adjuntoNombreNuevo = if (col >= 0) cursor.getString(col) else "archivo"
                            }
                        }
                    }

                    // ── Formulario nuevo ticket ───────────────────────────────
                    Text("Mis tickets", color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("Tus consultas y reportes enviados al equipo de AppEjemplo.", color = Color.Gray, fontSize = 13.sp)
                    Spacer(Modifier.height(16.dp))

                    // Three states, checked in this order: the success card, the open form, or the
                    // button that opens the form.
                    if (exitoTix) {
                        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9)),
                            border = BorderStroke(1.dp, verdeGarante.copy(alpha = 0.4f))
                        ) {
                            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.CheckCircle, null, tint = verdeGarante, modifier = Modifier.size(40.dp))
                                Spacer(Modifier.height(8.dp))
                                Text("¡Ticket enviado!", fontWeight = FontWeight.Bold, color = azulOscuro)
                                Spacer(Modifier.height(4.dp))
                                // The response time is fixed text, not taken from any ticket data.
                                Text("Recibirás respuesta en 24–48 hs hábiles.", color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center)
                                Spacer(Modifier.height(12.dp))
                                // Clears the text and returns to the "Abrir nuevo ticket" button
                                // on the next composition.
                                TextButton(onClick = { exitoTix = false; mostrarFormTix = false; asunto = ""; mensajeTix = "" }) {
                                    Text("Enviar otro", color = azulOscuro)
                                }
                            }
                        }
                        // The same 20 dp gap sits before the list in all three states.
                        Spacer(Modifier.height(20.dp))
                    } else if (mostrarFormTix) {
                        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            border = BorderStroke(1.dp, grisBorde)
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                // The subject field stays on one line and accepts any length.
                                OutlinedTextField(value = asunto, onValueChange = { asunto = it },
                                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                                    label = { Text("Asunto") }, singleLine = true)
                                Spacer(Modifier.height(10.dp))
                                // An edit that would go past 1000 characters is rejected whole. A
                                // long paste therefore leaves the field unchanged instead of being
                                // cut at the limit.
                                OutlinedTextField(value = mensajeTix, onValueChange = { if (it.length <= 1000) mensajeTix = it },
                                    modifier = Modifier.fillMaxWidth().height(120.dp), shape = RoundedCornerShape(10.dp),
                                    label = { Text("Mensaje") }, placeholder = { Text("Describí tu consulta…") })
                                // Shows the length against the same 1000 cap enforced in
                                // onValueChange, so it never reads above 1000/1000.
                                Text("${mensajeTix.length}/1000", modifier = Modifier.align(Alignment.End), color = Color.Gray, fontSize = 11.sp)
                                Spacer(Modifier.height(10.dp))
                                // The chip appears as soon as a URI is held, showing whatever name
                                // the lookup stored.
                                if (adjuntoUriNuevo != null) {
                                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp),
                                        colors = CardDefaults.cardColors(containerColor = Color(0xFFEEF0FF)),
                                        border = BorderStroke(1.dp, azulOscuro.copy(alpha = 0.2f))
                                    ) {
                                        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.AttachFile, null, tint = azulOscuro, modifier = Modifier.size(14.dp))
                                            Spacer(Modifier.width(4.dp))
                                            // The name takes the remaining width, so the close
                                            // button stays at the right edge.
                                            Text(adjuntoNombreNuevo, fontSize = 11.sp, color = azulOscuro, modifier = Modifier.weight(1f))
                                            // Clearing resets both the URI and its name, so the
                                            // next send goes out without an attachment.
                                            IconButton(onClick = { adjuntoUriNuevo = null; adjuntoNombreNuevo = "" }, modifier = Modifier.size(16.dp)) {
                                                Icon(Icons.Default.Close, null, tint = Color.Gray, modifier = Modifier.size(14.dp))
                                            }
                                        }
                                    }
                                    Spacer(Modifier.height(6.dp))
                                }
                                // Button order is picker, weighted send button, then cancel. Only
                                // the send button stretches.
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Disabled while an upload runs. The picker on the Reportar
                                    // tab has no such gate.
                                    OutlinedButton(onClick = { launcherNuevo.launch("image/*") }, modifier = Modifier.height(44.dp),
                                        shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, grisBorde), enabled = !subiendoAdjunto) {
                                        Icon(Icons.Default.AttachFile, null, tint = azulOscuro, modifier = Modifier.size(16.dp))
                                    }
                                    // Enabled only with a non-blank subject, a message of at least
                                    // 10 characters and no send or upload running. "Consulta" (8
                                    // characters) keeps it disabled and "Consulta ok" (11) enables
                                    // it. enviando and subiendoAdjunto are shared with every reply
                                    // button on this tab, so one send in progress disables all of
                                    // them. The success lambda only sets exitoTix, and the success
                                    // card's button clears the fields.
                                    Button(
                                        onClick = {
                                            viewModel.enviarTicketConAdjunto(asunto, mensajeTix, adjuntoUriNuevo, context) { exitoTix = true }
                                        },
                                        modifier = Modifier.weight(1f).height(44.dp),
                                        enabled = asunto.isNotBlank() && mensajeTix.length >= 10 && !enviando && !subiendoAdjunto,
                                        shape = RoundedCornerShape(10.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                                    ) {
                                        // Both flags show the spinner, so a send and an attachment
                                        // upload look the same to the user.
                                        if (enviando || subiendoAdjunto) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                                        else { Icon(Icons.Default.Send, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(4.dp)); Text("Enviar") }
                                    }
                                    // Cancel closes the form and empties the subject and the
                                    // message.
                                    TextButton(onClick = { mostrarFormTix = false; asunto = ""; mensajeTix = "" }) { Text("Cancelar", color = Color.Gray) }
                                }
                            }
                        }
                        Spacer(Modifier.height(20.dp))
                    } else {
                        // Shown when neither the success card nor the form is up.
                        Button(
                            onClick = { mostrarFormTix = true },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                        ) {
                            Icon(Icons.Default.Add, null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Abrir nuevo ticket")
                        }
                        Spacer(Modifier.height(20.dp))
                    }

                    // ── Lista unificada: tickets + reportes ──────────────────
                    val itemsUnificados = remember(tickets, reportes) {
                        // remember recomputes only when either list instance changes. Each element
                        // is wrapped so one forEach can tell tickets from reports.
                        val lista = tickets.map { UnifiedItem.TicketItem(it) } + reportes.map { UnifiedItem.ReporteItem(it) }
                        // Ordenar por fecha descendente (más reciente primero)
                        lista.sortedByDescending {
                            // Both kinds sort by creadoEn in milliseconds, newest first. The sort
                            // is stable and tickets are placed ahead of reports before sorting, so
                            // a ticket and a report that share a time keep the ticket first.
                            when (it) {
                                is UnifiedItem.TicketItem  -> it.ticket.creadoEn
                                is UnifiedItem.ReporteItem -> it.reporte.creadoEn
                            }
                        }
                    }

                    // While loading, the spinner replaces the whole list, including items already
                    // shown from an earlier load.
                    if (cargandoTkt) {
                        // The spinner takes the list's place for as long as cargandoTkt is true.
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = azulOscuro)
                        }
                    } else if (itemsUnificados.isEmpty()) {
                        // The empty card shows only after loading ends with both lists empty.
                        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            border = BorderStroke(1.dp, grisBorde)
                        ) {
                            Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.Inbox, null, tint = Color.LightGray, modifier = Modifier.size(40.dp))
                                Spacer(Modifier.height(8.dp))
                                Text("Sin tickets todavía", color = Color.Gray, fontSize = 13.sp)
                            }
                        }
                    } else {
                        // Cards are built with forEach inside a scrolling Column, so every ticket
                        // and report is composed at once rather than lazily.
                        itemsUnificados.forEach { item ->
                            when (item) {
                                is UnifiedItem.TicketItem -> {
                                // ── Card de ticket ────────────────────────────
                                val ticket = item.ticket
                                // These strings must match the stored ticket states exactly. Any
                                // other value, empty included, falls into the pending orange.
                                val colorEstado = when (ticket.estado) {
                                    "respondido" -> Color(0xFF2196F3)
                                    "cerrado"    -> verdeGarante
                                    else         -> Color(0xFFFF9800)
                                }
                                // A closed ticket keeps its conversation when expanded but gets no
                                // reply box or close checkbox.
                                val cerrado = ticket.estado == "cerrado"
                                // These remember calls sit inside a forEach with no key(), so
                                // Compose matches them by position. Keying on the id gives a slot
                                // fresh state when a different ticket moves into it. Without that,
                                // a reordered list would pass one ticket's expanded flag and draft
                                // reply to another.
                                val expandido = remember(ticket.id) { mutableStateOf(false) }
                                // The reply draft for this ticket. It is kept while its card stays
                                // composed and reset when a different ticket takes the slot.
                                var respuestaTexto    by remember(ticket.id) { mutableStateOf("") }
                                // The reply attachment, passed to the view model with the text.
                                // Null sends none.
                                var respAdjuntoUri    by remember(ticket.id) { mutableStateOf<Uri?>(null) }
                                // The name shown in the reply chip. The chip checks this name, not
                                // the URI.
                                var respAdjuntoNombre by remember(ticket.id) { mutableStateOf("") }

                                // Each ticket card registers its own launcher, so a file picked
                                // from one card lands only in that card's reply state.
                                val launcherTkt = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri: Uri? ->
                                    uri?.let { respAdjuntoUri = it
                                        // Same lookup as the new-ticket picker: the URI is set
                                        // first, then the name is read from the provider.
                                        context.contentResolver.query(it, null, null, null, null)?.use { cursor ->
                                            val col = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                                            cursor.moveToFirst(); respAdjuntoNombre = if (col >= 0) cursor.getString(col) else "archivo"
                                        }
                                    }
                                }

                                // A tap anywhere on the card toggles it. While hayRespuestaAdmin
                                // is true the border is 2 dp in the reply color. Otherwise it is 1
                                // dp in the state color at 30% alpha.
                                Card(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
                                        expandido.value = !expandido.value
                                        // This runs after the toggle, so it fires on collapse, not
                                        // on expand. The admin reply is marked read when the user
                                        // closes the card, and the badge and thick border stay
                                        // visible while it is open. The second argument is false
                                        // for tickets and true for reports.
                                        if (!expandido.value && ticket.hayRespuestaAdmin) viewModel.marcarAdminLeido(ticket.id, false)
                                    },
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(containerColor = Color.White),
                                    border = BorderStroke(if (ticket.hayRespuestaAdmin) 2.dp else 1.dp,
                                        if (ticket.hayRespuestaAdmin) Color(0xFFFF6B35) else colorEstado.copy(alpha = 0.3f))
                                ) {
                                    Column(modifier = Modifier.padding(14.dp)) {
                                        // The close-on-send choice for this ticket, remembered
                                        // inside the card and keyed on its id. The send button
                                        // passes it as cerrar and then resets it.
                                        var cerrarTicket by remember(ticket.id) { mutableStateOf(false) }
                                        // In the header, the kind label sits on the left and a
                                        // weighted spacer pushes the admin badge and the state
                                        // pill to the right edge.
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.Inbox, null, tint = Color.Gray, modifier = Modifier.size(14.dp))
                                            Spacer(Modifier.width(6.dp))
                                            Text("Ticket", color = Color.Gray, fontSize = 11.sp)
                                            Spacer(Modifier.weight(1f))
                                            // The badge shows while hayRespuestaAdmin is true,
                                            // matching the thicker border.
                                            if (ticket.hayRespuestaAdmin) {
                                                Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFFF5722)) {
                                                    Row(Modifier.padding(horizontal = 7.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                                        Icon(Icons.Default.SupportAgent, null, tint = Color.White, modifier = Modifier.size(10.dp))
                                                        Spacer(Modifier.width(3.dp))
                                                        Text("Soporte respondió", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                                    }
                                                }
                                                Spacer(Modifier.width(6.dp))
                                            }
                                            // The pill background is the state color at 12% alpha,
                                            // and the text uses the full color.
                                            Surface(shape = RoundedCornerShape(10.dp), color = colorEstado.copy(alpha = 0.12f)) {
                                                // The raw state is uppercased, so "respondido" shows
                                                // as "RESPONDIDO" and an unknown state prints as
                                                // stored.
                                                Text(ticket.estado.uppercase(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = colorEstado, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                            }
                                        }
                                        Spacer(Modifier.height(8.dp))
                                        // The subject and the date stay visible whether or not the
                                        // card is expanded.
                                        Text(ticket.asunto, fontWeight = FontWeight.Bold, color = azulOscuro, fontSize = 13.sp)
                                        // creadoEn (milliseconds, the same value used for the list
                                        // order) is shown as a date.
                                        Text(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "AR")).format(Date(ticket.creadoEn)), color = Color.Gray, fontSize = 11.sp)
                                        // The body is composed only while expanded: the user's
                                        // text, then the conversation, then the reply area for
                                        // tickets that are not closed.
                                        if (expandido.value) {
                                            Spacer(Modifier.height(10.dp))
                                            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F4FF))) {
                                                // The user's own text always comes first when the
                                                // card is expanded, before any answer or reply box.
                                                Column(Modifier.padding(10.dp)) {
                                                    Text("Tú:", fontSize = 10.sp, color = Color.Gray, fontWeight = FontWeight.Bold)
                                                    Text(ticket.mensaje, fontSize = 12.sp, color = Color(0xFF455A64))
                                                }
                                            }
                                            // The conversation (mensajes: support's replies, autor
                                            // "admin", and the user's own) shows once there is a
                                            // message. An open ticket also gets the reply box below;
                                            // a closed one does not.
                                            val adjuntoRespuestaUrl = ticket.mensajes.lastOrNull { it.autor == "admin" }?.adjuntoUrl ?: ""
                                            // adjuntoRespuestaUrl comes only from the last admin
                                            // message. If that message has no attachment, the
                                            // empty fallback hides the preview even when an
                                            // earlier admin message had one. The conversation card
                                            // needs at least one message from either author.
                                            if (ticket.mensajes.isNotEmpty()) {
                                                Spacer(Modifier.height(8.dp))
                                                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9))) {
                                                    Column(Modifier.padding(10.dp)) {
                                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                                            Icon(Icons.Default.SupportAgent, null, tint = verdeGarante, modifier = Modifier.size(14.dp))
                                                            Spacer(Modifier.width(4.dp))
                                                            Text("Soporte:", fontSize = 10.sp, color = verdeGarante, fontWeight = FontWeight.Bold)
                                                        }
                                                        Spacer(Modifier.height(4.dp))
                                                        // Every message is passed in list order, with
                                                        // esAdmin true only for autor "admin".
                                                        ticket.mensajes.forEach { MensajeTicketContent(it, esAdmin = it.autor == "admin", context = context) }
                                                        // The preview sits below all messages and belongs to
                                                        // the latest admin message.
                                                        if (adjuntoRespuestaUrl.isNotBlank()) {
                                                            Spacer(Modifier.height(6.dp))
                                                            // contains is used rather than endsWith, so a URL
                                                            // ending in "resp.pdf?token=x" still counts as a PDF
                                                            // and opens in an external viewer. Every other
                                                            // non-blank URL is handed to AsyncImage as an image.
                                                            if (adjuntoRespuestaUrl.lowercase().contains(".pdf")) {
                                                                // Opens the URL with ACTION_VIEW so another app
                                                                // displays the PDF.
                                                                OutlinedButton(onClick = {
                                                                    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                                                                        android.net.Uri.parse(adjuntoRespuestaUrl)))
                                                                }, modifier = Modifier.fillMaxWidth().height(36.dp), shape = RoundedCornerShape(8.dp),
                                                                    border = BorderStroke(1.dp, verdeGarante.copy(alpha = 0.5f))) {
                                                                    Icon(Icons.Default.AttachFile, null, tint = verdeGarante, modifier = Modifier.size(14.dp))
                                                                    Spacer(Modifier.width(6.dp))
                                                                    Text("Ver adjunto", color = verdeGarante, fontSize = 12.sp)
                                                                }
                                                            } else {
                                                                // Loads the URL as an image into a box fixed at 120
                                                                // dp tall, clipped and bordered with the same 6 dp
                                                                // corners.
                                                                AsyncImage(model = adjuntoRespuestaUrl, contentDescription = "Adjunto",
                                                                    modifier = Modifier.fillMaxWidth().height(120.dp)
                                                                        .clip(RoundedCornerShape(6.dp)).border(1.dp, verdeGarante.copy(alpha = 0.3f), RoundedCornerShape(6.dp)))
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The reply area appears only while the ticket is not
                                            // "cerrado".
                                            if (!cerrado) {
                                                Spacer(Modifier.height(8.dp))
                                                // The text field takes the row's spare width. The
                                                // picker and send buttons stack in a column aligned
                                                // to the top.
                                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                                    // Same whole-edit rejection at 1000 characters as
                                                    // the new-ticket message.
                                                    OutlinedTextField(value = respuestaTexto, onValueChange = { if (it.length <= 1000) respuestaTexto = it },
                                                        modifier = Modifier.weight(1f).height(80.dp), shape = RoundedCornerShape(8.dp),
                                                        label = { Text("Tu respuesta...", fontSize = 11.sp) }, textStyle = androidx.compose.ui.text.TextStyle(fontSize = 12.sp))
                                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                                        // Ticket replies accept any MIME type. Report
                                                        // replies and new tickets ask the picker for images
                                                        // only.
                                                        IconButton(onClick = { launcherTkt.launch("*/*") }, modifier = Modifier.size(32.dp)) {
                                                            Icon(Icons.Default.AttachFile, null, tint = azulOscuro, modifier = Modifier.size(18.dp))
                                                        }
                                                        // Sends through subirAdjuntoYResponder with
                                                        // esReporte false and the checkbox value as cerrar.
                                                        // The draft, the attachment and the checkbox are
                                                        // cleared right after the call, and the completion
                                                        // lambda is empty. The button is enabled from 5
                                                        // characters, and spaces count: "Hola" (4) stays
                                                        // disabled and "Hola!" (5) enables it. An attachment
                                                        // alone cannot be sent.
                                                        Button(onClick = {
                                                            viewModel.subirAdjuntoYResponder(ticket.id, respuestaTexto, respAdjuntoUri, context, esReporte = false, cerrar = cerrarTicket) {}
                                                            respuestaTexto = ""; cerrarTicket = false; respAdjuntoUri = null; respAdjuntoNombre = ""
                                                        }, modifier = Modifier.size(40.dp), enabled = respuestaTexto.length >= 5 && !enviando && !subiendoAdjunto,
                                                            shape = RoundedCornerShape(8.dp), contentPadding = PaddingValues(0.dp),
                                                            colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                                                        ) { Icon(Icons.Default.Send, null, modifier = Modifier.size(16.dp)) }
                                                    }
                                                }
                                                // The chip appears only once a name has been read,
                                                // and the URI alone does not show it. Clearing it
                                                // resets both values together.
                                                if (respAdjuntoNombre.isNotBlank()) {
                                                    // The chip row sits below the text field, outside
                                                    // the button column.
                                                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 2.dp)) {
                                                        Icon(Icons.Default.AttachFile, null, tint = azulOscuro, modifier = Modifier.size(12.dp))
                                                        Spacer(Modifier.width(4.dp))
                                                        Text(respAdjuntoNombre, fontSize = 10.sp, color = azulOscuro, maxLines = 1, modifier = Modifier.weight(1f))
                                                        IconButton(onClick = { respAdjuntoUri = null; respAdjuntoNombre = "" }, modifier = Modifier.size(14.dp)) {
                                                            Icon(Icons.Default.Close, null, tint = Color.Gray, modifier = Modifier.size(11.dp))
                                                        }
                                                    }
                                                }
                                                Spacer(Modifier.height(6.dp))
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    // The checkbox only records the choice. Closing
                                                    // happens through the cerrar argument of the next
                                                    // send.
                                                    Checkbox(checked = cerrarTicket, onCheckedChange = { cerrarTicket = it }, colors = CheckboxDefaults.colors(checkedColor = verdeGarante), modifier = Modifier.size(28.dp))
                                                    Text("Cerrar ticket al enviar", fontSize = 10.sp, color = Color.Gray)
                                                }
                                            }
                                        }
                                    }
                                }
                                }
                                is UnifiedItem.ReporteItem -> {
                                // ── Card de reporte ───────────────────────────
                                val reporte = item.reporte
                                // Reports use their own state names, separate from the ticket
                                // ones. Unknown values fall into the same orange as pending
                                // tickets.
                                val colorEstado = when (reporte.estado) {
                                    "en_revision" -> Color(0xFF2196F3)
                                    "resuelto"    -> verdeGarante
                                    else          -> Color(0xFFFF9800)
                                }
                                // A resolved report keeps its conversation but gets the closed
                                // marker instead of a reply area.
                                val resuelto = reporte.estado == "resuelto"
                                // Keyed on the report id for the same positional reason as the
                                // ticket card. Ticket and report ids share these slots, since both
                                // kinds are mixed in one list.
                                val expandido = remember(reporte.id) { mutableStateOf(false) }
                                // The reply draft for this report. It is reset when a different
                                // item takes the slot.
                                var respuestaTexto    by remember(reporte.id) { mutableStateOf("") }
                                var respAdjuntoUri    by remember(reporte.id) { mutableStateOf<Uri?>(null) }
                                var respAdjuntoNombre by remember(reporte.id) { mutableStateOf("") }

                                // Each report card has its own launcher, for the same reason as
                                // the ticket cards.
                                val launcherReporte = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri: Uri? ->
                                    uri?.let { respAdjuntoUri = it
                                        // Same provider lookup as the ticket reply picker.
                                        context.contentResolver.query(it, null, null, null, null)?.use { cursor ->
                                            val col = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                                            cursor.moveToFirst(); respAdjuntoNombre = if (col >= 0) cursor.getString(col) else "archivo"
                                        }
                                    }
                                }

                                // Same toggle and border rules as the ticket card, driven by the
                                // report's own hayRespuestaAdmin.
                                Card(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
                                        expandido.value = !expandido.value
                                        // Same collapse-time marking as tickets, with true
                                        // selecting the report kind.
                                        if (!expandido.value && reporte.hayRespuestaAdmin) viewModel.marcarAdminLeido(reporte.id, true)
                                    },
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(containerColor = Color.White),
                                    border = BorderStroke(if (reporte.hayRespuestaAdmin) 2.dp else 1.dp,
                                        if (reporte.hayRespuestaAdmin) Color(0xFFFF6B35) else colorEstado.copy(alpha = 0.3f))
                                ) {
                                    Column(modifier = Modifier.padding(14.dp)) {
                                        // The close-on-send choice for this report. Its send
                                        // button passes it as cerrar and resets it afterwards.
                                        var cerrarReporte by remember(reporte.id) { mutableStateOf(false) }
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.Flag, null, tint = Color.Gray, modifier = Modifier.size(14.dp))
                                            Spacer(Modifier.width(6.dp))
                                            // The report type appears both in this header line and
                                            // as the card title below.
                                            Text("Reporte · ${reporte.tipo}", color = Color.Gray, fontSize = 11.sp)
                                            Spacer(Modifier.weight(1f))
                                            if (reporte.hayRespuestaAdmin) {
                                                Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFFF5722)) {
                                                    Row(Modifier.padding(horizontal = 7.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                                        Icon(Icons.Default.SupportAgent, null, tint = Color.White, modifier = Modifier.size(10.dp))
                                                        Spacer(Modifier.width(3.dp))
                                                        Text("Soporte respondió", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                                    }
                                                }
                                                Spacer(Modifier.width(6.dp))
                                            }
                                            Surface(shape = RoundedCornerShape(10.dp), color = colorEstado.copy(alpha = 0.12f)) {
                                                // The underscore is replaced before uppercasing, so
                                                // "en_revision" is shown as "EN REVISION".
                                                Text(reporte.estado.replace("_", " ").uppercase(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = colorEstado, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                            }
                                        }
                                        Spacer(Modifier.height(8.dp))
                                        // The report type serves as the title, because reports
                                        // have no separate subject.
                                        Text(reporte.tipo, fontWeight = FontWeight.Bold, color = azulOscuro, fontSize = 13.sp)
                                        // Formatted with an es-AR locale in the device time zone.
                                        // Like the ticket date, the formatter is built on each
                                        // composition.
                                        Text(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "AR")).format(Date(reporte.creadoEn)), color = Color.Gray, fontSize = 11.sp)
                                        // The expanded body holds the user's description, the
                                        // conversation, and then either the reply area or the
                                        // closed marker.
                                        if (expandido.value) {
                                            Spacer(Modifier.height(10.dp))
                                            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F4FF))) {
                                                Column(Modifier.padding(10.dp)) {
                                                    Text("Tú:", fontSize = 10.sp, color = Color.Gray, fontWeight = FontWeight.Bold)
                                                    Text(reporte.descripcion, fontSize = 12.sp, color = Color(0xFF455A64))
                                                }
                                            }
                                            // Same conversation as tickets. Unlike tickets, a
                                            // resolved report still gets a closed marker in the
                                            // last branch.
                                            val adjuntoRespuestaUrl = reporte.mensajes.lastOrNull { it.autor == "admin" }?.adjuntoUrl ?: ""
                                            if (reporte.mensajes.isNotEmpty()) {
                                                Spacer(Modifier.height(8.dp))
                                                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9))) {
                                                    Column(Modifier.padding(10.dp)) {
                                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                                            Icon(Icons.Default.SupportAgent, null, tint = verdeGarante, modifier = Modifier.size(14.dp))
                                                            Spacer(Modifier.width(4.dp))
                                                            Text("Soporte:", fontSize = 10.sp, color = verdeGarante, fontWeight = FontWeight.Bold)
                                                        }
                                                        Spacer(Modifier.height(4.dp))
                                                        // Messages appear in list order, with esAdmin true
                                                        // only for autor "admin", as on tickets.
                                                        reporte.mensajes.forEach { MensajeTicketContent(it, esAdmin = it.autor == "admin", context = context) }
                                                        if (adjuntoRespuestaUrl.isNotBlank()) {
                                                            Spacer(Modifier.height(6.dp))
                                                            // Same PDF test as the ticket card: ".pdf" anywhere
                                                            // in the lowercased URL chooses the external viewer,
                                                            // and anything else is loaded as an image.
                                                            if (adjuntoRespuestaUrl.lowercase().contains(".pdf")) {
                                                                OutlinedButton(onClick = {
                                                                    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                                                                        android.net.Uri.parse(adjuntoRespuestaUrl)))
                                                                }, modifier = Modifier.fillMaxWidth().height(36.dp), shape = RoundedCornerShape(8.dp),
                                                                    border = BorderStroke(1.dp, verdeGarante.copy(alpha = 0.5f))) {
                                                                    Icon(Icons.Default.AttachFile, null, tint = verdeGarante, modifier = Modifier.size(14.dp))
                                                                    Spacer(Modifier.width(6.dp))
                                                                    Text("Ver adjunto", color = verdeGarante, fontSize = 12.sp)
                                                                }
                                                            } else {
                                                                AsyncImage(model = adjuntoRespuestaUrl, contentDescription = "Adjunto",
                                                                    modifier = Modifier.fillMaxWidth().height(120.dp)
                                                                        .clip(RoundedCornerShape(6.dp)).border(1.dp, verdeGarante.copy(alpha = 0.3f), RoundedCornerShape(6.dp)))
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The reply area appears while the report is not
                                            // "resuelto".
                                            if (!resuelto) {
                                                Spacer(Modifier.height(8.dp))
                                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                                    OutlinedTextField(value = respuestaTexto, onValueChange = { if (it.length <= 1000) respuestaTexto = it },
                                                        modifier = Modifier.weight(1f).height(80.dp), shape = RoundedCornerShape(8.dp),
                                                        label = { Text("Tu respuesta...", fontSize = 11.sp) }, textStyle = androidx.compose.ui.text.TextStyle(fontSize = 12.sp))
                                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                                        // Enabled for any non-blank text, so a single letter
                                                        // is enough, unlike the 5-character minimum on
                                                        // ticket replies. The call passes esReporte true and
                                                        // the checkbox value. The draft, the attachment and
                                                        // the checkbox are cleared right after the call, and
                                                        // the completion lambda is empty.
                                                        Button(onClick = {
                                                            viewModel.subirAdjuntoYResponder(reporte.id, respuestaTexto, respAdjuntoUri, context, esReporte = true, cerrar = cerrarReporte) {}
                                                            respuestaTexto = ""; cerrarReporte = false; respAdjuntoUri = null; respAdjuntoNombre = ""
                                                        }, modifier = Modifier.size(36.dp), enabled = respuestaTexto.isNotBlank() && !enviando && !subiendoAdjunto,
                                                            contentPadding = PaddingValues(0.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                                                        ) { Icon(Icons.Default.Send, null, modifier = Modifier.size(16.dp)) }
                                                        // Here the picker sits below the send button, asks
                                                        // for images only and stays enabled while an upload
                                                        // runs.
                                                        OutlinedButton(onClick = { launcherReporte.launch("image/*") }, modifier = Modifier.size(36.dp)
                                                        ) { Icon(Icons.Default.AttachFile, null, tint = azulOscuro, modifier = Modifier.size(16.dp)) }
                                                    }
                                                }
                                                // Shown from the name only, like the ticket reply
                                                // chip. The Image icon matches the image-only picker
                                                // used for reports.
                                                if (respAdjuntoNombre.isNotBlank()) {
                                                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                                                        Icon(Icons.Default.Image, null, tint = azulOscuro, modifier = Modifier.size(12.dp))
                                                        Spacer(Modifier.width(4.dp))
                                                        Text(respAdjuntoNombre, fontSize = 10.sp, color = azulOscuro, maxLines = 1, modifier = Modifier.weight(1f))
                                                        IconButton(onClick = { respAdjuntoUri = null; respAdjuntoNombre = "" }, modifier = Modifier.size(14.dp)) {
                                                            Icon(Icons.Default.Close, null, tint = Color.Gray, modifier = Modifier.size(11.dp))
                                                        }
                                                    }
                                                }
                                                Spacer(Modifier.height(6.dp))
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    Checkbox(checked = cerrarReporte, onCheckedChange = { cerrarReporte = it }, colors = CheckboxDefaults.colors(checkedColor = verdeGarante), modifier = Modifier.size(28.dp))
                                                    Text("Cerrar reporte al enviar", fontSize = 10.sp, color = Color.Gray)
                                                }
                                            } else {
                                                // Reached only for a resolved report.
                                                Spacer(Modifier.height(8.dp))
                                                // Shown in place of the reply area, so a resolved
                                                // report accepts no further replies from this
                                                // screen.
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    Icon(Icons.Default.CheckCircle, null, tint = verdeGarante, modifier = Modifier.size(14.dp))
                                                    Spacer(Modifier.width(4.dp))
                                                    Text("Reporte cerrado", fontSize = 11.sp, color = verdeGarante, fontWeight = FontWeight.Bold)
                                                }
                                            }
                                        }
                                    }
                                }
                                }
                            }
                            // Adds a 4 dp gap after every item, on top of each card's own vertical
                            // padding.
                            Spacer(Modifier.height(4.dp))
                        }
                    }

                } else if (tab == 2) {
                    // ═════════════════════════════════════════════════════════
                    // TAB 2 — REPORTAR PROBLEMA
                    // ═════════════════════════════════════════════════════════
                    var adjuntoUri    by remember { mutableStateOf<Uri?>(null) }
                    var adjuntoNombre by remember { mutableStateOf("") }
                    // A null result leaves any earlier pick in place. Otherwise the URI is stored
                    // and the name is read from the provider.
                    val launcher = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri: Uri? ->
                        uri?.let { adjuntoUri = it; context.contentResolver.query(it, null, null, null, null)?.use { cursor ->
                            val col = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME); cursor.moveToFirst()
                            adjuntoNombre = if (col >= 0) cursor.getString(col) else "archivo"
                        }}
                    }
                    // The success card replaces the whole form, so no second report can be filed
                    // until "Enviar otro reporte" is tapped.
                    if (mostrarExito) {
                        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9)),
                            border = BorderStroke(1.dp, verdeGarante.copy(alpha = 0.4f))
                        ) {
                            Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.CheckCircle, null, tint = verdeGarante, modifier = Modifier.size(48.dp))
                                Spacer(Modifier.height(12.dp))
                                Text("¡Reporte enviado!", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = azulOscuro)
                                Spacer(Modifier.height(6.dp))
                                Text("Lo revisaremos y te responderemos a la brevedad.", textAlign = TextAlign.Center, color = Color.Gray, fontSize = 12.sp)
                                Spacer(Modifier.height(16.dp))
                                // Clears the screen-level type and description as well as this
                                // tab's attachment, returning to an empty form.
                                TextButton(onClick = { mostrarExito = false; tipoReporte = ""; descripcion = ""; adjuntoUri = null; adjuntoNombre = "" }) {
                                    Text("Enviar otro reporte", color = azulOscuro)
                                }
                            }
                        }
                    } else {
                        Text("Reportar un problema", color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text("Contanos qué pasó y lo revisamos lo antes posible.", color = Color.Gray, fontSize = 13.sp)
                        Spacer(Modifier.height(16.dp))
                        Text("Tipo de problema", color = azulOscuro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // One card per type, in tiposReporte order. Tapping a card stores its
                        // label, and only the card whose label equals tipoReporte is highlighted
                        // and shows a check icon.
                        tiposReporte.forEach { (tipo, icono) ->
                            val sel = tipoReporte == tipo
                            // The label string itself is stored and sent as the report type. It
                            // comes back as reporte.tipo on the Tickets tab, so renaming an entry
                            // here changes the value recorded for new reports.
                            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable { tipoReporte = tipo },
                                shape = RoundedCornerShape(10.dp),
                                colors = CardDefaults.cardColors(containerColor = if (sel) azulOscuro.copy(alpha = 0.08f) else Color.White),
                                border = BorderStroke(1.5.dp, if (sel) azulOscuro else grisBorde)
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Icon(icono, null, tint = if (sel) azulOscuro else Color.Gray, modifier = Modifier.size(18.dp))
                                    Spacer(Modifier.width(10.dp))
                                    Text(tipo, fontSize = 13.sp, color = if (sel) azulOscuro else Color.DarkGray, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
                                    if (sel) Icon(Icons.Default.CheckCircle, null, tint = azulOscuro, modifier = Modifier.size(16.dp))
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Text("Descripción", color = azulOscuro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // Capped at 500 here, against 1000 for tickets and replies. An edit beyond
                        // the cap is discarded, not truncated.
                        OutlinedTextField(value = descripcion, onValueChange = { if (it.length <= 500) descripcion = it },
                            modifier = Modifier.fillMaxWidth().height(130.dp), shape = RoundedCornerShape(12.dp),
                            placeholder = { Text("Describí qué pasó, qué esperabas y pasos para reproducirlo…") },
                            maxLines = 8)
                        // Counter for the 500 cap above. It can reach 500 but not exceed it.
                        Text("${descripcion.length}/500", modifier = Modifier.align(Alignment.End), color = Color.Gray, fontSize = 11.sp)
                        Spacer(Modifier.height(12.dp))
                        // The attachment chip appears once a URI is held, and its close button
                        // clears both the URI and the name.
                        if (adjuntoUri != null) {
                            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F4FF)),
                                border = BorderStroke(1.dp, azulOscuro.copy(alpha = 0.2f))
                            ) {
                                Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.AttachFile, null, tint = azulOscuro, modifier = Modifier.size(14.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text(adjuntoNombre, fontSize = 11.sp, color = azulOscuro, modifier = Modifier.weight(1f), maxLines = 1)
                                    IconButton(onClick = { adjuntoUri = null; adjuntoNombre = "" }, modifier = Modifier.size(16.dp)) {
                                        Icon(Icons.Default.Close, null, tint = Color.Gray, modifier = Modifier.size(14.dp))
                                    }
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                        Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(onClick = { launcher.launch("image/*") }, modifier = Modifier.height(48.dp),
                                shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, grisBorde)
                            ) { Icon(Icons.Default.AttachFile, null, tint = Color.Gray, modifier = Modifier.size(16.dp)) }
                            // Enabled with a type chosen, a description of at least 10 characters,
                            // and nothing sending or uploading. "No anda" (7 characters) keeps it
                            // disabled and "No carga la app" (15) enables it.
                            Button(
                                onClick = {
                                    viewModel.enviarReporteConAdjunto(tipoReporte, descripcion, adjuntoUri, context) {
                                        // mostrarExito, tipoReporte and descripcion live at screen
                                        // level. After this jump to Tickets, the success card is
                                        // still waiting on the Reportar tab, and the old type and
                                        // description stay set until "Enviar otro reporte" clears
                                        // them.
                                        mostrarExito = true; tab = 1  // navegar a pestaña Tickets
                                    }
                                },
                                modifier = Modifier.weight(1f).height(48.dp),
                                enabled = tipoReporte.isNotBlank() && descripcion.length >= 10 && !enviando && !subiendoAdjunto,
                                shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
                            ) {
                                // Same combined spinner as the ticket form, covering both the send
                                // and the upload phase.
                                if (enviando || subiendoAdjunto) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                                else { Icon(Icons.Default.Send, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
                                    Text("Enviar reporte", fontWeight = FontWeight.Bold) }
                            }
                        }
                    }

                } else if (tab == 3) {
                    // ═════════════════════════════════════════════════════════
                    // TAB 3 — MI CUENTA (documentos legales + desactivar cuenta)
                    // ═════════════════════════════════════════════════════════
                    Text("Mi cuenta", color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("Documentos legales y opciones de cuenta.", color = Color.Gray, fontSize = 13.sp)
                    Spacer(Modifier.height(24.dp))

                    // ── Documentos legales ────────────────────────────────────
                    Text("Documentos legales", color = azulOscuro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))

                    // Each legal card is fully clickable and hands its address to the URI handler,
                    // which opens it outside the app.
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable {
                            uriHandler.openUri("https://terminos.example/terminos.html")
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, grisBorde)
                    ) {
                        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Gavel, null, tint = azulOscuro, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(10.dp))
                            Text("Términos y condiciones", fontSize = 13.sp, color = Color(0xFF455A64), modifier = Modifier.weight(1f))
                            Icon(Icons.Default.OpenInNew, null, tint = Color.Gray, modifier = Modifier.size(15.dp))
                        }
                    }
                    Spacer(Modifier.height(8.dp))

                    // Works like the terms card, for the privacy page.
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable {
                            uriHandler.openUri("https://terminos.example/privacidad.html")
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, grisBorde)
                    ) {
                        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.PrivacyTip, null, tint = azulOscuro, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(10.dp))
                            Text("Política de privacidad", fontSize = 13.sp, color = Color(0xFF455A64), modifier = Modifier.weight(1f))
                            Icon(Icons.Default.OpenInNew, null, tint = Color.Gray, modifier = Modifier.size(15.dp))
                        }
                    }

                    Spacer(Modifier.height(32.dp))
                    Divider(color = grisBorde)
                    Spacer(Modifier.height(32.dp))

                    // ── Baja de cuenta ──────────────────────────────────────────
                    Text("Zona de peligro", color = Color(0xFFE53935), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))

                    // Either the flag from the view model or the local success flag shows the
                    // confirmation, and both hide the contract check below. The local flag keeps
                    // the card up even before bajaSolicitada changes.
                    if (bajaSolicitada || mostrarConfirmBaja) {
                        // The confirmation card. Once it shows, the reason field and the closure
                        // button are gone from this tab for as long as either flag stays true.
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9)),
                            border = BorderStroke(1.dp, verdeGarante.copy(alpha = 0.4f))
                        ) {
                            Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.CheckCircle, null, tint = verdeGarante, modifier = Modifier.size(36.dp))
                                Spacer(Modifier.height(8.dp))
                                Text("Solicitud de baja registrada", fontWeight = FontWeight.Bold, color = azulOscuro)
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "Recibirás una respuesta en tu correo. Una vez aprobada, tu cuenta quedará desactivada.",
                                    color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center
                                )
                            }
                        }
                    } else when (tieneContrato) {
                        // Shown while tieneContrato is null, with neither the reason field nor the
                        // button available.
                        null -> Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            border = BorderStroke(1.dp, grisBorde)
                        ) {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = azulOscuro)
                                Spacer(Modifier.width(10.dp))
                                Text("Verificando tu cuenta...", color = Color.Gray, fontSize = 12.sp)
                            }
                        }
                        // An active contract blocks closure, so this card replaces the reason
                        // field and the button.
                        true -> Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
                            border = BorderStroke(1.dp, Color(0xFFFF9800).copy(alpha = 0.5f))
                        ) {
                            Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.Lock, null, tint = Color(0xFFFF8C00), modifier = Modifier.size(36.dp))
                                Spacer(Modifier.height(8.dp))
                                Text("No podés solicitar la baja ahora", fontWeight = FontWeight.Bold, color = azulOscuro)
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    "Tu cuenta tiene al menos un contrato activo. Deberás esperar a que el contrato finalice o sea cancelado antes de solicitar la baja de tu cuenta.",
                                    color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center
                                )
                            }
                        }
                        // With no active contract, the reason field and the closure button appear.
                        false -> Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF5F5)),
                            border = BorderStroke(1.dp, Color(0xFFE53935).copy(alpha = 0.3f))
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(
                                    "Si solicitás la baja, tu cuenta será desactivada. Los datos y el historial contractual quedan registrados por razones legales y tributarias. Esta acción solo puede ser revertida por el equipo de AppEjemplo.",
                                    color = Color(0xFF78909C), fontSize = 12.sp
                                )
                                Spacer(Modifier.height(14.dp))
                                // An edit past 300 characters is discarded whole, the same rule as
                                // the other capped fields.
                                OutlinedTextField(
                                    value = motivoBaja,
                                    onValueChange = { if (it.length <= 300) motivoBaja = it },
                                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                                    label = { Text("Motivo (opcional)") },
                                    placeholder = { Text("¿Por qué querés darte de baja?") },
                                    maxLines = 3
                                )
                                // Counter for the 300 cap enforced in onValueChange.
                                Text("${motivoBaja.length}/300", modifier = Modifier.align(Alignment.End),
                                    color = Color.Gray, fontSize = 10.sp)
                                Spacer(Modifier.height(12.dp))
                                // This only opens the confirmation dialog. The request itself is
                                // sent from the dialog's confirm button.
                                Button(
                                    onClick = { mostrarDialogoBaja = true },
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
                                ) {
                                    Icon(Icons.Default.Warning, null, modifier = Modifier.size(14.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text("Solicitar baja de cuenta", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(32.dp))
                    Divider(color = grisBorde)
                    Spacer(Modifier.height(28.dp))

                    // ── Empresa ───────────────────────────────────────────────
                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, grisBorde)
                    ) {
                        // Fixed developer details with a link to an external profile.
                        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Business, null, tint = azulOscuro, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Estudio Ejemplo", color = azulOscuro, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Text("Consultora Ejemplo", color = Color.Gray, fontSize = 11.sp)
                            }
                            // Opens the profile through an ACTION_VIEW intent, while the website
                            // card below goes through the URI handler.
                            TextButton(onClick = {
                                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse("https://instagram.com/estudioejemplo")))
                            }) {
                                Icon(Icons.Default.OpenInNew, null, tint = azulOscuro, modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(4.dp)); Text("Instagram", color = azulOscuro, fontSize = 11.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, grisBorde)
                    ) {
                        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Language, null, tint = azulOscuro, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("appejemplo.example", color = azulOscuro, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Text("Sitio web oficial", color = Color.Gray, fontSize = 11.sp)
                            }
                            // Opens the website through the URI handler.
                            TextButton(onClick = { uriHandler.openUri("https://appejemplo.example") }) {
                                Icon(Icons.Default.OpenInNew, null, tint = azulOscuro, modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(4.dp)); Text("Abrir", color = azulOscuro, fontSize = 11.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The footer is fixed text, including the year.
                    Text("© 2025 AppEjemplo · Todos los derechos reservados\nDesarrollado por Estudio Ejemplo",
                        modifier = Modifier.fillMaxWidth(), color = Color.LightGray, fontSize = 11.sp,
                        textAlign = TextAlign.Center, lineHeight = 16.sp)
                }

                // Bottom spacing shared by every tab, including the out-of-range case.
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

// Row with a tinted circular icon, a small grey title and a value below it
@Composable
private fun FilaInfoApp(
    icono: ImageVector,
    titulo: String,
    valor: String,
    color: Color
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clip comes before background, so the 10%-alpha tint fills only the 36 dp circle and not
        // its square bounds.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // The description is null because the title and value beside the icon carry the
            // meaning for screen readers.
            Icon(icono, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
        }
        // A 12 dp gap separates the icon circle from the text column.
        Spacer(Modifier.width(12.dp))
        Column {
            // The small grey title sits above the value.
            Text(titulo, fontSize = 11.sp, color = Color.Gray)
            Text(valor, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = AzulOscuro)
        }
    }
}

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
            // A 3 dp gap separates the icon from the label.
            Spacer(Modifier.height(3.dp))
            // The label's color and weight follow sel: white and bold when selected, grey and
            // normal otherwise.
            Text(label,
                color      = if (sel) Color.White else Color.Gray,
                fontSize   = 10.sp,
                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
        }
    }
}

// Tarjeta de pregunta frecuente: al tocarla muestra u oculta la respuesta.
@Composable
private fun FaqCard(faq: FaqItem) {
    // Starts collapsed. The state lives only as long as this card stays in composition, so an open
    // answer closes again if the card leaves the screen's composition.
    var expandido by remember { mutableStateOf(false) }

    // The whole card is the tap target, not just the arrow icon.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { expandido = !expandido },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, if (expandido) azulOscuro.copy(alpha = 0.3f) else grisBorde)
    ) {
        // The inner 14 dp padding holds both the question row and the answer.
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because it only mirrors the open or closed
                // state; the question text carries the meaning.
                Icon(
                    if (expandido) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    null, modifier = Modifier.size(20.dp), tint = azulOscuro
                )
                // An 8 dp gap separates the arrow from the question text.
                Spacer(Modifier.width(8.dp))
                // Weight 1 lets long questions wrap beside the icon instead of pushing past the
                // card edge.
                Text(
                    faq.pregunta, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, color = azulOscuro,
                    modifier = Modifier.weight(1f)
                )
            }

            // The answer is composed only while expanded, and animates in and out.
            AnimatedVisibility(visible = expandido) {
                Spacer(Modifier.height(10.dp))
                Text(
                    faq.respuesta, fontSize = 12.sp, color = grisMid, lineHeight = 18.sp
                )
            }
        }
    }
}
