/*
 * Loads a guarantor's profile and its ten newest reviews from Firestore and exposes the result to
 * the UI as a StateFlow. cargarPerfil runs in viewModelScope and reads the guarantor document
 * first, then its resenas subcollection. It fills missing or loosely typed fields with defaults
 * and publishes one Success or one Error. The flow starts at Loading and is not reset on later
 * calls, so observers keep the previous state until a new result replaces it.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PerfilGaranteDetalleViewModel : ViewModel() {

    private val db = FirebaseFirestore.getInstance()

    private val _perfilState = MutableStateFlow<PerfilGaranteState>(PerfilGaranteState.Loading)
    val perfilState: StateFlow<PerfilGaranteState> = _perfilState

    fun cargarPerfil(uid: String) {
        viewModelScope.launch {
            try {
                val doc = db.collection("garantes").document(uid).get().await()
                // A missing document is turned into an exception so the catch below publishes
                // Error with this message, rather than a profile built from empty defaults.
                if (!doc.exists()) throw Exception("Garante no encontrado")

                // Cargar las últimas 10 reseñas
                val resenasSnap = db.collection("garantes").document(uid)
                    .collection("resenas")
                    .orderBy("creadoEn", Query.Direction.DESCENDING)
                    .limit(10).get().await()

                // Each review field falls back to a default, so a review with no estrellas shows
                // as 5.0 and one with no creadoEn gets fecha 0.
                val resenas = resenasSnap.documents.map { r ->
                    val puntuacion = r.getDouble("estrellas") ?: 5.0
                    ResenaGarante(
                        autorNombre = r.getString("autorNombre") ?: "Anónimo",
                        comentario  = r.getString("comentario") ?: "",
                        puntuacion  = puntuacion,
                        fecha       = r.getLong("creadoEn") ?: 0L
                    )
                }

                // scoring puede venir como Map<String, Double> desde Firestore
                @Suppress("UNCHECKED_CAST")
                val scoringMap = doc.get("scoring") as? Map<String, Any?> ?: emptyMap()
                // Firestore may return whole numbers as Long, so each value becomes a Double: 4L
                // becomes 4.0, while a string or null becomes 5.0.
                val scoringFormateado = scoringMap.mapValues { entry ->
                    (entry.value as? Double) ?: (entry.value as? Long)?.toDouble() ?: 5.0
                }

                // Success is published only after both reads finish, so the UI never sees a
                // profile without its reviews.
                _perfilState.value = PerfilGaranteState.Success(
                    PerfilGaranteCompleto(
                        uid                = doc.id,
                        nombre             = doc.getString("nombre") ?: "",
                        apellido           = doc.getString("apellido") ?: "",
                        provincia          = doc.getString("provincia") ?: "",
                        ciudad             = doc.getString("ciudad") ?: "",
                        tipoGarantia       = doc.getString("tipoGarantia") ?: "recibo_sueldo",
                        modalidadComision  = doc.getString("modalidadComision") ?: "mensual",
                        comisionPorcentaje = doc.getString("comisionPorcentaje") ?: "",
                        scoreGeneral       = doc.getDouble("scoreGeneral") ?: 5.0,
                        scoring            = scoringFormateado,
                        nivelCapacidad     = doc.getString("nivelCapacidad") ?: "basico",
                        verificado         = doc.getBoolean("verificado") ?: false,
                        disponible         = doc.getBoolean("disponible") ?: true,
                        inquilinosActivos  = (doc.getLong("inquilinosActivos") ?: 0L).toInt(),
                        capacidadMaxima    = (doc.getLong("capacidadMaxima") ?: 1L).toInt(),
                        situacionLaboral   = doc.getString("situacionLaboral") ?: "",
                        resenas            = resenas
                    )
                )
            } catch (e: Exception) {
                // Catches failures from either read, the not-found check or field conversion, and
                // uses a generic message when the exception has none.
                _perfilState.value = PerfilGaranteState.Error(e.message ?: "Error al cargar perfil")
            }
        }
    }
}
