/*
 * Keeps one solicitud document under a live Firestore snapshot listener and publishes it, or an
 * error message, through two StateFlows. cargar removes any earlier listener before registering a
 * new one, and onCleared removes the last one. confirmarCita works apart from the listener: it
 * reads the solicitud once, gathers the signed-in user's accepted solicitudes in the same group,
 * and writes the appointment to all of them in one batch. If the loaded document was among them,
 * the listener then delivers its new estado.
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

/**
 * Una solicitud del inquilino, en vivo, y la confirmación de la cita en la escribanía y la
 * inmobiliaria.
 */
class DetalleSolicitudViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()

    private val _solicitud = MutableStateFlow<SolicitudInquilino?>(null)
    val solicitud: StateFlow<SolicitudInquilino?> = _solicitud

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private var listener: ListenerRegistration? = null

    override fun onCleared() { super.onCleared(); listener?.remove() }

    fun cargar(id: String) {
        // A blank id sets the error and returns before any Firestore call is made.
        if (id.isBlank()) { _error.value = "Solicitud no encontrada"; return }
        listener?.remove()
        listener = db.collection("solicitudes").document(id).addSnapshotListener { doc, err ->
            when {
                // On an error _solicitud keeps its last value, so the screen can show stale data
                // next to the message.
                err != null -> _error.value = err.message ?: "Error al cargar"
                doc == null || !doc.exists() -> _error.value = "Solicitud no encontrada"
                else -> { _error.value = null; _solicitud.value = doc.aSolicitudInquilino() }
            }
        }
    }

    // La cita vale para todo el grupo: se guarda, en una sola escritura, en cada solicitud aceptada
    // del mismo grupoId, que pasa a cita_confirmada.
    fun confirmarCita(
        solicitudId: String,
        dirEscribania: String,
        dirInmobiliaria: String,
        horarioEscribania: String,
        horarioInmobiliaria: String,
        onExito: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // With no signed-in user this throws into the catch below, so onError receives
                // "Sin sesion".
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")
                val doc = db.collection("solicitudes").document(solicitudId).get().await()
                val grupoId = doc.getString("grupoId") ?: ""
                // A missing or blank grupoId updates only this document, with no check of its
                // estado or owner. Otherwise only documents matching user, group and "aceptada"
                // are updated, and the requested one is included only if it matches too.
                val refs = if (grupoId.isBlank()) listOf(doc.reference) else
                    db.collection("solicitudes")
                        .whereEqualTo("inquilinoUid", uid)
                        .whereEqualTo("grupoId", grupoId)
                        .whereEqualTo("estado", "aceptada")
                        .get().await().documents.map { it.reference }
                val batch = db.batch()
                refs.forEach { ref ->
                    batch.update(ref, "estado", "cita_confirmada")
                        .update(ref, "direccionEscribania", dirEscribania)
                        .update(ref, "direccionInmobiliaria", dirInmobiliaria)
                        .update(ref, "horarioEscribania", horarioEscribania)
                        .update(ref, "horarioInmobiliaria", horarioInmobiliaria)
                }
                // The batch is applied whole or not at all. An empty query result gives an empty
                // batch, which still commits and reaches onExito.
                batch.commit().await()
                onExito()
            } catch (e: Exception) {
                onError(e.message ?: "Error al confirmar la cita")
            }
        }
    }
}
