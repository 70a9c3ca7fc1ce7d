/*
 * Builds the panel for the signed-in user from that user's "garantes" document and related
 * Firestore collections, and publishes it through a StateFlow. It also keeps two live listeners:
 * one for level notifications and one for support items. The constructor starts cargarDatos and
 * escucharNotificaciones, while escucharSoporte must be called by the UI. cargarDatos reads the
 * profile, counts "activa" and "pendiente" solicitudes and pending level tasks, writes corrected
 * inquilinosActivos and disponible values back, and then emits Success or Error.
 * solicitarSubidaNivel and toggleDisponible reload through cargarDatos after their writes, and
 * onCleared removes both listeners.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PanelGaranteViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Starts as Loading and is only changed by cargarDatos and by a failed toggleDisponible. A
     * reload never sets Loading again, so the previous Success stays visible while new data is
     * fetched.
     */
    private val _state = MutableStateFlow<PanelState>(PanelState.Loading)
    val state: StateFlow<PanelState> = _state

    /**
     * The registrations are kept so that onCleared can remove them and escucharSoporte can replace
     * its own.
     */
    private var soporteListener: ListenerRegistration? = null
    private var notificacionesListener: ListenerRegistration? = null

    /**
     * True while any ticket or report has a reply newer than its read time. Only escucharSoporte
     * writes it.
     */
    private val _soporteNoLeido = MutableStateFlow(false)
    val soporteNoLeido: StateFlow<Boolean> = _soporteNoLeido

    /**
     * True only while solicitarSubidaNivel is running. The finally block resets it on every exit,
     * including the no-session return.
     */
    private val _solicitudNivelLoading = MutableStateFlow(false)
    val solicitudNivelLoading: StateFlow<Boolean> = _solicitudNivelLoading

    // Popup de notificación de nivel
    private val _notificacionPendiente = MutableStateFlow<String?>(null)
    /**
     * Holds the "cuerpo" text of one unread level notification until limpiarNotificacion clears
     * it. Null means there is no popup to show.
     */
    val notificacionPendiente: StateFlow<String?> = _notificacionPendiente

    init {
        cargarDatos()
        escucharNotificaciones()
    }

    /**
     * Listens to the user's unread items and picks the first one whose tipo is one of three level
     * types. Marking that item read drops it from the "leida == false" query, so the next snapshot
     * may show the next level item in its place. Without a signed-in user, nothing is registered.
     */
    fun escucharNotificaciones() {
        val uid = auth.currentUser?.uid ?: return
        notificacionesListener = db.collection("notificaciones")
            .document(uid)
            .collection("items")
            .whereEqualTo("leida", false)
            .addSnapshotListener { snap, _ ->
                val nivelNotif = snap?.documents?.firstOrNull { doc ->
                    val tipo = doc.getString("tipo") ?: ""
                    // A missing tipo becomes "", which matches none of the types, so that item is
                    // skipped.
                    tipo == "subida_nivel" || tipo == "rechazo_nivel" || tipo == "baja_nivel"
                } ?: return@addSnapshotListener

                // If the item has no "cuerpo" field, this sets null and no popup appears.
                _notificacionPendiente.value = nivelNotif.getString("cuerpo")

                // Marcar como leída
                viewModelScope.launch {
                    // A failed update is ignored, so the item stays unread and can be picked again
                    // by a later snapshot.
                    try {
                        db.collection("notificaciones")
                            .document(uid)
                            .collection("items")
                            .document(nivelNotif.id)
                            .update("leida", true).await()
                    } catch (_: Exception) {}
                }
            }
    }

    /**
     * Only clears the local popup text. The Firestore item was already marked read when it was
     * shown.
     */
    fun limpiarNotificacion() {
        _notificacionPendiente.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // Safe calls are needed because either listener may never have been registered.
        soporteListener?.remove()
        notificacionesListener?.remove()
    }

    /**
     * Removes any earlier registration first, so repeated calls leave only one ticket listener
     * active.
     */
    fun escucharSoporte() {
        val uid = auth.currentUser?.uid ?: return
        soporteListener?.remove()
        soporteListener = db.collection("tickets")
            .whereEqualTo("uid", uid)
            .addSnapshotListener { snap, error ->
                if (error != null) return@addSnapshotListener
                // Errors and empty snapshots leave soporteNoLeido unchanged.
                if (snap == null) return@addSnapshotListener

                // Verificar tickets
                val ticketNoLeido = snap.documents.any { doc ->
                    doc.getString("estado") == "respondido" &&
                            (doc.getLong("leidoEn") ?: 0L) < (doc.getLong("ultimaFecha") ?: 0L)
                }
                // A ticket counts as unread when its estado is "respondido" and leidoEn <
                // ultimaFecha, with missing values read as 0. For example, no leidoEn and
                // ultimaFecha 500 gives 0 < 500, so the ticket is unread.
                if (ticketNoLeido) {
                    _soporteNoLeido.value = true
                    // Returning here skips the reports query, since one unread ticket is enough to
                    // set the flag.
                    return@addSnapshotListener
                }

                // Verificar reportes
                db.collection("reportes")
                    .whereEqualTo("uid", uid)
                    .get()
                    .addOnSuccessListener { rSnap ->
                        val reporteNoLeido = rSnap.documents.any { doc ->
                            @Suppress("UNCHECKED_CAST")
                            val msgs = doc.get("mensajes") as? List<Map<String, Any>> ?: return@any false
                            // A report counts as unread when mensajes is a non-empty list and
                            // leidoEn < respondidoEn. A missing or non-list mensajes counts as
                            // read.
                            msgs.isNotEmpty() && (doc.getLong("leidoEn") ?: 0L) < (doc.getLong("respondidoEn") ?: 0L)
                        }
                        // This can write false, which clears the flag once neither tickets nor
                        // reports are unread. Reports are only read again on the next ticket
                        // snapshot.
                        _soporteNoLeido.value = reporteNoLeido
                    }
                    .addOnFailureListener { }
            }
    }

    fun cargarDatos() {
        // Any exception, such as no session or a failed read or write, ends in PanelState.Error
        // with its message.
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesión")

                val doc = db.collection("garantes").document(uid).get().await()

                // ---- SCORING ----
                @Suppress("UNCHECKED_CAST")
                val scoreRaw = (doc.get("scoring") as? Map<String, Any?>)
                    ?.mapValues { (it.value as? Number)?.toDouble() ?: 5.0 }
                // Each non-numeric score becomes 5.0, and no missing keys are added. For example,
                // {cumplimiento=8, respuesta="x"} becomes {cumplimiento=8.0, respuesta=5.0}. Only
                // a missing or non-map "scoring" field gets all five defaults.
                val scoring = scoreRaw ?: mapOf(
                    "cumplimiento"   to 5.0,
                    "documentacion"  to 5.0,
                    "calificaciones" to 5.0,
                    "respuesta"      to 5.0,
                    "antiguedad"     to 5.0
                )

                // ---- DATOS BÁSICOS ----
                val nombre           = doc.getString("nombre") ?: ""
                val apellido         = doc.getString("apellido") ?: ""
                val provincia        = doc.getString("provincia") ?: ""
                val ciudad           = doc.getString("ciudad") ?: ""
                val tipoGarantia     = doc.getString("tipoGarantia") ?: "recibo_sueldo"
                val modalidadComision = doc.getString("modalidadComision") ?: "mensual"
                val comisionPorcentaje = doc.getString("comisionPorcentaje") ?: ""
                val scoreGeneral     = doc.getDouble("scoreGeneral") ?: 5.0
                val nivelCapacidad   = doc.getString("nivelCapacidad") ?: "basico"

                // Recalcular inquilinos activos desde solicitudes reales
                val garanteUid = auth.currentUser?.uid ?: ""
                val activasSnap = db.collection("solicitudes")
                    .whereEqualTo("garanteUid", garanteUid)
                    .whereEqualTo("estado", "activa")
                    .get().await()
                // The live count wins over the stored counter. For example, a stored 3 with 2
                // active solicitudes writes 2 back.
                val activos = activasSnap.size()
                val inquilinosActivos = (doc.getLong("inquilinosActivos") ?: 0).toInt()
                val inquilinosRealesDiferentes = activos != inquilinosActivos
                if (inquilinosRealesDiferentes) {
                    db.collection("garantes").document(garanteUid)
                        .update("inquilinosActivos", activos).await()
                }
                // Defaults to 1 when the field is missing.
                val capacidadMaxima   = (doc.getLong("capacidadMaxima") ?: 1).toInt()

                // Verificar capacidad real leyendo solicitudes reales
                val uid2 = auth.currentUser?.uid ?: ""
                val capacidadSnap = db.collection("solicitudes")
                    .whereEqualTo("garanteUid", uid2)
                    .whereEqualTo("estado", "activa")
                    .get().await()
                // This value drives the availability check below, while activos feeds the panel
                // count.
                val activasActuales = capacidadSnap.size()

                val disponible = doc.getBoolean("disponible") ?: true

                // A tope de capacidad o suspendido: se desactiva la disponibilidad
                val disponibleFinal = if (!disponible || activasActuales < capacidadMaxima && nivelCapacidad != "suspendido") {
                    disponible
                } else {
                    db.collection("garantes").document(uid)
                        .update("disponible", false).await()
                    false
                }
                val verificado       = doc.getBoolean("verificado") ?: false
                val cantidadResenas  = (doc.getLong("cantidadResenas") ?: 0).toInt()
                val fotoPerfilUrl    = doc.getString("fotoPerfilUrl") ?: ""

                // Pendientes del garante
                val pendientesSnap = db.collection("solicitudes")
                    .whereEqualTo("garanteUid", uid)
                    .whereEqualTo("estado", "pendiente")
                    .get().await()
                val pendientes = pendientesSnap.size()

                // Estado subida de nivel
                val tareasSnap = db.collection("tareas_resumen")
                    .whereEqualTo("garanteUid", uid)
                    .whereEqualTo("tipo", "subida_nivel_garante")
                    .whereEqualTo("estado", "pendiente_aprobacion")
                    .get().await()
                // Only "pendiente_aprobacion" or null, depending on whether any matching task
                // exists.
                val estadoSubida = if (!tareasSnap.isEmpty) "pendiente_aprobacion" else null

                val bajaNivelMotivo = doc.getString("bajaNivelMotivo")
                val datos = DatosPanel(
                    nombre           = nombre,
                    apellido         = apellido,
                    provincia        = provincia,
                    ciudad           = ciudad,
                    tipoGarantia     = tipoGarantia,
                    modalidadComision = modalidadComision,
                    comisionPorcentaje = comisionPorcentaje,
                    scoreGeneral     = scoreGeneral,
                    scoring          = scoring,
                    nivelCapacidad   = nivelCapacidad,
                    inquilinosActivos = activos,  // conteo real
                    capacidadMaxima  = capacidadMaxima,
                    disponible       = disponibleFinal,
                    verificado       = verificado,
                    cantidadResenas  = cantidadResenas,
                    fotoPerfilUrl    = fotoPerfilUrl,
                    solicitudesPendientes = pendientes,
                    solicitudNivelEstado = estadoSubida,
                    bajaNivelMotivo  = bajaNivelMotivo
                )

                // Success is published only after every read and write above has completed.
                _state.value = PanelState.Success(datos)

            } catch (e: Exception) {
                _state.value = PanelState.Error(e.message ?: "Error al cargar datos")
            }
        }
    }

    /**
     * Reports the outcome as a user-facing message through onResultado and toggles
     * solicitudNivelLoading around the call.
     */
    fun solicitarSubidaNivel(onResultado: (String) -> Unit) {
        viewModelScope.launch {
            _solicitudNivelLoading.value = true
            try {
                val uid = auth.currentUser?.uid
                    ?: run { onResultado("Sin sesión activa"); return@launch }

                val resultado = ScoringManager.solicitarSubidaNivel(uid)

                // Any code not listed here, including an unexpected one, gets the generic error
                // message.
                val mensaje = when (resultado) {
                    "nivel_maximo"       -> "⭐ Ya estás en el nivel máximo."
                    "ok"                 -> "✅ Solicitud enviada. El equipo de MiGarante la revisará pronto."
                    "ya_solicitado"      -> "⏳ Ya tenés una solicitud pendiente. Te notificaremos cuando sea evaluada."
                    "score_insuficiente" -> "📊 Tu score actual no alcanza el mínimo para solicitar la subida. Seguí mejorando."
                    "suspendido"         -> "🚫 Tu cuenta está suspendida: no podés solicitar una subida de nivel."
                    else                 -> "❌ Hubo un error. Intentá de nuevo más tarde."
                }

                onResultado(mensaje)

                // Actualizar estado en el panel si se envió exitosamente
                if (resultado == "ok") cargarDatos()

            } finally {
                _solicitudNivelLoading.value = false
            }
        }
    }

    /**
     * Uses the caller's values rather than re-reading Firestore, and returns silently when there
     * is no user, the level is "suspendido", or the user is at capacity. For example, 2 active of
     * 2 means no write in either direction, but cargarDatos has already stored false in that case.
     */
    fun toggleDisponible(
        actual: Boolean,
        inquilinosActivos: Int,
        capacidadMaxima: Int,
        nivelCapacidad: String
    ) {
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: return@launch
                // No se cambia si está suspendido o a tope de capacidad.
                if (nivelCapacidad == "suspendido") return@launch
                if (inquilinosActivos >= capacidadMaxima) return@launch
                db.collection("garantes").document(uid)
                    .update("disponible", !actual).await()
                // Reloads so the panel reflects the stored value. If the update fails, the panel
                // shows the error, as a failed load does.
                cargarDatos()
            } catch (e: Exception) {
                _state.value = PanelState.Error(e.message ?: "Error al cambiar la disponibilidad")
            }
        }
    }
}
