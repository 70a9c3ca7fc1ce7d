/*
 * Edits a guarantor's profile stored in the Firestore "garantes" document keyed by the signed-in
 * user's uid. It exposes the profile as a state flow that starts at Loading, becomes Loaded when
 * the document is read, and later becomes Saving, Saved or Error. A separate boolean flow tracks a
 * photo upload, which stores the image in Firebase Storage and writes its download URL back to the
 * same document. The profile loads once on construction. After a save, resetSaved reloads from
 * Firestore so the screen shows what was actually stored.
 */
package com.velvomex.migarante.ui.theme

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class EditarPerfilViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    /**
     * Every operation below replaces this single state, so a failed photo upload or save replaces
     * a Loaded profile with Error.
     */
    private val _state = MutableStateFlow<EditarPerfilState>(EditarPerfilState.Loading)
    val state: StateFlow<EditarPerfilState> = _state

    /**
     * This is independent of the main state, so an upload can run while the profile stays Loaded.
     */
    private val _subiendoFoto = MutableStateFlow(false)
    val subiendoFoto: StateFlow<Boolean> = _subiendoFoto

    init {
        cargarPerfil()
    }

    // ─────────────────────────────────────────
    // CARGAR DATOS DESDE FIRESTORE
    // ─────────────────────────────────────────
    fun cargarPerfil() {
        _state.value = EditarPerfilState.Loading
        viewModelScope.launch {
            try {
                // With no signed-in user this throws, and the catch turns the message "Sin sesión"
                // into an Error state.
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesión")
                val doc = db.collection("garantes").document(uid).get().await()
                // If documentosEstado is missing or not a map, estadoFotoPerfil falls back to
                // "pendiente".
                val documentosEstado = doc.get("documentosEstado") as? Map<*, *> ?: emptyMap<String, Any>()

                // Missing fields fall back to defaults instead of failing: most strings become "",
                // tipoGarantia becomes "recibo_sueldo", modalidadComision becomes "mensual",
                // disponible becomes true and capacidadMaxima becomes 1. The Long counters are
                // narrowed with toInt, which wraps values outside the Int range.
                val datos = DatosPerfil(
                    nombre = doc.getString("nombre") ?: "",
                    apellido = doc.getString("apellido") ?: "",
                    dni = doc.getString("dni") ?: "",
                    cuil = doc.getString("cuil") ?: "",
                    fechaNacimiento = doc.getString("fechaNacimiento") ?: "",
                    telefono = doc.getString("telefono") ?: "",
                    provincia = doc.getString("provincia") ?: "",
                    ciudad = doc.getString("ciudad") ?: "",
                    direccion = doc.getString("direccion") ?: "",
                    ingresos = doc.getString("ingresos") ?: "",
                    situacionLaboral = doc.getString("situacionLaboral") ?: "",
                    profesion = doc.getString("profesion") ?: "",
                    tipoGarantia = doc.getString("tipoGarantia") ?: "recibo_sueldo",
                    modalidadComision = doc.getString("modalidadComision") ?: "mensual",
                    comisionPorcentaje = doc.getString("comisionPorcentaje") ?: "",
                    aceptaComision = doc.getBoolean("aceptaComision") ?: false,
                    disponible = doc.getBoolean("disponible") ?: true,
                    cbu = doc.getString("cbu") ?: "",
                    alias = doc.getString("alias") ?: "",
                    fotoPerfilUrl = doc.getString("fotoPerfilUrl") ?: "",
                    estadoFotoPerfil = documentosEstado["fotoPerfilUrl"] as String? ?: "pendiente",
                    inquilinosActivos = (doc.getLong("inquilinosActivos") ?: 0L).toInt(),
                    capacidadMaxima = (doc.getLong("capacidadMaxima") ?: 1L).toInt()
                )
                _state.value = EditarPerfilState.Loaded(datos)
            } catch (e: Exception) {
                _state.value = EditarPerfilState.Error(e.message ?: "Error al cargar perfil")
            }
        }
    }

    // ─────────────────────────────────────────
    // SUBIR NUEVA FOTO DE PERFIL
    // ─────────────────────────────────────────
    fun subirFotoPerfil(
        uri: Uri,
        onUrl: (String) -> Unit
    ) {
        // The flag is set before the coroutine starts, so the UI sees it at once.
        _subiendoFoto.value = true
        viewModelScope.launch {
            try {
                // Returning here still runs the finally block, so the flag is cleared even though
                // nothing is uploaded.
                val uid = auth.currentUser?.uid ?: return@launch
                // The path depends only on the uid, so each new upload overwrites the previous
                // photo.
                val ref = storage.reference.child("fotos_perfil/$uid.jpg")
                ref.putFile(uri).await()
                val url = ref.downloadUrl.await().toString()
                // update only succeeds if the document already exists. The dotted keys set single
                // entries inside the documentos, documentosEstado and documentosMotivo maps and
                // leave their other entries intact. This marks the photo "subido" and clears any
                // rejection reason.
                db.collection("garantes").document(uid)
                    .update(
                        mapOf(
                            "fotoPerfilUrl"               to url,
                            "documentos.fotoPerfilUrl"    to url,
                            "documentosEstado.fotoPerfilUrl" to "subido",
                            "documentosMotivo.fotoPerfilUrl" to ""
                        )
                    ).await()
                // onUrl runs only after both the upload and the Firestore update succeed. With no
                // session it is never called; a failure shows as Error. finally clears the flag.
                onUrl(url)
            } catch (_: Exception) {
                _state.value = EditarPerfilState.Error("No se pudo subir la foto")
            } finally {
                _subiendoFoto.value = false
            }
        }
    }

    // ─────────────────────────────────────────
    // GUARDAR CAMBIOS
    // ─────────────────────────────────────────
    fun guardarPerfil(datos: DatosPerfil) {
        // Saving is set synchronously, before the uid check, so a missing session goes from Saving
        // to Error.
        _state.value = EditarPerfilState.Saving
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: run {
                    _state.value = EditarPerfilState.Error("Sin sesión")
                    return@launch
                }

                // Solo se guarda comisionPorcentaje si corresponde
                val nuevoPorc = if (datos.aceptaComision && datos.modalidadComision == "mensual")
                    datos.comisionPorcentaje else ""

                // Free-text fields are trimmed. Values chosen from fixed options (provincia,
                // situacionLaboral, tipoGarantia, modalidadComision) are stored as given.
                // fotoPerfilUrl and the counters are not included, so this save never changes
                // them.
                val update = mapOf(
                    "nombre"             to datos.nombre.trim(),
                    "apellido"           to datos.apellido.trim(),
                    "dni"                to datos.dni.trim(),
                    "cuil"               to datos.cuil.trim(),
                    "fechaNacimiento"    to datos.fechaNacimiento.trim(),
                    "telefono"           to datos.telefono.trim(),
                    "provincia"          to datos.provincia,
                    "ciudad"             to datos.ciudad.trim(),
                    "direccion"          to datos.direccion.trim(),
                    "ingresos"           to datos.ingresos.trim(),
                    "situacionLaboral"   to datos.situacionLaboral,
                    "profesion"          to datos.profesion.trim(),
                    "tipoGarantia"       to datos.tipoGarantia,
                    "aceptaComision"     to datos.aceptaComision,
                    "modalidadComision"  to datos.modalidadComision,
                    "comisionPorcentaje" to nuevoPorc,
                    "disponible"         to datos.disponible,
                    "cbu"                to datos.cbu.trim(),
                    "alias"              to datos.alias.trim()
                )

                // Because of merge, only the keys in the map are overwritten and all other fields
                // in the document are kept. If the document does not exist, it is created.
                db.collection("garantes").document(uid)
                    .set(update, SetOptions.merge())
                    .await()

                // AUDITORÍA: confirmación de que solicitudes activas NO fueron tocadas
                val activas = db.collection("solicitudes")
                    .whereEqualTo("garanteUid", uid)
                    .whereEqualTo("estado", "activa")
                    .get().await()
                Log.d("COMISION_AUDIT",
                    "Perfil guardado. Comisión nueva=$nuevoPorc. " +
                    "Solicitudes activas=${activas.size()} — NO modificadas.")

                // The UI is expected to react to Saved and then call resetSaved.
                _state.value = EditarPerfilState.Saved
            } catch (e: Exception) {
                _state.value = EditarPerfilState.Error(e.message ?: "Error al guardar")
            }
        }
    }

    /**
     * This moves the state from Saved through Loading to a fresh Loaded, or to Error if the reload
     * fails.
     */
    fun resetSaved() {
        // Recargar desde Firestore para reflejar los datos reales guardados
        cargarPerfil()
    }
}
