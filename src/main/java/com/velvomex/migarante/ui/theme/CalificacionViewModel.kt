/*
 * Finds the finished rental requests that the signed-in user still has to rate, and saves a rating
 * for the other party. Loading fetches every request whose estado is "finalizado" and keeps those
 * where the user is tenant or guarantor and has not yet filled their own rating field. It then
 * reads the other party's profile to get their name and photo. Saving writes the rating into the
 * request, adds a review under the rated user, recomputes their average and count, asks
 * ScoringManager to refresh their score and drops the item from the pending list.
 */
package com.velvomex.migarante.ui.theme

import android.text.format.DateFormat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class CalificacionViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    private val _pendientes = MutableStateFlow<List<PendienteCalificar>>(emptyList())
    val pendientes: StateFlow<List<PendienteCalificar>> = _pendientes

    /**
     * Starts as true because init launches a load right away; if nobody is signed in that load
     * returns early and the flag stays true.
     */
    private val _cargando = MutableStateFlow(true)
    val cargando: StateFlow<Boolean> = _cargando

    private val _guardando = MutableStateFlow(false)
    val guardando: StateFlow<Boolean> = _guardando

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    init { cargarPendientes() }

    fun cargarPendientes() {
        // Without a signed-in user no coroutine starts, so the list and the loading flag keep
        // their current values.
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _cargando.value = true
            try {
                // The query filters only by estado, and the user's participation is checked on
                // each document here, so every finished request is downloaded.
                val snap = db.collection("solicitudes")
                    .whereEqualTo("estado", "finalizado").get().await()
                val lista = mutableListOf<PendienteCalificar>()
                for (doc in snap.documents) {
                    val inquilinoUid = doc.getString("inquilinoUid") ?: continue
                    val garanteUid   = doc.getString("garanteUid") ?: continue
                    // If the same uid is both tenant and guarantor, the tenant branch wins for the
                    // field, the other party and the collection.
                    val esInquilino  = inquilinoUid == uid
                    val esGarante    = garanteUid == uid
                    if (!esInquilino && !esGarante) continue
                    val campoYa = if (esInquilino) "calificacionPorInquilino" else "calificacionPorGarante"
                    // Only the field's presence counts as already rated, and this is the same
                    // field name that guardarCalificacion writes.
                    if (doc.contains(campoYa)) continue
                    val otroUid  = if (esInquilino) garanteUid else inquilinoUid
                    val rolOtro  = if (esInquilino) "garante" else "inquilino"
                    val coleccion = if (esInquilino) "garantes" else "inquilinos"
                    // Each kept request costs one more read, done one after another; a missing
                    // profile gives empty strings rather than skipping the request.
                    val otroDoc  = db.collection(coleccion).document(otroUid).get().await()
                    lista.add(PendienteCalificar(
                        solicitudId    = doc.id,
                        otroUid        = otroUid,
                        otroNombre     = otroDoc.getString("nombre") ?: "",
                        otroApellido   = otroDoc.getString("apellido") ?: "",
                        otroFotoUrl    = otroDoc.getString("fotoPerfilUrl") ?: "",
                        rolOtro        = rolOtro,
                        direccion      = doc.getString("direccionAlquiler") ?: "",
                        fechaFin       = doc.getLong("fechaFinalizacion") ?: doc.getLong("fechaFin") ?: 0L
                    ))
                }
                // The list is published only once every document has been processed; any failure
                // yields an empty list and an error instead.
                _pendientes.value = lista
            } catch (e: Exception) {
                _pendientes.value = emptyList()
                // Loading sets this message but never clears it; only guardarCalificacion resets
                // _error.
                _error.value = "No se pudieron cargar los contratos a calificar."
            } finally {
                _cargando.value = false
            }
        }
    }

    fun guardarCalificacion(
        solicitudId: String,
        otroUid: String,
        rolOtro: String,
        estrellas: Int,
        comentario: String,
        onExito: () -> Unit
    ) {
        // With no signed-in user this returns at once: guardando is not touched and onExito is not
        // called.
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _guardando.value = true
            _error.value = null
            try {
                // Obtener nombre del autor
                val campoPropio = if (rolOtro == "garante") "calificacionPorInquilino" else "calificacionPorGarante"
                // The author's own collection is the opposite of rolOtro: rating a "garante" means
                // the author is in "inquilinos", and any other role is treated as a guarantor.
                val colPropia   = if (rolOtro == "garante") "inquilinos" else "garantes"
                val miDoc       = db.collection(colPropia).document(uid).get().await()
                // For example, nombre "Ana" with no apellido gives "Ana " and trims to "Ana"; if
                // both are missing the name is "".
                val miNombre    = "${miDoc.getString("nombre") ?: ""} ${miDoc.getString("apellido") ?: ""}".trim()

                // Guardar en solicitud
                db.collection("solicitudes").document(solicitudId).update(mapOf(
                    campoPropio to mapOf(
                        "estrellas"  to estrellas,
                        "comentario" to comentario,
                        "creadoEn"   to System.currentTimeMillis(),
                        "autorUid"   to uid,
                        "autorNombre" to miNombre
                    )
                )).await()

                // Guardar en subcolección resenas del usuario calificado
                val colCalificado = if (rolOtro == "garante") "garantes" else "inquilinos"
                // The request update above and this add are separate writes, so if this one fails
                // the request stays marked as rated with no review.
                db.collection(colCalificado).document(otroUid).collection("resenas").add(mapOf(
                    "estrellas"   to estrellas,
                    "puntaje"     to estrellas,
                    "comentario"  to comentario,
                    "autorUid"    to uid,
                    "autorNombre" to miNombre,
                    "solicitudId" to solicitudId,
                    "creadoEn"    to System.currentTimeMillis(),
                    "fecha"       to DateFormat.format("dd/MM/yyyy", System.currentTimeMillis()).toString()
                )).await()

                // Recalcular promedio específico por scoreCalificaciones
                val todasResenas = db.collection(colCalificado).document(otroUid)
                    .collection("resenas").get().await()
                // Each review uses estrellas, or puntaje if estrellas is missing; reviews with
                // neither are left out of both the average and the count. For example, scores 5, 4
                // and 3 give 4.0 with cantidadResenas 3.
                val puntajes = todasResenas.documents.mapNotNull {
                    it.getLong("estrellas") ?: it.getLong("puntaje")
                }
                if (puntajes.isNotEmpty()) {
                    val promedio = puntajes.average()
                    db.collection(colCalificado).document(otroUid).update(mapOf(
                        "scoreCalificaciones" to promedio,
                        "cantidadResenas"     to puntajes.size
                    )).await()
                }
                // Score final total actualizado; un fallo aquí no impide completar la calificación
                if (rolOtro == "garante") {
                    try {
                        ScoringManager.recalcularScoreGarante(otroUid)
                    } catch (e: Exception) { }
                }
                // A role other than "garante" or "inquilino" skips both recalculations, even
                // though the review was already written to "inquilinos".
                if (rolOtro == "inquilino") {
                    try {
                        ScoringManager.recalcularScoreInquilino(otroUid)
                    } catch (e: Exception) { }
                }

                // The item is removed locally instead of reloading, and onExito runs only after
                // every awaited write before it has succeeded.
                _pendientes.value = _pendientes.value.filter { it.solicitudId != solicitudId }
                onExito()
            } catch (e: Exception) {
                // On failure the pending item stays in the list, but any writes that already
                // succeeded are not undone.
                _error.value = "No se pudo guardar la calificación. Intentá de nuevo."
            } finally {
                _guardando.value = false
            }
        }
    }
}
