/*
 * Keeps a live list of the requests addressed to the signed-in user as guarantor, and lets that
 * user accept or reject a request or upload a signed contract for it. A Firestore snapshot
 * listener filtered by garanteUid hands each snapshot to procesarSnapshot, which reads every
 * tenant's profile for location and publishes a Success state. Each action moves accionState from
 * Loading to Success or Error, then calls cargarSolicitudes again, which replaces the listener.
 * The filter lives in its own flow, while procesarSnapshot keeps the filter held in the previous
 * Success state, or "pendiente".
 */
package com.velvomex.migarante.ui.theme

import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * ViewModel para el rol GARANTE — gestiona sus solicitudes recibidas.
 * Usa un snapshot listener único y un filtro por estado.
 */
class SolicitudesViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    /**
     * Internal so the top-level procesarSnapshot can read the inquilinos collection through it.
     */
    internal val db  = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()
    /**
     * Holds the single active registration: cargarSolicitudes replaces it and onCleared removes
     * it.
     */
    private var listener: ListenerRegistration? = null

    /**
     * Internal so procesarSnapshot can publish the Success state.
     */
    internal val _state = MutableStateFlow<SolicitudesState>(SolicitudesState.Loading)
    val state: StateFlow<SolicitudesState> = _state

    private val _accionState = MutableStateFlow<AccionState>(AccionState.Idle)
    val accionState: StateFlow<AccionState> = _accionState

    /**
     * Starts at "pendiente"; setFiltro changes only this flow.
     */
    private val _filtro = MutableStateFlow("pendiente")
    val filtro: StateFlow<String> = _filtro

    /**
     * With no signed-in user, the state stays Loading because cargarSolicitudes returns early.
     */
    init { cargarSolicitudes() }

    fun cargarSolicitudes() {
        // Without a session, the function returns before touching the state or the existing
        // listener.
        val uid = auth.currentUser?.uid ?: return
        Log.d("SolicitudesVM", "Cargando solicitudes para UID garante: $uid")
        _state.value = SolicitudesState.Loading
        // Removing the old registration first keeps only one listener, so reloads after actions
        // don't stack duplicate callbacks.
        listener?.remove()
        listener = db.collection("solicitudes")
            .whereEqualTo("garanteUid", uid)
            .addSnapshotListener { snap, error ->
                if (error != null) {
                    Log.e("SolicitudesVM", "Firestore error: ${error.code} - ${error.message}")
                    // The error is published and the callback stops; the registration itself is
                    // left in place.
                    _state.value = SolicitudesState.Error("Error Firestore: ${error.code} - ${error.message}")
                    return@addSnapshotListener
                }
                // A null snapshot with no error leaves the current state as it is.
                if (snap == null) return@addSnapshotListener
                
                Log.d("SolicitudesVM", "Snapshot recibido: ${snap.documents.size} docs")
                
                // The listener callback can't suspend, so processing runs in viewModelScope. Each
                // snapshot launches its own coroutine, and with quick successive snapshots,
                // whichever finishes last decides the published list.
                viewModelScope.launch {
                    try {
                        procesarSnapshot(snap, this@SolicitudesViewModel)
                    } catch (e: Exception) {
                        Log.e("SolicitudesVM", "Error procesando snapshot: ${e.message}")
                        _state.value = SolicitudesState.Error("Error al procesar datos: ${e.message}")
                    }
                }
            }
    }

    /**
     * Removing the listener here stops Firestore callbacks once the ViewModel's scope is
     * cancelled.
     */
    override fun onCleared() { super.onCleared(); listener?.remove() }

    fun setFiltro(filtro: String) { _filtro.value = filtro }

    // ── Acción: Aceptar solicitud ──────────────────────────────────────────
    fun aceptarSolicitud(solicitudId: String) {
        // Set before launching so the UI sees Loading immediately.
        _accionState.value = AccionState.Loading
        viewModelScope.launch {
            try {
                val garanteUid = auth.currentUser?.uid ?: throw Exception("Sin sesión")
                val ahora = System.currentTimeMillis()
                // 48 × 60 × 60 × 1000 = 172,800,000 ms, so with ahora = 1,000,000 the deadline is
                // 173,800,000.
                val dias48h = 48L * 60L * 60L * 1000L
                // fechaRespuesta takes a second clock reading, so it can differ by a few
                // milliseconds from the ahora used for fechaLimite.
                db.collection("solicitudes").document(solicitudId).update(
                    mapOf(
                        "estado"        to "aceptada",
                        "fechaRespuesta" to System.currentTimeMillis(),
                        "fechaLimite"   to (ahora + dias48h)
                    )
                ).await()
                // Recalcular scoring del garante; un fallo aquí no anula la aceptación
                try {
                    // Swallowed on failure; the acceptance is already written.
                    ScoringManager.recalcularScoreGarante(garanteUid)
                } catch (_: Exception) {}
                _accionState.value = AccionState.Success
                // Re-registering sets state to Loading until the next snapshot arrives.
                cargarSolicitudes()
            } catch (e: Exception) {
                // Catches a missing session or a failed update; the message falls back to a fixed
                // text when it is null.
                _accionState.value = AccionState.Error(e.message ?: "Error al aceptar")
            }
        }
    }

    // ── Acción: Rechazar solicitud ─────────────────────────────────────────
    fun rechazarSolicitud(
        solicitudId: String,
        motivo: String,
        inquilinoUid: String
    ) {
        _accionState.value = AccionState.Loading
        viewModelScope.launch {
            try {
                val garanteUid = auth.currentUser?.uid ?: throw Exception("Sin sesión")
                val ahora = System.currentTimeMillis()
                // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
                val dias30 = 30L * 24L * 60L * 60L * 1000L

                db.collection("solicitudes").document(solicitudId).update(
                    mapOf(
                        "estado"        to "rechazada",
                        "motivoRechazo" to motivo,
                        "fechaRespuesta" to System.currentTimeMillis()
                    )
                ).await()

                // Solo crear bloqueo si inquilinoUid no está vacío
                if (inquilinoUid.isNotBlank()) {
                    // The id joins tenant and guarantor, so a repeated rejection of the same
                    // tenant overwrites the block and resets vencimiento. If this write fails, the
                    // state becomes Error even though the request is already marked rejected.
                    db.collection("bloqueos_solicitud")
                        .document("${inquilinoUid}_${garanteUid}")
                        .set(mapOf(
                            "inquilinoUid" to inquilinoUid,
                            "garanteUid"   to garanteUid,
                            "vencimiento"  to (ahora + dias30),
                            "motivoRechazo" to motivo,
                            "fechaRechazo" to System.currentTimeMillis()
                        )).await()
                }

                // Recalcular scoring del garante; un fallo aquí no anula el rechazo
                try {
                    // Swallowed on failure; the rejection and block are already written.
                    ScoringManager.recalcularScoreGarante(garanteUid)
                } catch (_: Exception) {}

                _accionState.value = AccionState.Success
                cargarSolicitudes()
            } catch (e: Exception) {
                _accionState.value = AccionState.Error(e.message ?: "Error al rechazar")
            }
        }
    }

    /**
     * Lets the UI return to Idle after it has handled a Success or Error.
     */
    fun resetAccion() { _accionState.value = AccionState.Idle }

    // ── Subir contrato firmado ─────────────────────────────────────────────
    fun subirContrato(
        solicitudId: String,
        uri: Uri,
        onExito: () -> Unit,
        onError: (String) -> Unit
    ) {
        _accionState.value = AccionState.Loading
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")
                // The uid and timestamp make each upload for the same request a distinct object;
                // the extension is always .jpg.
                val path = "contratos/$solicitudId/${uid}_${System.currentTimeMillis()}.jpg"
                val ref = storage.reference.child(path)
                // The upload must finish before the download URL exists.
                ref.putFile(uri).await()
                val url = ref.downloadUrl.await().toString()
                // Obtener uids de la solicitud para las tareas
                val solDoc = db.collection("solicitudes").document(solicitudId).get().await()
                // Moves the request to "en_revision" with the contract URL attached.
                db.collection("solicitudes").document(solicitudId).update(
                    mapOf(
                        "estado"         to "en_revision",
                        "contratoUrl"    to url,
                        "fechaContrato"  to System.currentTimeMillis()
                    )
                ).await()
                // Crear tarea de contrato en tareas_resumen
                try {
                    // The fixed id contrato_<solicitudId> means a later upload overwrites the
                    // task. A failure here is swallowed, and a missing inquilinoUid is stored as
                    // "".
                    db.collection("tareas_resumen")
                        .document("contrato_$solicitudId")
                        .set(mapOf(
                            "tipo"          to "contrato",
                            "solicitudId"   to solicitudId,
                            "contratoUrl"   to url,
                            "inquilinoUid"  to (solDoc.getString("inquilinoUid") ?: ""),
                            "garanteUid"    to uid,
                            "creadoEn"      to System.currentTimeMillis()
                        )).await()
                } catch (_: Exception) {}
                _accionState.value = AccionState.Success
                cargarSolicitudes()
                // Both outcomes report through accionState and through the matching callback.
                onExito()
            } catch (e: Exception) {
                _accionState.value = AccionState.Error(e.message ?: "Error al subir contrato")
                onError(e.message ?: "Error al subir contrato")
            }
        }
    }
}

