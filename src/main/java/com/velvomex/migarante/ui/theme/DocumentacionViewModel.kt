/*
 * Keeps a live view of the signed-in user's documentation profile and uploads document photos for
 * it. A Firestore snapshot listener on the user's document in garantes, or in inquilinos when that
 * document does not exist, turns each snapshot into DocState through procesarSnapshot and
 * publishes it on state. Uploads store the image in Firebase Storage, write its download URL with
 * a "subido" status into the profile document, and report progress on subida. Single uploads then
 * call a callable function for analysis, and multi-photo uploads recompute a tenant score. One
 * listener registration is held at a time, replaced on each restart and removed in onCleared.
 */
package com.velvomex.migarante.ui.theme

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// ─── ViewModel ───────────────────────────────────────────────────────────────

class DocumentacionViewModel : ViewModel() {

    private val auth    = FirebaseAuth.getInstance()
    private val db      = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()
    /**
     * Callable functions client bound to the southamerica-east1 region, so analizarDocumento is
     * invoked there.
     */
    private val functions = com.google.firebase.functions.FirebaseFunctions.getInstance("southamerica-east1")

    /**
     * Stays Loading until the first snapshot or error arrives.
     */
    private val _state = MutableStateFlow<DocState>(DocState.Loading)
    val state: StateFlow<DocState> = _state

    /**
     * A single shared progress slot: each new upload overwrites whatever the previous one
     * reported. The default SubidaProgreso() is the idle value.
     */
    private val _subida = MutableStateFlow(SubidaProgreso())
    val subida: StateFlow<SubidaProgreso> = _subida

    /**
     * Holds whichever registration is active, first the garantes one and, after a fallback, the
     * inquilinos one.
     */
    private var listener: ListenerRegistration? = null

    init { iniciarEscuchaRealtime() }

    /**
     * Restarts the listener, which resets state to Loading and removes the previous registration.
     */
    fun cargarDatos() { iniciarEscuchaRealtime() }

    private fun iniciarEscuchaRealtime() {
        _state.value = DocState.Loading
        // Without a signed-in user, no listener is attached and the state becomes Error("Sin
        // sesión").
        val uid = auth.currentUser?.uid ?: run {
            _state.value = DocState.Error("Sin sesión")
            return
        }

        // Primero buscar en garantes
        listener?.remove()
        // Snapshot listeners fire again on every change, so state follows the document until the
        // registration is removed.
        listener = db.collection("garantes").document(uid)
            .addSnapshotListener { doc, error ->
                if (error != null) { _state.value = DocState.Error(error.message ?: "Error"); return@addSnapshotListener }
                // An existing garantes document fixes the role as "garante" for every later
                // snapshot from this listener.
                if (doc != null && doc.exists()) {
                    procesarSnapshot(doc, "garante")
                    return@addSnapshotListener
                }

                // Si no es garante, buscar en inquilinos
                listener?.remove()
                // Replaces the garantes registration, so from here on only the inquilinos document
                // is observed. If that document is missing too, the state becomes Error("Perfil no
                // encontrado").
                listener = db.collection("inquilinos").document(uid)
                    .addSnapshotListener { doc2, error2 ->
                        if (error2 != null) { _state.value = DocState.Error(error2.message ?: "Error"); return@addSnapshotListener }
                        if (doc2 != null && doc2.exists()) {
                            procesarSnapshot(doc2, "inquilino")
                        } else {
                            _state.value = DocState.Error("Perfil no encontrado")
                        }
                    }
            }
    }

    @Suppress("UNCHECKED_CAST")
    private fun procesarSnapshot(doc: com.google.firebase.firestore.DocumentSnapshot, rol: String) {
        // Absent fields, or fields that are not maps, become empty maps rather than errors.
        val documentos = doc.get("documentos") as? Map<String, String> ?: emptyMap()
        val estados    = doc.get("documentosEstado") as? Map<String, String> ?: emptyMap()
        val motivos    = doc.get("documentosMotivo") as? Map<String, String> ?: emptyMap()
        // For each entry, a value that is not a list becomes an empty list.
        val fotosMulti = (doc.get("documentosMultiFotos") as? Map<String, Any>)
            ?.mapValues { (it.value as? List<String> ?: emptyList()) } ?: emptyMap()
        val estadosMulti = doc.get("documentosMultiEstado") as? Map<String, String> ?: emptyMap()
        // Keeps every top-level field whose name starts with "ia_", with the prefix still in the
        // key (e.g. "ia_dniFrente"). Non-map values become empty maps.
        val datosIA      = (doc.data?.filterKeys { it.startsWith("ia_") }?.mapValues {
            (it.value as? Map<String, Any>) ?: emptyMap()
        }) ?: emptyMap()

        // Missing text fields fall back to "recibo_sueldo" for tipoGarantia and to empty strings
        // for the other two.
        _state.value = DocState.Success(
            DatosDocumentacion(
                rol               = rol,
                tipoGarantia      = doc.getString("tipoGarantia") ?: "recibo_sueldo",
                situacionLaboral  = doc.getString("situacionLaboral") ?: "",
                tipoTrabajo       = doc.getString("tipoTrabajo") ?: "",
                documentos        = documentos,
                estadosDoc        = estados,
                motivosDoc        = motivos,
                fotosMulti        = fotosMulti,
                estadosMulti      = estadosMulti,
                analisisIA        = datosIA
            )
        )
    }

