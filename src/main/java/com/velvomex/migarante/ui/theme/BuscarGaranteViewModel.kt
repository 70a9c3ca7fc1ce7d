/*
 * Loads the signed-in tenant's profile, last saved search and active requests, searches
 * guarantors, and sends requests to them, exposing each result through read-only StateFlows for
 * the UI. Loading starts in init and fills grupoId, the sent-request counter and the set of
 * already-requested guarantor ids. buscar reads that set to drop those guarantors from results,
 * and enviarSolicitud updates both after each write. Search outcomes go to state, and request
 * outcomes go to confirmacion, which stays in Error or Enviado until resetConfirmacion returns it
 * to Idle.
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

class BuscarGaranteViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Outcome of the last search. It also receives the error if the initial profile load fails.
     */
    private val _state = MutableStateFlow<BusquedaState>(BusquedaState.Idle)
    val state: StateFlow<BusquedaState> = _state

    /**
     * Outcome of the last send request, separate from search so each can show its own progress and
     * error.
     */
    private val _confirmacion = MutableStateFlow<ConfirmacionState>(ConfirmacionState.Idle)
    val confirmacion: StateFlow<ConfirmacionState> = _confirmacion

    /**
     * Stays null until a saved search is found. enviarSolicitud fails with "Sin datos de busqueda"
     * while it is null.
     */
    private val _datosBusqueda = MutableStateFlow<DatosBusqueda?>(null)
    val datosBusqueda: StateFlow<DatosBusqueda?> = _datosBusqueda

    /**
     * Number of requests already in the current group. It gives the next request its
     * numeroGarante.
     */
    private val _garantesEnviados = MutableStateFlow(0)
    val garantesEnviados: StateFlow<Int> = _garantesEnviados

    // IDs de garantes a los que ya se les envió solicitud (para excluirlos de búsquedas)
    private val _garantesYaSolicitados = MutableStateFlow<Set<String>>(emptySet())
    val garantesYaSolicitados: StateFlow<Set<String>> = _garantesYaSolicitados

    // Datos del propio inquilino, que muestra la confirmación
    private val _inquilino = MutableStateFlow(DatosInquilino())
    val inquilino: StateFlow<DatosInquilino> = _inquilino

    /**
     * Group id shared by every request the tenant sends. It is blank until it is loaded from an
     * active request or created on the first send.
     */
    private var grupoId: String = ""

    init {
        cargarDatosBusqueda()
    }

    private fun cargarDatosBusqueda() {
        viewModelScope.launch {
            try {
                // Without a session the load ends quietly, leaving every flow at its initial
                // value.
                val uid = auth.currentUser?.uid ?: return@launch
                val doc = db.collection("inquilinos").document(uid).get().await()
                _inquilino.value = DatosInquilino(
                    nombre = doc.getString("nombre") ?: "", apellido = doc.getString("apellido") ?: "",
                    dni = doc.getString("dni") ?: ""
                )

                // Cargar datos de la última búsqueda guardada
                val busqueda = doc.get("busqueda") as? Map<*, *>
                if (busqueda != null) {
                    // Firestore returns whole numbers as Long, so cantidadGarantes is converted.
                    // It defaults to 1 when absent or of another type.
                    _datosBusqueda.value = DatosBusqueda(
                        tipoInmueble    = busqueda["tipoInmueble"]  as? String ?: "",
                        zona            = busqueda["zona"]           as? String ?: "",
                        direccion       = busqueda["direccion"]      as? String ?: "",
                        montoEstimado   = busqueda["montoEstimado"]  as? String ?: "",
                        cantidadGarantes = (busqueda["cantidadGarantes"] as? Long)?.toInt() ?: 1,
                        descripcion     = busqueda["descripcion"]    as? String ?: "",
                        completo        = busqueda["completo"]       as? Boolean ?: false
                    )
                }

                // Cargar garantes ya solicitados (solicitudes activas)
                val todasSolicitudes = db.collection("solicitudes")
                    .whereEqualTo("inquilinoUid", uid)
                    .whereIn("estado", listOf("pendiente", "aceptada"))
                    .get().await()

                if (!todasSolicitudes.isEmpty) {
                    // The group id is taken from whichever active request the query returns first.
                    // The count and exclusion set are filled only when that id is non-blank.
                    val primerGrupoId = todasSolicitudes.documents.firstOrNull()?.getString("grupoId") ?: ""
                    if (primerGrupoId.isNotBlank()) {
                        grupoId = primerGrupoId
                        // Counts both pending and accepted requests. With 2 accepted and 1
                        // pending, the next send gets numeroGarante 4.
                        _garantesEnviados.value = todasSolicitudes.size()
                        _garantesYaSolicitados.value = todasSolicitudes.documents
                            .mapNotNull { it.getString("garanteUid") }
                            .toSet()
                    }
                }
            } catch (e: Exception) {
                // Load failures surface as a search error, since there is no separate load state.
                _state.value = BusquedaState.Error(e.message ?: "Error al cargar")
            }
        }
    }

    fun buscar(filtros: FiltrosBusqueda) {
        _state.value = BusquedaState.Loading
        viewModelScope.launch {
            try {
                // The exclusion set is read once, so a send finishing mid-search does not affect
                // this result list.
                val yaSolicitados = _garantesYaSolicitados.value

                // Every guarantor document is fetched, and all filtering below happens on the
                // client.
                val query = db.collection("garantes").get().await()

                val resultados = query.documents.mapNotNull { doc ->
                    val garanteId = doc.id
                    // Excluir garantes a los que ya se les envió solicitud
                    if (garanteId in yaSolicitados) return@mapNotNull null

                    // Missing fields get defaults, so an unrated guarantor scores 5.0 and ranks
                    // alongside high scorers.
                    val g = GaranteResultado(
                        uid                = garanteId,
                        nombre             = doc.getString("nombre") ?: "",
                        apellido           = doc.getString("apellido") ?: "",
                        provincia          = doc.getString("provincia") ?: "",
                        ciudad             = doc.getString("ciudad") ?: "",
                        tipoGarantia       = doc.getString("tipoGarantia") ?: "recibo_sueldo",
                        modalidadComision  = doc.getString("modalidadComision") ?: "mensual",
                        comisionPorcentaje = doc.getString("comisionPorcentaje") ?: "",
                        scoreGeneral       = doc.getDouble("scoreGeneral") ?: 5.0,
                        cantidadResenas    = (doc.getLong("cantidadResenas") ?: 0).toInt(),
                        nivelCapacidad     = doc.getString("nivelCapacidad") ?: "basico",
                        verificado         = doc.getBoolean("verificado") ?: false,
                        disponible         = doc.getBoolean("disponible") ?: true,
                        inquilinosActivos  = (doc.getLong("inquilinosActivos") ?: 0).toInt(),
                        capacidadMaxima    = (doc.getLong("capacidadMaxima") ?: 1).toInt()
                    )

                    // Each branch returns null to drop the guarantor, and the first matching rule
                    // decides. Only provincia is compared exactly. Ciudad matches as a
                    // case-insensitive substring, so "rosa" matches "Rosario".
                    when {
                        filtros.soloVerificados && !g.verificado -> null
                        filtros.soloDisponibles && !g.disponible -> null
                        filtros.provincia.isNotBlank() && g.provincia != filtros.provincia -> null
                        filtros.ciudad.isNotBlank() &&
                                !g.ciudad.contains(filtros.ciudad, ignoreCase = true) -> null
                        // A guarantor whose tipoGarantia is "ambas" passes any guarantee-type
                        // filter.
                        filtros.tipoGarantia.isNotBlank() &&
                                g.tipoGarantia != filtros.tipoGarantia &&
                                g.tipoGarantia != "ambas" -> null
                        filtros.modalidadComision.isNotBlank() &&
                                g.modalidadComision != filtros.modalidadComision -> null
                        // Example: commission "12" against maximum "10" is dropped. An unparsable
                        // commission counts as 0 and always passes, and an unparsable maximum
                        // counts as 100.
                        filtros.porcentajeMax.isNotBlank() &&
                                (g.comisionPorcentaje.toIntOrNull() ?: 0) >
                                (filtros.porcentajeMax.toIntOrNull() ?: 100) -> null
                        else -> g
                    }
                }.sortedByDescending { it.scoreGeneral }

                // Results are ordered by scoreGeneral, highest first.
                _state.value = BusquedaState.Success(resultados)
            } catch (e: Exception) {
                _state.value = BusquedaState.Error(e.message ?: "Error al buscar")
            }
        }
    }

    /**
     * Envía una solicitud de garante con verificación previa:
     *  - 0 — Solicitudes pausadas: con `solicitudes_activo` en false no se envía ninguna
     *  - 1 — Lista de bloqueo: si hay un bloqueo vigente para este garante, se informa
     *         cuántos días faltan
     *  - 2 — Solicitud activa: si ya hay una solicitud pendiente a este garante,
     *         no se permite mandar otra hasta que responda
     */
    fun enviarSolicitud(
        garante: GaranteResultado,
        consentimiento: Boolean = false
    ) {
        // Set before the coroutine starts, so the UI shows progress at once.
        _confirmacion.value = ConfirmacionState.Enviando
        viewModelScope.launch {
            try {
                // Each check below fails by throwing. The exception message becomes the text of
                // ConfirmacionState.Error.
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")

                // ── 0. El envío de solicitudes puede estar pausado (remote_config/app) ──
                if (!RemoteConfig.solicitudesActivas()) {
                    throw Exception("El envío de solicitudes está pausado por el momento. Probá más tarde.")
                }

                // ── 1. Verificar bloqueo en `bloqueos_solicitud` ──
                val bloqueoDoc = db.collection("bloqueos_solicitud")
                    .document("${uid}_${garante.uid}")
                    .get().await()

                // The block document id joins the tenant and guarantor uids, so each pair has at
                // most one block. A missing or expired vencimiento lets the send continue.
                if (bloqueoDoc.exists()) {
                    val vencimiento = bloqueoDoc.getLong("vencimiento") ?: 0L
                    if (vencimiento > System.currentTimeMillis()) {
                        // Remaining days are rounded up. 36 hours left gives 1 + 1 = 2 "días", and
                        // 10 hours left gives 0 + 1 = 1 "día".
                        val dias = ((vencimiento - System.currentTimeMillis()) / (24 * 60 * 60 * 1000L)) + 1
                        throw Exception(
                            "No podés volver a solicitar a este garante por $dias " +
                            "día${if (dias != 1L) "s" else ""} más."
                        )
                    }
                }

                // ── 2. Verificar que no haya una solicitud activa pendiente ──
                val solicitudActiva = db.collection("solicitudes")
                    .whereEqualTo("inquilinoUid", uid)
                    .whereEqualTo("garanteUid", garante.uid)
                    .whereEqualTo("estado", "pendiente")
                    .get().await()

                // Only pending requests block a new one. Accepted or other states do not.
                if (!solicitudActiva.isEmpty) {
                    throw Exception(
                        "Ya le enviaste una solicitud a este garante. " +
                        "Esperá a que responda antes de volver a contactarlo."
                    )
                }

                // ── Continuar con el envío normal ──────────────────────────
                val doc = db.collection("inquilinos").document(uid).get().await()
                val busq = _datosBusqueda.value
                    ?: throw Exception("Sin datos de busqueda")

                // Si no hay grupoId todavía, generar uno nuevo
                if (grupoId.isBlank()) {
                    // document() with no path only creates a reference with a fresh auto-id.
                    // Nothing is written here; the id just labels the group.
                    grupoId = db.collection("solicitudes").document().id
                }

                // Computed before the write, but the counter is updated only after add succeeds,
                // so a failed send does not consume a number.
                val numeroGarante = _garantesEnviados.value + 1

                // The search's zona is stored as ciudadInmueble. montoEstimado is re-serialised
                // through Long, so "12000" stays "12000" and "12.000" becomes "0".
                val solicitud = hashMapOf<String, Any?>(
                    "inquilinoUid"        to uid,
                    "inquilinoNombre"     to "${doc.getString("nombre")} ${doc.getString("apellido")}",
                    "garanteUid"          to garante.uid,
                    "garanteNombre"       to "${garante.nombre} ${garante.apellido}",
                    "tipoInmueble"        to busq.tipoInmueble,
                    "direccionInmueble"   to busq.direccion,
                    "ciudadInmueble"      to busq.zona,
                    "provinciaInmueble"   to "",
                    "montoAlquiler"       to (busq.montoEstimado.toLongOrNull() ?: 0L).toString(),
                    "modalidadComision"   to garante.modalidadComision,
                    "comisionPorcentaje"  to garante.comisionPorcentaje,
                    "estado"              to "pendiente",
                    "fechaSolicitud"      to System.currentTimeMillis(),
                    "descripcion"         to busq.descripcion,
                    // Campos de multi-solicitud
                    "grupoId"             to grupoId,
                    "totalGarantes"       to busq.cantidadGarantes,
                    "numeroGarante"       to numeroGarante,
                    "consentimientoDatosGarante" to consentimiento,
                    "fechaConsentimiento" to if (consentimiento) System.currentTimeMillis() else null
                )

                // Firestore assigns the request's document id. Duplicates are prevented only by
                // the pending-request query above.
                db.collection("solicitudes").add(solicitud).await()

                _garantesEnviados.value = numeroGarante
                // Adding the uid here keeps this guarantor out of later buscar results without
                // reloading.
                _garantesYaSolicitados.value = _garantesYaSolicitados.value + garante.uid

                _confirmacion.value = ConfirmacionState.Enviado

            } catch (e: Exception) {
                // Any failure, including the checks above, leaves confirmacion in Error until
                // resetConfirmacion is called.
                _confirmacion.value = ConfirmacionState.Error(e.message ?: "Error al enviar")
            }
        }
    }

    /**
     * Must be called after showing Enviado or Error, or the UI keeps seeing the old outcome.
     */
    fun resetConfirmacion() { _confirmacion.value = ConfirmacionState.Idle }
}
