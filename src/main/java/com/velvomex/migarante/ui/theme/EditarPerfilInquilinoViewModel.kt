/*
 * Loads, edits and saves the signed-in tenant's profile in the Firestore document
 * "inquilinos/{uid}" and reports progress through the state flow. cargar runs at construction and
 * maps stored fields into DatosInquilino, using empty strings where a field is absent. guardar
 * merges the edited fields back, and resetSaved reloads afterwards. subirFotoPerfil uploads a
 * photo to Storage on its own path, tracked by the separate subiendoFoto flag, and records the URL
 * and its review status in nested maps. All three methods write the same _state, so a failed photo
 * upload replaces whatever the screen was showing with Error.
 */
package com.velvomex.migarante.ui.theme

import android.net.Uri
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

class EditarPerfilInquilinoViewModel : ViewModel() {

    private val auth    = FirebaseAuth.getInstance()
    private val db      = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    private val _state       = MutableStateFlow<EditarInquilinoState>(EditarInquilinoState.Loading)
    val state: StateFlow<EditarInquilinoState> = _state

    /**
     * Kept apart from state so that an upload indicator can show while the form stays Loaded.
     */
    private val _subiendoFoto = MutableStateFlow(false)
    val subiendoFoto: StateFlow<Boolean> = _subiendoFoto

    init { cargar() }

    fun cargar() {
        _state.value = EditarInquilinoState.Loading
        viewModelScope.launch {
            try {
                // A missing session becomes Error("Sin sesión") rather than a silent return.
                val uid  = auth.currentUser?.uid ?: throw Exception("Sin sesión")
                val doc  = db.collection("inquilinos").document(uid).get().await()
                // Falls back to an empty map when the field is missing or is not a map, so
                // estadoFotoPerfil defaults to "pendiente". For example, {fotoPerfilUrl: "subido"}
                // yields "subido".
                val estadosDoc = doc.get("documentosEstado") as? Map<String, Any?> ?: emptyMap()
                // A document that does not exist yields null for every getter, so it loads as a
                // blank form rather than an error.
                _state.value = EditarInquilinoState.Loaded(
                    DatosInquilino(
                        nombre            = doc.getString("nombre")       ?: "",
                        apellido          = doc.getString("apellido")     ?: "",
                        dni               = doc.getString("dni")          ?: "",
                        fechaNacimiento   = doc.getString("fechaNacimiento") ?: "",
                        estadoCivil       = doc.getString("estadoCivil")  ?: "",
                        telefono          = doc.getString("telefono")     ?: "",
                        provincia         = doc.getString("provincia")    ?: "",
                        ciudad            = doc.getString("ciudad")       ?: "",
                        domicilio         = doc.getString("domicilio")    ?: "",
                        ingresos          = doc.getString("ingresos")     ?: "",
                        situacionLaboral  = doc.getString("situacionLaboral") ?: "",
                        profesion         = doc.getString("profesion")    ?: "",
                        fotoPerfilUrl     = doc.getString("fotoPerfilUrl") ?: "",
                        estadoFotoPerfil  = estadosDoc["fotoPerfilUrl"] as String? ?: "pendiente",
                        perfilAprobadoAdmin = doc.getBoolean("perfilAprobadoAdmin") ?: false
                    )
                )
            } catch (e: Exception) {
                _state.value = EditarInquilinoState.Error(e.message ?: "Error al cargar")
            }
        }
    }

    fun subirFotoPerfil(uri: Uri, onUrl: (String) -> Unit) {
        _subiendoFoto.value = true
        viewModelScope.launch {
            try {
                // Unlike cargar and guardar, no session means returning without any Error state.
                // The finally block still clears the flag.
                val uid = auth.currentUser?.uid ?: return@launch
                // The object path depends only on uid, so each new upload overwrites the previous
                // photo at the same location.
                val ref = storage.reference.child("fotos_perfil/$uid.jpg")
                ref.putFile(uri).await()
                val url = ref.downloadUrl.await().toString()
                // Guardar en campo principal y en documentos/documentosEstado
                db.collection("inquilinos").document(uid).update(mapOf(
                    "fotoPerfilUrl"             to url,
                    "documentos.fotoPerfilUrl"  to url,
                    "documentosEstado.fotoPerfilUrl" to "subido",
                    "documentosMotivo.fotoPerfilUrl" to ""
                )).await()
                // Reached only if both the upload and the update succeed. The update fails if the
                // document doesn't exist yet, unlike the merge in guardar; any failure is shown as
                // the Error state and onUrl is not called.
                onUrl(url)
            } catch (e: Exception) {
                // Replaces the Loaded state, so the form data is gone until cargar runs again.
                _state.value = EditarInquilinoState.Error(e.message ?: "Error al subir la foto")
            } finally {
                // Runs on success, failure and the early return, so the flag never stays true.
                _subiendoFoto.value = false
            }
        }
    }

    /**
     * Trims free-text fields but writes the picker-style fields and fotoPerfilUrl as given. It
     * never touches documentos, documentosEstado or perfilAprobadoAdmin, and the merge leaves
     * those keys unchanged.
     */
    fun guardar(datos: DatosInquilino) {
        // Set synchronously before the coroutine starts, so the UI can block a second save
        // straight away.
        _state.value = EditarInquilinoState.Saving
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesión")
                // SetOptions.merge() crea el doc si no existe
                db.collection("inquilinos").document(uid).set(mapOf(
                    "nombre"           to datos.nombre.trim(),
                    "apellido"         to datos.apellido.trim(),
                    "dni"              to datos.dni.trim(),
                    "fechaNacimiento"  to datos.fechaNacimiento.trim(),
                    "estadoCivil"      to datos.estadoCivil,
                    "telefono"         to datos.telefono.trim(),
                    "provincia"        to datos.provincia,
                    "ciudad"           to datos.ciudad.trim(),
                    "domicilio"        to datos.domicilio.trim(),
                    "ingresos"         to datos.ingresos.trim(),
                    "situacionLaboral" to datos.situacionLaboral,
                    "profesion"        to datos.profesion.trim(),
                    "fotoPerfilUrl"    to datos.fotoPerfilUrl
                ), SetOptions.merge()).await()
                // Saved stays until resetSaved reloads, which moves state back through Loading.
                _state.value = EditarInquilinoState.Saved
            } catch (e: Exception) {
                _state.value = EditarInquilinoState.Error(e.message ?: "Error al guardar")
            }
        }
    }

    /**
     * Reloads from Firestore, so the form then shows the stored, trimmed values.
     */
    fun resetSaved() { cargar() }
}
