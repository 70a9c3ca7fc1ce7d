/*
 * Renders the tenant's home panel from a PanelInquilinoViewModel state flow as a spinner, an error
 * with retry, or the full content. The header with photo, greeting and logout is drawn in every
 * state: it is filled from the Success data when present and left blank otherwise. Data is
 * reloaded through cargarDatos each time the screen's lifecycle reaches ON_RESUME. A separate
 * unread-support flow only drives the badge on the Soporte entry. Navigation goes out through the
 * callbacks passed in, and both logout controls share one lambda that ends the AuthViewModel
 * session before calling onSalir.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

// Panel principal del inquilino: sus datos, su score, el estado de su perfil y sus solicitudes,
// el aviso de pago por vencer y los accesos a cada sección.
@Composable
fun PanelInquilinoScreen(
    onSalir: () -> Unit,
    onBuscarGarante: () -> Unit,
    onVerSolicitudes: () -> Unit,
    onVerDocumentos: () -> Unit,
    onEditarPerfil: () -> Unit,
    onVerPagos: () -> Unit,
    onMiBusqueda: () -> Unit,
    onSoporte: () -> Unit,
    onCalificaciones: () -> Unit,
    onVerScore: () -> Unit,
    viewModel: PanelInquilinoViewModel = viewModel(),
    authViewModel: AuthViewModel = viewModel()
) {
    // Collected as Compose state, so each new value from the view model recomposes the screen;
    // both the header and the when-branch below read it.
    val state by viewModel.state.collectAsState()
    // Kept apart from the panel state: it reaches the content only to decide whether the Soporte
    // card shows its badge, and it has no effect while loading or in error.
    val soporteNoLeido by viewModel.soporteNoLeido.collectAsState()

    // Al volver de otra pantalla el panel se recarga, para mostrar lo que cambió allí
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner disposes the old registration and adds a fresh
    // observer. Adding an observer to a lifecycle that is already resumed delivers ON_RESUME right
    // away, so cargarDatos also runs on the first display, not only on returning.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.cargarDatos()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's disposal result, which Compose invokes when the panel leaves
        // composition or the owner key changes; it receives the same owner and observer registered
        // above.
        PanelInquilinoLifecycleDisposable(lifecycleOwner, observer)
    }
    // Runs in a coroutine scoped to this composition: it starts once per view model instance and
    // is cancelled when the panel leaves the screen.
    LaunchedEffect(viewModel) { viewModel.escucharSoporte() }

    // La sesión se cierra antes de salir, como en el panel del garante
    val cerrarSesion = remember(authViewModel, onSalir) { { authViewModel.cerrarSesion(); onSalir() } }

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        // Null in the Loading and Error states, which leaves the header with the bare greeting
        // "Hola, ", no location line and no initial in the photo circle.
        val datos = (state as? PanelInquilinoState.Success)?.datos
        Box(modifier = Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A3A5C), azulOscuro)))
            .padding(horizontal = 16.dp, vertical = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FotoEncabezado(datos?.fotoPerfilUrl, datos?.nombre)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Hola, ${datos?.nombre ?: ""}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Blank parts are dropped before joining. For example, ciudad "Rosario" with a
                    // blank provincia shows just "Rosario", and two blank parts hide the line
                    // entirely.
                    val lugar = listOfNotNull(datos?.ciudad?.takeIf { it.isNotBlank() }, datos?.provincia?.takeIf { it.isNotBlank() })
                    if (lugar.isNotEmpty()) Text(lugar.joinToString(", "), color = Color.White.copy(0.7f), fontSize = 12.sp)
                }
                IconButton(onClick = cerrarSesion) {
                    Icon(Icons.Default.Logout, "Salir", tint = Color.White)
                }
            }
        }

        // Read from the RemoteConfig flow as this column recomposes, so a new config emission
        // updates the banner without touching the panel state.
        BannerAviso(RemoteConfig.config.collectAsState().value.aviso_inquilinos_texto)

        // Bound to s so each branch gets the smart-cast subtype; only Success passes its data and
        // the callbacks on to PanelInquilinoContenido.
        when (val s = state) {
            is PanelInquilinoState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            is PanelInquilinoState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.ErrorOutline, null, modifier = Modifier.size(48.dp), tint = Color.Red)
                    Spacer(Modifier.height(12.dp))
                    Text(s.mensaje, color = Color.Red)
                    Spacer(Modifier.height(12.dp))
                    // Retry uses the same cargarDatos call as the resume observer.
                    Button({ viewModel.cargarDatos() }, colors = ButtonDefaults.buttonColors(verdeGarante)) {
                        Text("Reintentar")
                    }
                }
            }
            is PanelInquilinoState.Success -> PanelInquilinoContenido(
                s.datos, soporteNoLeido, cerrarSesion, onBuscarGarante, onVerSolicitudes, onVerDocumentos,
                onEditarPerfil, onVerPagos, onMiBusqueda, onSoporte, onCalificaciones, onVerScore
            )
        }
    }
}

@Composable
private fun PanelInquilinoContenido(
    datos: DatosPanelInquilino,
    soporteNoLeido: Boolean,
    onCerrarSesion: () -> Unit,
    onBuscarGarante: () -> Unit,
    onVerSolicitudes: () -> Unit,
    onVerDocumentos: () -> Unit,
    onEditarPerfil: () -> Unit,
    onVerPagos: () -> Unit,
    onMiBusqueda: () -> Unit,
    onSoporte: () -> Unit,
    onCalificaciones: () -> Unit,
    onVerScore: () -> Unit
) {
    // The scroll modifier comes before the padding, so the 16dp inset scrolls with the content;
    // spacedBy puts 12dp between every card and button.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Aviso de pago: cuota por vencer en los próximos 10 días y sin pago acreditado este mes
        if (datos.tienePagoPendiente) {
            // The whole warning card is clickable and opens the same payments destination as the
            // Pagos entry further down.
            Card(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onVerPagos),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MarcoRedPale)
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Warning, null, tint = MarcoRed)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("Tenés un pago por vencer", color = MarcoRed, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text("Pagá la cuota de este mes antes del vencimiento.", color = MarcoRed, fontSize = 12.sp)
                    }
                }
            }
        }

        // Score
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Star, null, tint = Color(0xFFFFB300), modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(12.dp))
                Column {
                    Text("Tu score", color = Color.Gray, fontSize = 12.sp)
                    // Formatted with the device's default locale, so a score of 4.36 reads "4.4"
                    // or "4,4" depending on the decimal separator.
                    Text(String.format("%.1f", datos.scoreGeneral), color = azulOscuro, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }

        // Estado del perfil, la documentación, la búsqueda y las solicitudes
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // EstadoLinea takes its dot color from the boolean and its wording from the text,
                // so each pair here must agree.
                EstadoLinea(datos.verificado, if (datos.verificado) "Perfil verificado" else "Perfil sin verificar")
                EstadoLinea(datos.documentosCompletos,
                    if (datos.documentosCompletos) "Documentación completa" else "Documentación incompleta")
                // The if-expression after + supplies only the noun: 1 needed guarantor gives
                // "Búsqueda completa · 1 garante" and 3 gives "... 3 garantes". The count is
                // hidden while the search is incomplete.
                EstadoLinea(datos.busquedaCompleta,
                    if (datos.busquedaCompleta)
                        "Búsqueda completa · ${datos.cantidadGarantesNecesarios} " +
                                if (datos.cantidadGarantesNecesarios == 1) "garante" else "garantes"
                    else "Búsqueda sin completar")
                // Green only when at least one request is active; zero active requests shows the
                // amber dot.
                EstadoLinea(datos.solicitudesActivas > 0, "Solicitudes activas: ${datos.solicitudesActivas}")
                // The condition runs the other way from the line above: any pending request turns
                // the dot amber, and zero pending turns it green.
                EstadoLinea(datos.solicitudesPendientes == 0, "Solicitudes pendientes: ${datos.solicitudesPendientes}")
                // Shown only when true; no line marks the absence of a contract.
                if (datos.tieneContratoActivo) EstadoLinea(true, "Tenés un contrato activo")
            }
        }

        Button(
            onClick = onBuscarGarante,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)
        ) {
            Icon(Icons.Default.Search, null)
            Spacer(Modifier.width(8.dp))
            Text("Buscar garante", fontWeight = FontWeight.SemiBold)
        }

        AccionPanel(Icons.Default.Assignment, "Mis solicitudes", onVerSolicitudes)
        AccionPanel(Icons.Default.HomeWork, "Mi búsqueda", onMiBusqueda)
        AccionPanel(Icons.Default.Description, "Documentación", onVerDocumentos)
        AccionPanel(Icons.Default.Edit, "Editar perfil", onEditarPerfil)
        AccionPanel(Icons.Default.Payments, "Pagos", onVerPagos)
        AccionPanel(Icons.Default.Star, "Mi score", onVerScore)
        AccionPanel(Icons.Default.ThumbUp, "Calificaciones", onCalificaciones)
        // Only this entry passes badge, and its value comes from the unread-support flow rather
        // than from datos.
        AccionPanel(Icons.Default.SupportAgent, "Soporte", onSoporte, badge = soporteNoLeido)

        OutlinedButton(onClick = onCerrarSesion, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
            Text("Cerrar sesión", color = azulOscuro)
        }
        Spacer(Modifier.height(8.dp))
    }
}

// Foto de perfil del encabezado de cada panel, o la inicial del nombre mientras no haya foto
@Composable
internal fun FotoEncabezado(fotoPerfilUrl: String?, nombre: String?) {
    // Clipped before the background and content, so both the translucent fill and a loaded photo
    // are cut to the 48dp circle.
    Box(Modifier.size(48.dp).clip(CircleShape).background(Color.White.copy(0.15f)),
        contentAlignment = Alignment.Center) {
        // A null, empty or whitespace-only URL falls back to the initial instead of being handed
        // to AsyncImage.
        if (!fotoPerfilUrl.isNullOrBlank()) {
            AsyncImage(model = fotoPerfilUrl, contentDescription = "Foto de perfil",
                modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
        } else {
            // Takes the first character and uppercases it, so "ana" gives "A"; a null or empty
            // name leaves the circle empty.
            Text(nombre?.take(1)?.uppercase() ?: "", color = Color.White,
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun EstadoLinea(ok: Boolean, texto: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 8dp dot is green when ok and amber otherwise; the text color stays the same either
        // way.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (ok) verdeGarante else Color(0xFFFFA000)))
        Spacer(Modifier.width(8.dp))
        Text(texto, color = azulOscuro, fontSize = 13.sp)
    }
}

@Composable
private fun AccionPanel(icono: ImageVector, titulo: String, onClick: () -> Unit, badge: Boolean = false) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icono, null, tint = verdeGarante)
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the title fill the remaining width, which pushes the optional badge to
            // the right edge.
            Text(titulo, color = azulOscuro, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Respuesta de soporte sin leer
            if (badge) Badge(containerColor = MarcoRed) { Text("Nuevo", color = Color.White) }
        }
    }
}