    // ── Subir documento simple ───────────────────────────────────────────────

    fun subirDocumento(key: String, uri: Uri, rol: String) {
        // Without a user the call returns silently and subida is left unchanged.
        val uid = auth.currentUser?.uid ?: return
        _subida.value = SubidaProgreso(key = key, subiendo = true)

        viewModelScope.launch {
            try {
                val carpeta = if (rol == "garante") "documentos_garantes" else "documentos_inquilinos"
                // One object per key, e.g. documentos_garantes/<uid>/dniFrente.jpg, so
                // re-uploading the same key overwrites the stored file.
                val ruta = storage.reference.child("$carpeta/$uid/$key.jpg")

                ruta.putFile(uri)
                    .addOnProgressListener { snap ->
                        val pct = snap.bytesTransferred.toFloat() / snap.totalByteCount
                        // copy keeps key and subiendo and only updates the fraction.
                        _subida.value = _subida.value.copy(progreso = pct)
                    }
                    .await()

                val urlDescarga = ruta.downloadUrl.await().toString()
                val coleccion   = if (rol == "garante") "garantes" else "inquilinos"

                // Dotted field paths change only this key inside each map. update fails when the
                // document does not exist, which lands in the catch below. The rejection reason is
                // cleared to "".
                db.collection(coleccion).document(uid).update(
                    mapOf(
                        "documentos.$key"       to urlDescarga,
                        "documentosEstado.$key" to "subido",
                        "documentosMotivo.$key" to ""
                    )
                ).await()

                // Para garantes se recalcula el score; un fallo aquí no interrumpe la subida
                if (rol == "garante") {
                    try {
                        // ScoringManager failures are swallowed, so the upload still reports
                        // success.
                        ScoringManager.recalcularScoreGarante(uid)
                    } catch (_: Exception) { }
                }

                // Éxito subida — lanzar análisis IA en background
                _subida.value = SubidaProgreso(key = key, analizandoIA = true)
                // analizarConIA launches its own coroutine, so this returns at once while subida
                // shows the analysis in progress.
                analizarConIA(urlDescarga, key, uid, coleccion)

            } catch (e: Exception) {
                _subida.value = SubidaProgreso(key = key, error = e.message ?: "Error al subir")
            }
        }
    }

    /**
     * Maps the field key to the document type sent for analysis. comprobanteIngresos is treated as
     * reciboSueldo, and any unlisted key becomes "contrato".
     */
    private fun tipoDocParaIA(key: String) = when(key) {
        "dniFrente"         -> "dniFrente"
        "dniDorso"          -> "dniDorso"
        "reciboSueldo"      -> "reciboSueldo"
        "escritura"         -> "escritura"
        "comprobanteIngresos" -> "reciboSueldo"
        "antecedentes"      -> "antecedentes"
        "veraz"             -> "veraz"
        "fotoPerfilUrl"     -> "fotoPerfilUrl"
        else                -> "contrato"
    }

    private fun analizarConIA(imageUrl: String, campo: String, uid: String, coleccion: String) {
        viewModelScope.launch {
            try {
                val tipoDoc = tipoDocParaIA(campo)
                // The payload carries collection, uid and field name together with the image URL
                // and document type.
                val data = hashMapOf("imageUrl" to imageUrl, "tipoDocumento" to tipoDoc, "uid" to uid, "coleccion" to coleccion, "campo" to campo)
                functions.getHttpsCallable("analizarDocumento").call(data).await()
            } catch (e: Exception) {
                // A failed analysis is only printed. subida does not switch to an error state.
                println("IA análisis falló: ${e.message}")
            } finally {
                // Ends this document's "revisando" notice unless another upload started meanwhile
                if (_subida.value == SubidaProgreso(key = campo, analizandoIA = true)) _subida.value = SubidaProgreso()
            }
        }
    }

