/*
 * Keeps a live Firestore query of the signed-in tenant's solicitudes and publishes it as a
 * StateFlow. init starts the listener. Each snapshot maps every document through
 * aSolicitudInquilino, sorts the result and replaces the state. onCleared removes the listener.
 * aSolicitudInquilino fills every missing field with a default: empty text, 0 for dates,
 * "pendiente" and "mensual" for state and commission mode, and 1 for the guarantor counts. The end
 * date is read from "fechaFinalizacion" first and from "fechaFin" after it.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Las solicitudes que envió el inquilino, en vivo: la lista cambia cuando un garante responde.
 */
class MisSolicitudesInquilinoViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()

    private val _state = MutableStateFlow<SolicitudesInquilinoState>(SolicitudesInquilinoState.Loading)
    val state: StateFlow<SolicitudesInquilinoState> = _state

    /**
     * Stays null when there was no signed-in user, because no listener is attached then.
     */
    private var listener: ListenerRegistration? = null

    init { escuchar() }

    /**
     * Removing the registration stops snapshot callbacks from writing state after the ViewModel is
     * gone.
     */
    override fun onCleared() { super.onCleared(); listener?.remove() }

    private fun escuchar() {
        // The uid is read once at construction. With no user the state goes straight to Error, and
        // a later sign-in does not start listening in this instance.
        val uid = auth.currentUser?.uid ?: run {
            _state.value = SolicitudesInquilinoState.Error("Sin sesion"); return
        }
        listener = db.collection("solicitudes")
            .whereEqualTo("inquilinoUid", uid)
            .addSnapshotListener { snap, err ->
                if (err != null || snap == null) {
                    _state.value = SolicitudesInquilinoState.Error(err?.message ?: "Error al cargar")
                    return@addSnapshotListener
                }
                // Las más recientes primero
                _state.value = SolicitudesInquilinoState.Success(
                    snap.documents.map { it.aSolicitudInquilino() }.sortedByDescending { it.fechaCreacion }
                )
            }
    }
}

// Una solicitud tal como la escriben el envío del inquilino (BuscarGaranteViewModel), la respuesta
// del garante y la cita; montos y comisión se leen como texto aunque vengan como número.
internal fun DocumentSnapshot.aSolicitudInquilino() = SolicitudInquilino(
    id                    = id,
    garanteNombre         = getString("garanteNombre") ?: "",
    garanteUid            = getString("garanteUid") ?: "",
    tipoInmueble          = getString("tipoInmueble") ?: "",
    direccionInmueble     = getString("direccionInmueble") ?: "",
    provinciaInmueble     = getString("provinciaInmueble") ?: "",
    ciudadInmueble        = getString("ciudadInmueble") ?: "",
    montoAlquiler         = get("montoAlquiler")?.toString() ?: "",
    estado                = getString("estado") ?: "pendiente",
    fechaCreacion         = getLong("fechaSolicitud") ?: 0L,
    modalidadComision     = getString("modalidadComision") ?: "mensual",
    comisionPorcentaje    = get("comisionPorcentaje")?.toString() ?: "",
    fechaLimite           = getLong("fechaLimite") ?: 0L,
    direccionEscribania   = getString("direccionEscribania") ?: "",
    direccionInmobiliaria = getString("direccionInmobiliaria") ?: "",
    horarioEscribania     = getString("horarioEscribania") ?: "",
    horarioInmobiliaria   = getString("horarioInmobiliaria") ?: "",
    contratoUrl           = getString("contratoUrl") ?: "",
    contratoRechazadoMotivo = getString("contratoRechazadoMotivo") ?: "",
    grupoId               = getString("grupoId") ?: "",
    totalGarantes         = getLong("totalGarantes")?.toInt() ?: 1,
    numeroGarante         = getLong("numeroGarante")?.toInt() ?: 1,
    fechaFinalizacionContrato = getLong("fechaFinalizacion") ?: getLong("fechaFin") ?: 0L
)
