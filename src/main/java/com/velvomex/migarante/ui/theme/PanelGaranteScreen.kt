/*
 * Builds the guarantor's home panel. PanelGaranteScreen collects PanelGaranteViewModel's flows
 * and, on each ON_RESUME, reloads the panel data and restarts the support listener. It shows a
 * level-news dialog while a notification is pending and branches on the panel state, handing a
 * Success to PanelGaranteContent along with every navigation callback. PanelContenido draws a
 * scrolling panel from DatosPanel: a header with level and score, a remote-config banner, a
 * downgrade warning, the availability switch with capacity, a level-up card for the two lower
 * levels, and navigation tiles. It keeps no state of its own; every action is a callback, and the
 * private composables below render the level card and the tiles.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

// Nombre visible de cada nivel de capacidad
internal fun nombreNivel(nivel: String): String = when (nivel) {
    "basico"     -> "Básico"
    "plata"      -> "Plata"
    "oro"        -> "Oro"
    "premium"    -> "Premium"
    "suspendido" -> "Suspendido"
    else         -> nivel.replaceFirstChar { it.uppercase() }
}

// ─── Pantalla principal del garante ───────────────────────────────────────────
@Composable
fun PanelGaranteScreen(
    onCerrarSesion: () -> Unit,
    onVerScore: () -> Unit,
    onVerSolicitudes: () -> Unit,
    onEditarPerfil: () -> Unit,
    onVerDocumentacion: () -> Unit,
    onVerGanancias: () -> Unit,
    onSoporte: () -> Unit,
    onCalificaciones: () -> Unit,
    model: AuthViewModel = viewModel(),
    panelViewModel: PanelGaranteViewModel = viewModel()
) {
    // The panel state and pending notification are unwrapped with by, while the next two flows
    // stay as State objects and are passed down in that form.
    val state by panelViewModel.state.collectAsState()
    val notificacion by panelViewModel.notificacionPendiente.collectAsState()
    val solicitudNivelLoading = panelViewModel.solicitudNivelLoading.collectAsState()
    val soporteNoLeido = panelViewModel.soporteNoLeido.collectAsState()
    // The coroutine scope and snackbar host state are created here and handed on to the Success
    // content; the host state also feeds the Scaffold's SnackbarHost.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Cada vez que el panel vuelve a primer plano se recargan los datos y se escucha soporte
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. An observer added to an
    // already resumed lifecycle receives the events up to the current state, ON_RESUME included,
    // so the first load also goes through this path.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                panelViewModel.cargarDatos()
                panelViewModel.escucharSoporte()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect block must end with a DisposableEffectResult, which this call returns for the
        // given owner and observer.
        PanelGaranteLifecycleDisposable(lifecycleOwner, observer)
    }

    // Aviso de subida, rechazo o baja de nivel
    notificacion?.let { texto ->
        AlertDialog(
            onDismissRequest = { panelViewModel.limpiarNotificacion() },
            icon = { Icon(Icons.Default.Star, null, tint = verdeGarante) },
            shape = RoundedCornerShape(16.dp),
            title = { Text("Novedades de tu nivel", fontWeight = FontWeight.Bold, color = azulOscuro) },
            text = { Text(texto) },
            confirmButton = {
                TextButton(onClick = { panelViewModel.limpiarNotificacion() }) { Text("Entendido") }
            }
        )
    }

    // The notification dialog above appears whatever the panel state is, and both dismissing it
    // and Entendido clear it through limpiarNotificacion. innerPadding is applied to the loading
    // and error views and passed on to the Success content.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = grisClaro
    ) { innerPadding ->
        when (val s = state) {
            is PanelState.Loading -> Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            is PanelState.Error -> Column(
                Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(s.mensaje, color = MarcoRed)
                Spacer(Modifier.height(12.dp))
                // Retry calls only cargarDatos and does not restart the support listener.
                Button(onClick = { panelViewModel.cargarDatos() }) { Text("Reintentar") }
            }
            is PanelState.Success -> PanelGaranteContent(
                panel = s.datos,
                model = model,
                onCerrarSesion = onCerrarSesion,
                onVerScore = onVerScore,
                onVerSolicitudes = onVerSolicitudes,
                onEditarPerfil = onEditarPerfil,
                onVerDocumentacion = onVerDocumentacion,
                onVerGanancias = onVerGanancias,
                onSoporte = onSoporte,
                onCalificaciones = onCalificaciones,
                panelViewModel = panelViewModel,
                scope = scope,
                snackbarHostState = snackbarHostState,
                solicitudNivelLoading = solicitudNivelLoading,
                soporteNoLeido = soporteNoLeido,
                innerPadding = innerPadding
            )
        }
    }
}

// ─── Contenido del panel ──────────────────────────────────────────────────────
@Composable
internal fun PanelContenido(
    panel: DatosPanel,
    onCerrarSesion: () -> Unit,
    onVerScore: () -> Unit,
    onVerSolicitudes: () -> Unit,
    onEditarPerfil: () -> Unit,
    onVerDocumentacion: () -> Unit,
    onVerGanancias: () -> Unit,
    onSoporte: () -> Unit,
    onVerCalificaciones: () -> Unit,
    onToggleDisponible: () -> Unit,
    onSolicitarSubida: () -> Unit,
    solicitudNivelLoading: Boolean,
    soporteNoLeido: Boolean,
    bajaNivelMotivo: String?
) {
    // The header and the body scroll together as one column.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // ── Encabezado: nombre, nivel y score ─────────────────────────────────
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFF1A3A5C), azulOscuro)))
                .padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // FotoEncabezado receives the photo URL and the first name.
                FotoEncabezado(panel.fotoPerfilUrl, panel.nombre)
                Spacer(Modifier.width(12.dp))
                // trim removes the separating space when nombre or apellido is empty.
                Text(
                    "${panel.nombre} ${panel.apellido}".trim(),
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
                if (panel.verificado) {
                    Spacer(Modifier.width(6.dp))
                    // The verified icon appears only when panel.verificado is true.
                    Icon(Icons.Default.Verified, "Verificado", tint = Color(0xFF4CAF50), modifier = Modifier.size(18.dp))
                }
            }
            // The location line is left out when both city and province are blank.
            if (panel.ciudad.isNotBlank() || panel.provincia.isNotBlank()) {
                Text(
                    listOf(panel.ciudad, panel.provincia).filter { it.isNotBlank() }.joinToString(", "),
                    color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The level code is turned into its display name by nombreNivel, shown on a green
                // pill.
                Text(
                    "Nivel ${nombreNivel(panel.nivelCapacidad)}",
                    color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(verdeGarante, RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
                Spacer(Modifier.width(12.dp))
                // String.format uses the default locale, so a score of 4.25 prints as 4.3 in some
                // locales and 4,3 in others. The review count follows in parentheses.
                Text(
                    "⭐ ${String.format("%.1f", panel.scoreGeneral)}",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(6.dp))
                Text("(${panel.cantidadResenas} reseñas)", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            }
        }

        // The banner text is collected from RemoteConfig.config during composition, so a config
        // update recomposes this line.
        BannerAviso(RemoteConfig.config.collectAsState().value.aviso_garantes_texto)

        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // ── Aviso de baja de nivel ────────────────────────────────────────
            if (!bajaNivelMotivo.isNullOrBlank()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MarcoRedPale),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Warning, null, tint = MarcoRed)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text("Tu nivel bajó", fontWeight = FontWeight.Bold, color = MarcoRed)
                            Text(bajaNivelMotivo, fontSize = 13.sp, color = MarcoInkDark)
                        }
                    }
                }
            }

            // ── Disponibilidad y capacidad ────────────────────────────────────
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(14.dp)) {
                Column(Modifier.padding(16.dp)) {
                    // The whole row is toggleable with Role.Switch while the Switch has a null
                    // onCheckedChange. A tap anywhere on the row goes through one handler, and
                    // accessibility sees a single switch. onToggleDisponible ignores the new
                    // value, so the caller decides the result.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .toggleable(value = panel.disponible, role = Role.Switch, onValueChange = { onToggleDisponible() }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Recibir nuevas solicitudes",
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold, color = azulOscuro
                        )
                        Switch(
                            checked = panel.disponible,
                            onCheckedChange = null,
                            colors = SwitchDefaults.colors(checkedTrackColor = verdeGarante)
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Example: 2 active tenants at a capacity of 5 reads "2 de 5".
                    Text(
                        "Inquilinos activos: ${panel.inquilinosActivos} de ${panel.capacidadMaxima}",
                        fontSize = 13.sp, color = grisMid
                    )
                    // Suspension is checked first, so a suspended account at full capacity shows
                    // only the suspension text. With active tenants equal to or above capacity,
                    // such as 5 of 5, the capacity text appears; otherwise nothing is shown.
                    when {
                        panel.nivelCapacidad == "suspendido" -> Text(
                            "Tu cuenta está suspendida: no podés recibir solicitudes.",
                            fontSize = 12.sp, color = MarcoRed
                        )
                        panel.inquilinosActivos >= panel.capacidadMaxima -> Text(
                            "Alcanzaste tu capacidad máxima.",
                            fontSize = 12.sp, color = MarcoRed
                        )
                    }
                }
            }

            // ── Subida de nivel ───────────────────────────────────────────────
            if (panel.nivelCapacidad == "basico" || panel.nivelCapacidad == "plata") {
                // Shown only for basico, which offers Plata, and for plata, which offers Oro.
                // enRevision is true only while solicitudNivelEstado is pendiente_aprobacion.
                CardSubidaNivel(
                    nivelSiguiente = if (panel.nivelCapacidad == "basico") "Plata" else "Oro",
                    enRevision = panel.solicitudNivelEstado == "pendiente_aprobacion",
                    cargando = solicitudNivelLoading,
                    onSolicitar = onSolicitarSubida
                )
            }

            // ── Accesos ───────────────────────────────────────────────────────
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TilePanel(Icons.Default.Star, "Mi score", "Desglose y reseñas", onVerScore, Modifier.weight(1f))
                // The badge shows only when the pending count is positive, and it shows the count
                // itself.
                TilePanel(
                    Icons.Default.Inbox, "Solicitudes", "${panel.solicitudesPendientes} pendientes", onVerSolicitudes,
                    Modifier.weight(1f), badge = if (panel.solicitudesPendientes > 0) "${panel.solicitudesPendientes}" else null
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TilePanel(Icons.Default.Edit, "Editar perfil", "Tus datos", onEditarPerfil, Modifier.weight(1f))
                TilePanel(
                    Icons.Default.Description, "Documentación",
                    if (panel.verificado) "Verificada" else "Pendiente de verificación",
                    onVerDocumentacion, Modifier.weight(1f)
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TilePanel(Icons.Default.AttachMoney, "Ganancias", "Cobros por mes", onVerGanancias, Modifier.weight(1f))
                // Soporte shows a "Nuevo" badge while soporteNoLeido is true.
                TilePanel(
                    Icons.Default.SupportAgent, "Soporte", "Ayuda y tickets", onSoporte,
                    Modifier.weight(1f), badge = if (soporteNoLeido) "Nuevo" else null
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TilePanel(Icons.Default.RateReview, "Calificaciones", "Calificá a tus inquilinos", onVerCalificaciones, Modifier.weight(1f))
                // The weighted spacer keeps the lone tile at half width, like the tiles in the
                // rows above.
                Spacer(Modifier.weight(1f))
            }

            // The logout button only calls onCerrarSesion; the sign-out work belongs to that
            // callback.
            OutlinedButton(
                onClick = onCerrarSesion,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp)
            ) {
                Icon(Icons.AutoMirrored.Filled.Logout, null, tint = MarcoRed, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Cerrar sesión", color = MarcoRed)
            }
        }
    }
}

// ─── Subcomponentes ───────────────────────────────────────────────────────────
@Composable
private fun CardSubidaNivel(
    nivelSiguiente: String,
    enRevision: Boolean,
    cargando: Boolean,
    onSolicitar: () -> Unit
) {
    // The review notice appears only when enRevision is true. The button is disabled while
    // cargando, and its label comes from SolicitudNivelButtonContent with the same flag and level
    // name.
    Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text("Subí de nivel", fontWeight = FontWeight.Bold, color = azulOscuro)
            Text(
                "Con nivel $nivelSiguiente podés garantizar a más inquilinos.",
                fontSize = 13.sp, color = grisMid
            )
            if (enRevision) {
                Spacer(Modifier.height(4.dp))
                Text("⏳ Tu solicitud de ascenso está en revisión.", fontSize = 13.sp, color = azulOscuro)
            }
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = onSolicitar,
                enabled = !cargando,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
            ) { SolicitudNivelButtonContent(cargando = cargando, nivelSiguiente = nivelSiguiente) }
        }
    }
}

@Composable
private fun TilePanel(
    icono: ImageVector,
    titulo: String,
    detalle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badge: String? = null
) {
    // A Card with onClick makes the whole tile clickable, not just the icon or title.
    Card(
        onClick = onClick,
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(14.dp)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icono, null, tint = verdeGarante, modifier = Modifier.size(22.dp))
                // The weighted spacer pushes the badge to the end of the row, opposite the icon.
                Spacer(Modifier.weight(1f))
                // A null badge draws nothing, leaving the icon alone in the row.
                if (badge != null) {
                    Text(
                        badge, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .background(MarcoRed, RoundedCornerShape(50))
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // The bold title sits above the grey detail line.
            Text(titulo, fontWeight = FontWeight.Bold, color = azulOscuro, fontSize = 14.sp)
            Text(detalle, color = grisMid, fontSize = 12.sp)
        }
    }
}
