/*
 * Loads the signed-in tenant's dashboard data from Firestore and publishes it as a state flow,
 * next to a separate flag for unread support replies. cargarDatos runs at construction and can be
 * called again; it reads the tenant profile, the tenant's requests and, for active groups due
 * soon, accredited payments, then ends in Success or Error. escucharSoporte must be called
 * explicitly; it keeps one ticket listener at a time and falls back to a one-off reports query.
 * The listener is removed in onCleared.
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PanelInquilinoViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()

    private val _state = MutableStateFlow<PanelInquilinoState>(PanelInquilinoState.Loading)
    val state: StateFlow<PanelInquilinoState> = _state

    // Alerta de soporte no leído
    private val _soporteNoLeido = MutableStateFlow(false)
    val soporteNoLeido: StateFlow<Boolean> = _soporteNoLeido

    /**
     * Holds the only live ticket registration; escucharSoporte replaces it and onCleared removes
     * it.
     */
    private var soporteListener: com.google.firebase.firestore.ListenerRegistration? = null
    // Cuenta los snapshots de tickets, para descartar una consulta de reportes ya vieja
    private var consultaSoporte = 0

    init { cargarDatos() }

    override fun onCleared() { super.onCleared(); soporteListener?.remove() }

    // Activa el listener en tiempo real de soporte
    fun escucharSoporte() {
        // Without a signed-in user nothing is registered and the flag keeps its current value.
        val uid = auth.currentUser?.uid ?: return
        // Removing the earlier listener first keeps repeated calls from leaving two listeners
        // writing the same flag.
        soporteListener?.remove()
        // Escuchar tickets del inquilino
        soporteListener = db.collection("tickets")
            .whereEqualTo("uid", uid)
            .addSnapshotListener { snap, err ->
                if (err != null || snap == null) return@addSnapshotListener
                // Missing times read as 0, so an answered ticket with ultimaFecha 500 and no
                // leidoEn is unread, while one with both missing gives 0 < 0 and is not.
                val hayNoLeido = snap.documents.any {
                    it.getString("estado") == "respondido" &&
                            (it.getLong("leidoEn") ?: 0L) < (it.getLong("ultimaFecha") ?: 0L)
                }
                // Reports are queried only when no ticket is unread, and their result overwrites
                // the flag unless a newer snapshot arrived meanwhile. On failure the flag keeps its
                // previous value.
                val consulta = ++consultaSoporte
                // The counter was already bumped for this snapshot, so a reports query still
                // pending from an earlier snapshot finds a different number and drops its result.
                if (hayNoLeido) {
                    _soporteNoLeido.value = true
                } else {
                    // También verificar reportes
                    db.collection("reportes").whereEqualTo("uid", uid).get()
                        .addOnSuccessListener { rSnap ->
                            if (consulta != consultaSoporte) return@addOnSuccessListener
                            // A report counts as unread only if it has at least one message and
                            // leidoEn is older than respondidoEn, with missing times read as 0.
                            _soporteNoLeido.value = rSnap.documents.any { d ->
                                val msgs = d.get("mensajes") as? List<*>
                                msgs != null && msgs.isNotEmpty() &&
                                        (d.getLong("leidoEn") ?: 0L) < (d.getLong("respondidoEn") ?: 0L)
                            }
                        }
                        .addOnFailureListener { /* silencioso */ }
                }
            }
    }

    fun cargarDatos() {
        _state.value = PanelInquilinoState.Loading
        viewModelScope.launch {
            try {
                // The throw is caught below and turns into an Error state carrying this message.
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")

                // The loop further down declares its own doc; the fields read after the loop come
                // from this profile document.
                val doc = db.collection("inquilinos").document(uid).get().await()

                // Se leen todas las solicitudes del inquilino
                val solicitudesSnap = db.collection("solicitudes")
                    .whereEqualTo("inquilinoUid", uid)
                    .get().await()

                // Solicitudes activas agrupadas por grupo
                val activas = solicitudesSnap.documents
                    .filter { it.getString("estado") == "activa" }
                    .groupBy { doc -> doc.getString("grupoId")?.takeIf { it.isNotBlank() } ?: doc.id }
                    .size

                // Cuenta solicitudes pendientes
                val pendientes = solicitudesSnap.documents
                    .count { it.getString("estado") == "pendiente" }

                val listaActivas = solicitudesSnap.documents.filter {
                    it.getString("estado") == "activa"
                }
                val ahora = System.currentTimeMillis()
                val mesHoy = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date())
                // Uses the same key as the grouping above, so a request with no or blank grupoId
                // forms its own group under its document id.
                val gruposActivos = listaActivas
                    .map { doc -> doc.getString("grupoId")?.takeIf { it.isNotBlank() } ?: doc.id }
                    .toSet()
                var pagoPendiente = false
                for (grupoId in gruposActivos) {
                    // Only the first active request found for each group supplies the due date.
                    val doc = listaActivas.firstOrNull {
                        (it.getString("grupoId")?.takeIf { it.isNotBlank() } ?: it.id) == grupoId
                    } ?: continue
                    val proxVenc = doc.getLong("proximoVencimiento") ?: 0L
                    // Skips groups with no due date or one more than 864,000,000 ms (10 days)
                    // ahead; a due date already past still gets checked.
                    if (proxVenc <= 0 || proxVenc > ahora + 10 * 24 * 60 * 60 * 1000L) continue
                    // One query per qualifying group, each awaited in turn.
                    val pagos = db.collection("pagos")
                        .whereEqualTo("inquilinoUid", uid)
                        .whereEqualTo("grupoId", grupoId)
                        .whereEqualTo("estado", "acreditado")
                        .get().await()
                    // A payment's month is its mes field, or else fechaPago formatted as yyyy-MM
                    // in the default time zone, and it must match the current month.
                    val pagadoEsteMes = pagos.documents.any { pago ->
                        val mes = pago.getString("mes") ?: SimpleDateFormat("yyyy-MM", Locale.getDefault())
                            .format(java.util.Calendar.getInstance().apply {
                                timeInMillis = pago.getLong("fechaPago") ?: 0L
                            }.time)
                        mes == mesHoy
                    }
                    // The first group with no payment this month settles the flag and stops the
                    // loop.
                    if (!pagadoEsteMes) { pagoPendiente = true; break }
                }

                val documentosCompletos = doc.getBoolean("documentacionCompleta") ?: false
                val busqueda = doc.get("busqueda") as? Map<*, *>
                val busquedaCompleta = busqueda?.get("completo") as? Boolean ?: false
                // Only a Long value is used; any other type or a missing field gives 1.
                val cantGarantes = (busqueda?.get("cantidadGarantes") as? Long)?.toInt() ?: 1

                // Arguments go by position; the last is true when at least one active group
                // exists.
                _state.value = PanelInquilinoState.Success(
                    DatosPanelInquilino(
                        doc.getString("nombre")                   ?: "",
                        doc.getString("apellido")                 ?: "",
                        doc.getString("provincia")                ?: "",
                        doc.getString("ciudad")                   ?: "",
                        doc.getDouble("scoreGeneral")             ?: 3.0,
                        doc.getBoolean("verificado")              ?: false,
                        activas,
                        pendientes,
                        documentosCompletos,
                        busquedaCompleta,
                        cantGarantes,
                        pagoPendiente,
                        doc.getString("fotoPerfilUrl") ?: "",
                        activas > 0
                    )
                )
            } catch (e: Exception) {
                // Any failure, including a missing session or a failed query, ends in Error with a
                // fallback text when the exception has no message.
                _state.value = PanelInquilinoState.Error(e.message ?: "Error al cargar")
            }
        }
    }
}