    // ── Agregar foto a lista multi-foto ──────────────────────────────────────

    fun subirFotoMulti(key: String, uri: Uri, rol: String, fotosActuales: List<String>) {
        // At 10 or more photos the call returns silently without touching subida.
        if (fotosActuales.size >= 10) return
        val uid = auth.currentUser?.uid ?: return
        _subida.value = SubidaProgreso(key = key, subiendo = true)

        viewModelScope.launch {
            try {
                val carpeta = if (rol == "garante") "documentos_garantes" else "documentos_inquilinos"
                // The index comes from the caller's list: with 3 photos, the new file is named
                // <key>_3.jpg.
                val indice  = fotosActuales.size
                val ruta    = storage.reference.child("$carpeta/$uid/${key}_$indice.jpg")

                ruta.putFile(uri)
                    .addOnProgressListener { snap ->
                        val pct = snap.bytesTransferred.toFloat() / snap.totalByteCount
                        _subida.value = _subida.value.copy(progreso = pct)
                    }
                    .await()

                val urlDescarga = ruta.downloadUrl.await().toString()
                val coleccion   = if (rol == "garante") "garantes" else "inquilinos"
                // The appended list replaces the whole stored array for this key.
                val nuevaLista  = fotosActuales + urlDescarga

                // documentos.<key> is set to the first photo so that single-document readers also
                // see this key as uploaded.
                db.collection(coleccion).document(uid).update(
                    mapOf(
                        "documentosMultiFotos.$key"  to nuevaLista,
                        "documentosMultiEstado.$key" to "subido",
                        "documentos.$key"            to nuevaLista.first(),
                        "documentosEstado.$key"      to "subido",
                        "documentosMotivo.$key"      to ""
                    )
                ).await()

                // Returns immediately unless the collection is inquilinos.
                recalcularScoreInquilino(uid, coleccion)

                // Éxito
                _subida.value = SubidaProgreso()

            } catch (e: Exception) {
                // Upload, URL or update failures end here. Score errors do not, because
                // recalcularScoreInquilino swallows its own.
                _subida.value = SubidaProgreso(key = key, error = e.message ?: "Error al subir")
            }
        }
    }

    /**
     * Recalcula el score del INQUILINO (no del garante) cuando sube documentación.
     * Score del inquilino = scoreBase + bonus por antecedentes + bonus por veraz
     */
    private suspend fun recalcularScoreInquilino(uid: String, coleccion: String) {
        // Solo aplica a inquilinos
        if (coleccion != "inquilinos") return
        // Any read or write failure is swallowed, leaving scoreGeneral as it was.
        try {
            val doc      = db.collection("inquilinos").document(uid).get().await()
            val estadosMulti = doc.get("documentosMultiEstado") as? Map<String, String> ?: emptyMap()
            // A missing status counts as "pendiente", which adds no bonus.
            val antecedentes = estadosMulti["antecedentes"] ?: "pendiente"
            val veraz    = estadosMulti["veraz"] ?: "pendiente"

            // Base: scoreBase del inquilino (default 5.0)
            val base     = doc.getDouble("scoreBase") ?: 5.0

            // Bonus/penalización por antecedentes
            val bonusAnt = when(antecedentes) {
                "verificado" -> 0.5
                "rechazado"  -> -1.0
                "aprobado"   -> 0.5
                else         -> 0.0
            }

            // Bonus/penalización por Veraz
            val bonusVeraz = when(veraz) {
                "verificado" -> 0.5
                "rechazado"  -> -0.8
                "aprobado"   -> 0.5
                else         -> 0.0
            }

            // Example: base 5.0, antecedentes "verificado" (+0.5) and veraz "rechazado" (−0.8)
            // give 4.7. Base 5.0 with both "aprobado" gives 6.0, which is capped to 5.0. Base 1.5
            // with both "rechazado" gives −0.3, which is raised to 1.0.
            val scoreInquilino = (base + bonusAnt + bonusVeraz).coerceIn(1.0, 5.0)

            // Writes the result to scoreGeneral. scoreBase itself is never changed, so recomputing
            // starts from the same base each time.
            db.collection("inquilinos").document(uid).update(
                "scoreGeneral", scoreInquilino
            ).await()

        } catch (_: Exception) { }
    }

    /**
     * Returns subida to the idle value, e.g. after the UI has shown an error or a result.
     */
    fun resetSubida() { _subida.value = SubidaProgreso() }



    override fun onCleared() {
        super.onCleared()
        // Removes whichever registration is active so no snapshot callbacks reach the cleared
        // ViewModel.
        listener?.remove()
    }
}
