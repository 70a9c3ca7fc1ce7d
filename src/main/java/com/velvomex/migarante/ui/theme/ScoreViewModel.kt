/*
 * Loads the signed-in user's score profile from Firestore and publishes it through a StateFlow as
 * Loading, Success or Error. cargarScore runs once on creation and reads the garantes document for
 * the current uid. It then reads up to 20 newest reviews from that document's resenas
 * subcollection and builds a DatosScore, filling defaults for missing fields. Any failure,
 * including having no signed-in user, becomes an Error state carrying the exception's message.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ScoreViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * State starts as Loading and is only ever set to Success or Error, so a repeat cargarScore
     * call keeps showing the previous result until it finishes.
     */
    private val _state = MutableStateFlow<ScoreState>(ScoreState.Loading)
    val state: StateFlow<ScoreState> = _state
    init {
        cargarScore()
    }

    fun cargarScore() {
        viewModelScope.launch {
            try {
                // With no user, this throws, and the catch below turns it into Error("Sin
                // sesión").
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesión")
                val doc = db.collection("garantes").document(uid).get().await()

                // Leer scoring desglosado
                val scoringRaw = doc.get("scoring") as? Map<String, Any?>
                // Non-numeric or null entries become 4.8, so {"respuesta": "x"} yields
                // {"respuesta": 4.8}. Only keys already present are kept. If the field is absent
                // or not a map, five fixed categories default to 4.8.
                val scoringMap = scoringRaw?.mapValues {
                    (it.value as? Number)?.toDouble() ?: 4.8
                } ?: mapOf(
                    "cumplimiento" to 4.8, "documentacion" to 4.8,
                    "calificaciones" to 4.8, "respuesta" to 4.8, "antiguedad" to 4.8
                )
                // Leer reseñas (últimas 20)
                val resenasSnap = db.collection("garantes").document(uid)
                    .collection("resenas")
                    .orderBy("creadoEn", Query.Direction.DESCENDING)
                    .limit(20)
                    .get().await()
                // Las reseñas que no se pueden leer se omiten
                val resenas = resenasSnap.documents.mapNotNull { r ->
                    try {
                        val scores = r.get("categorias") as? Map<String, Any?>
                        Resena(
                            autorNombre   = r.getString("autorNombre") ?: "Inquilino",
                            scoreGeneral  = r.getDouble("estrellas") ?: 5.0,
                            comentario    = r.getString("comentario") ?: "",
                            fecha         = r.getString("fecha") ?: "",
                            categorias = scores?.mapValues {
                                (it.value as? Number)?.toDouble() ?: 5.0
                            }.orEmpty()
                        )
                    } catch (e: Exception) {
                        null
                    }
                }
                // With at least one readable review, the count is the list size, capped at 20 by
                // the query limit, so 35 stored reviews show as 20. With none, it falls back to
                // the stored cantidadResenas, or 0.
                val cantReseñasReal = if (resenas.isNotEmpty()) resenas.size
                    else (doc.getLong("cantidadResenas") ?: 0L).toInt()
                val scoreData = DatosScore(
                    nombre             = doc.getString("nombre") ?: "",
                    apellido           = doc.getString("apellido") ?: "",
                    nivelCapacidad     = doc.getString("nivelCapacidad") ?: "basico",
                    scoreGeneral       = doc.getDouble("scoreGeneral") ?: 4.8,
                    cantidadResenas    = cantReseñasReal,
                    scoring            = scoringMap,
                    resenas            = resenas
                )
                _state.value = ScoreState.Success(scoreData)
            } catch (e: Exception) {
                _state.value = ScoreState.Error(e.message ?: "Error al cargar score")
            }
        }
    }

}