// Convierte el snapshot en la lista de solicitudes y publica el estado
internal suspend fun procesarSnapshot(snap: QuerySnapshot, vm: SolicitudesViewModel) {
    val docs = snap.documents
    // Profiles are fetched one by one with await, so N documents with non-blank uids cost N
    // sequential reads before anything is published.
    val list = docs.map { doc ->
        val inquilinoUid = doc.getString("inquilinoUid") ?: ""
        // Ubicación del inquilino, desde su perfil
        val inq = if (inquilinoUid.isBlank()) null
            else vm.db.collection("inquilinos").document(inquilinoUid).get().await()
        // Missing string fields become "", missing dates become 0, and a missing estado counts as
        // "pendiente".
        Solicitud(
            id          = doc.id,
            inquilinoUid = inquilinoUid,
            inquilinoNombre = doc.getString("inquilinoNombre") ?: "",
            inquilinoProvincia = inq?.getString("provincia") ?: "",
            inquilinoCiudad = inq?.getString("ciudad") ?: "",
            tipoInmueble = doc.getString("tipoInmueble") ?: "",
            direccionAlquiler = doc.getString("direccionInmueble") ?: "",
            estado      = doc.getString("estado") ?: "pendiente",
            montoAlquiler = doc.getString("montoAlquiler") ?: "",
            fechaSolicitud    = doc.getLong("fechaSolicitud") ?: 0L,
            fechaLimite       = doc.getLong("fechaLimite") ?: 0L,
            motivoRechazo = doc.getString("motivoRechazo") ?: "",
            descripcion = doc.getString("descripcion") ?: "",
            contratoUrl = doc.getString("contratoUrl") ?: "",
            tieneMoraActiva = doc.getBoolean("tieneMoraActiva") ?: false,
            grupoId = doc.getString("grupoId") ?: "",
            totalGarantes = (doc.getLong("totalGarantes") ?: 1L).toInt(),
            numeroGarante = (doc.getLong("numeroGarante") ?: 1L).toInt()
        )
    }
    // Replaces any current state with Success, reusing the filter only when the previous state was
    // already Success.
    vm._state.update { current ->
        val f = (current as? SolicitudesState.Success)?.filtro ?: "pendiente"
        SolicitudesState.Success(list, f)
    }
}
