/*
 * Loads and saves the signed-in user's busqueda map, which is stored inside their document in the
 * Firestore inquilinos collection, and reports progress through a StateFlow. cargar runs when the
 * ViewModel is built. It sets Loading, reads the document and maps each field into DatosBusqueda,
 * using a default for any missing field. guardar sets Guardando, works out completo again and
 * writes the whole busqueda map back. Both run in viewModelScope and end in Listo or Guardado, or
 * in Error with the exception's message.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class BusquedaInquilinoViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Starts in Loading, so anyone collecting state sees loading before the first read finishes;
     * the public state field shows it read-only.
     */
    private val _state = MutableStateFlow<BusquedaInquilinoState>(BusquedaInquilinoState.Loading)
    val state: StateFlow<BusquedaInquilinoState> = _state

    init { cargar() }

    fun cargar() {
        _state.value = BusquedaInquilinoState.Loading
        viewModelScope.launch {
            try {
                // If no user is signed in, this throws, and the catch turns it into Error("Sin
                // sesion") instead of reading a document.
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")
                val doc = db.collection("inquilinos").document(uid).get().await()
                // A missing document, or a busqueda field that is missing or not a map, gives null
                // here, so every field below falls back to its default and the form loads empty
                // instead of failing.
                val busqueda = doc.get("busqueda") as? Map<*, *>
                // Firestore returns whole numbers as Long, which is why cantidadGarantes is cast
                // to Long and then toInt; a stored Double such as 2.0 fails the cast and becomes
                // 1.
                _state.value = BusquedaInquilinoState.Listo(
                    DatosBusqueda(
                        tipoInmueble       = busqueda?.get("tipoInmueble")       as? String ?: "",
                        zona               = busqueda?.get("zona")               as? String ?: "",
                        direccion          = busqueda?.get("direccion")          as? String ?: "",
                        montoEstimado      = busqueda?.get("montoEstimado")      as? String ?: "",
                        cantidadGarantes   = (busqueda?.get("cantidadGarantes")  as? Long)?.toInt() ?: 1,
                        descripcion        = busqueda?.get("descripcion")        as? String ?: "",
                        nombrePropietario  = busqueda?.get("nombrePropietario")  as? String ?: "",
                        telefonoPropietario= busqueda?.get("telefonoPropietario")as? String ?: "",
                        nombreInmobiliaria = busqueda?.get("nombreInmobiliaria") as? String ?: "",
                        telefonoInmobiliaria=busqueda?.get("telefonoInmobiliaria")as? String ?: "",
                        completo           = busqueda?.get("completo")           as? Boolean ?: false
                    )
                )
            } catch (e: Exception) {
                // Every failure ends here, including the missing-session one; a null message
                // becomes "Error al cargar".
                _state.value = BusquedaInquilinoState.Error(e.message ?: "Error al cargar")
            }
        }
    }

    fun guardar(datos: DatosBusqueda) {
        _state.value = BusquedaInquilinoState.Guardando
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")
                // completo is computed here, not taken from datos. It is true only when all four
                // of these fields contain non-whitespace text, so a zona of "  " makes it false;
                // descripcion and the contact fields don't count.
                val completo = datos.tipoInmueble.isNotBlank()
                        && datos.zona.isNotBlank()
                        && datos.direccion.isNotBlank()
                        && datos.montoEstimado.isNotBlank()

                // update replaces the entire busqueda map, so any key left out of this list is
                // lost. It also fails when the user's inquilinos document does not exist yet, and
                // that failure shows up as Error.
                db.collection("inquilinos").document(uid).update(
                    mapOf("busqueda" to mapOf(
                        "tipoInmueble"        to datos.tipoInmueble,
                        "zona"                to datos.zona,
                        "direccion"           to datos.direccion,
                        "montoEstimado"       to datos.montoEstimado,
                        "cantidadGarantes"    to datos.cantidadGarantes,
                        "descripcion"         to datos.descripcion,
                        "nombrePropietario"   to datos.nombrePropietario,
                        "telefonoPropietario" to datos.telefonoPropietario,
                        "nombreInmobiliaria"  to datos.nombreInmobiliaria,
                        "telefonoInmobiliaria" to datos.telefonoInmobiliaria,
                        "completo"            to completo
                    ))
                ).await()
                // Set only after the update task completes.
                _state.value = BusquedaInquilinoState.Guardado
            } catch (e: Exception) {
                // A null message becomes "Error al guardar".
                _state.value = BusquedaInquilinoState.Error(e.message ?: "Error al guardar")
            }
        }
    }
}
