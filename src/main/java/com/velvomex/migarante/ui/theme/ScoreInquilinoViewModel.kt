/*
 * Loads the signed-in tenant's score from Firestore and publishes it through a StateFlow of
 * ScoreInquilinoState. On creation and on each cargarScore call, it reads the tenant document and
 * up to 20 newest reviews. If no score or timestamp is stored, or the score sits near 5.0 while
 * reviews exist, it asks ScoringManager to recalculate before reading the document again. The
 * fresh document supplies the score, breakdown and name, while the review list and count come from
 * the earlier read. Any exception, including having no signed-in user, ends in Error.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ScoreInquilinoViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()

    private val _state = MutableStateFlow<ScoreInquilinoState>(ScoreInquilinoState.Loading)
    val state: StateFlow<ScoreInquilinoState> = _state

    init {
        cargarScore()
    }

    fun cargarScore() {
        viewModelScope.launch {
            try {
                _state.value = ScoreInquilinoState.Loading

                // With no signed-in user this throws, so the catch below emits Error("Sin
                // sesión").
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesión")

                // Leer datos actuales del inquilino
                val doc = db.collection("inquilinos").document(uid).get().await()
                val scoreGuardado  = doc.getDouble("scoreGeneral")
                val ultimoScoringEn = doc.getLong("ultimoScoringEn")
                // Only the 20 newest reviews by creadoEn are fetched, so the review count never
                // exceeds 20.
                val resenasActuales = db.collection("inquilinos").document(uid)
                    .collection("resenas").orderBy("creadoEn", Query.Direction.DESCENDING).limit(20)
                    .get().await()
                val cantidadResenasActuales = resenasActuales.size()

                // Forzar recalculo si:
                // - es la primera vez (ultimoScoringEn == null)
                // - o no hay score guardado
                // - o el score es 5.0 pero debería reflejar reseñas reales
                val necesitaRecalcular = ultimoScoringEn == null || scoreGuardado == null ||
                        (scoreGuardado >= 4.99 && cantidadResenasActuales > 0)

                // Example: a stored 5.0 with 3 reviews triggers a recalculation, while 4.8 with 3
                // reviews and a timestamp does not.
                if (necesitaRecalcular) {
                    _state.value = ScoreInquilinoState.Recalculando
                    ScoringManager.recalcularScoreInquilino(uid)
                    // The reread waits a fixed 800 ms rather than on any signal from the document.
                    delay(800) // pequeña pausa antes de releer el documento
                }

                // Leer resultado final
                val docFresco = db.collection("inquilinos").document(uid).get().await()

                // Non-numeric breakdown values become 3.5, and a missing or non-map scoreDetalle
                // gives an empty map.
                @Suppress("UNCHECKED_CAST")
                val detallesRaw = (docFresco.get("scoreDetalle") as? Map<String, Any?>)
                    ?.mapValues { (it.value as? Number)?.toDouble() ?: 3.5 }
                    ?: emptyMap()

                val scoreGeneral       = docFresco.getDouble("scoreGeneral") ?: 3.5
                val ultimoScoringFinal = docFresco.getLong("ultimoScoringEn")
                // For esNuevo below, a missing timestamp means new. A timestamp with 0 reviews and
                // score 3.5 also counts as new, but a score of 3.6 does not.
                val consultas          = cantidadResenasActuales

                // Si tiene muchas consultas pero score sigue en 3.5, tratarlo como con datos
                val esNuevo = ultimoScoringFinal == null || (consultas == 0 && scoreGeneral <= 3.5)

                // Reseñas — con mapeo tolerante a ambos formatos
                val resenas = resenasActuales.documents.mapNotNull { d ->
                    try {
                        // Stars try a double estrellas, then a long estrellas, then a long
                        // puntaje, then 5.0; an exception drops that review.
                        ResenaInquilino(
                            autorNombre = d.getString("autorNombre") ?: "Garante",
                            estrellas  = d.getDouble("estrellas")
                                ?: d.getLong("estrellas")?.toDouble()
                                ?: d.getLong("puntaje")?.toDouble()
                                ?: 5.0,
                            comentario = d.getString("comentario") ?: "",
                            fecha      = d.getString("fecha") ?: ""
                        )
                    } catch (e: Exception) { null }
                }

                _state.value = ScoreInquilinoState.Success(
                    DatosScoreInquilino(
                        nombre         = docFresco.getString("nombre") ?: "",
                        apellido       = docFresco.getString("apellido") ?: "",
                        scoreGeneral   = scoreGeneral,
                        scoreDetalle   = detallesRaw,
                        cantidadResenas = consultas,
                        esUsuarioNuevo = esNuevo,
                        resenas        = resenas
                    )
                )
            } catch (e: Exception) {
                // Uses the exception's message, or a default text when it has none.
                _state.value = ScoreInquilinoState.Error(e.message ?: "Error al cargar score")
            }
        }
    }
}
