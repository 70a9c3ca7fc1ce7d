/*
 * Loads a tenant's active rental contracts and payment history from Firestore, groups the
 * contracts by grupoId, and exposes the loaded data (state) and the progress of the current
 * payment action (accion) as StateFlows for the UI. cargar runs at construction and builds the
 * groups, the history, the current-month payment per group and the annual-commission status per
 * contract. escucharPagoMes then keeps one group's current payment live through a snapshot
 * listener, which also drives accion. The payment actions (receipt upload with analysis, checkout
 * preference, bank transfer) add pago documents and, when the confirmed rent differs from the
 * stored one, rewrite montoAlquiler on every solicitud of the group. Both payment routes use
 * calcularDesglose and comisionDeGarante for the commission amounts they send and store.
 */
package com.velvomex.migarante.ui.theme

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * One instance holds at most one live pagos listener, and all its methods share the Firebase
 * clients below.
 */
class PagosViewModel : ViewModel() {

    private val auth      = FirebaseAuth.getInstance()
    internal val db       = FirebaseFirestore.getInstance()
    private val storage   = FirebaseStorage.getInstance()
    /**
     * Callable client bound to the southamerica-east1 region; only subirRecibo uses it, while
     * iniciarPagoConsolidadoMP builds its own client for the same region.
     */
    private val functions = FirebaseFunctions.getInstance("southamerica-east1")

    /**
     * Starts as Loading. cargar replaces it with Success or Error, and the snapshot listener
     * patches it only when it is already Success.
     */
    private val _state  = MutableStateFlow<PagosState>(PagosState.Loading)
    val state: StateFlow<PagosState> = _state

    /**
     * Holds the single in-progress user action. resetAccion and setAccion let the UI overwrite it,
     * and the listener in escucharPagoMes can overwrite it when server data changes.
     */
    private val _accion = MutableStateFlow<PagoAccionState>(PagoAccionState.Idle)
    val accion: StateFlow<PagoAccionState> = _accion

    /**
     * Only one registration is kept: escucharPagoMes removes the previous one before adding a new
     * one, so switching groups never leaves two listeners running.
     */
    private var pagoListener: ListenerRegistration? = null
    // Evita revertir el mismo pago pendiente_mp mas de una vez
    internal var revirtiendoPendienteMp = false

    /**
     * Loading starts as soon as the ViewModel is built, so the UI sees Loading before it calls
     * anything.
     */
    init { cargar() }

    /**
     * Sets Loading synchronously, then runs the whole load in one coroutine: active solicitudes,
     * then every pago of the tenant, then one pagos query per group. A missing session or a failed
     * query turns the state into Error, while a single malformed document is only dropped by its
     * own try/catch.
     */
    fun cargar() {
        _state.value = PagosState.Loading
        viewModelScope.launch {
            try {
                // Throwing here sends a missing session to the outer catch, so the state becomes
                // Error with the message Sin sesion.
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")

                // Only solicitudes whose inquilinoUid is the current user and whose estado is
                // exactly activa become contracts.
                val solSnap = db.collection("solicitudes")
                    .whereEqualTo("inquilinoUid", uid)
                    .whereEqualTo("estado", "activa")
                    .get().await()

                // mapNotNull with an inner catch skips a document that fails to map instead of
                // failing the whole load.
                val contratos = solSnap.documents.mapNotNull { doc ->
                    try {
                        // montoAlquiler and comisionPorcentaje are stored as strings and parsed
                        // here, so a missing or unparsable value becomes 0. fechaInicio falls back
                        // from fechaActivacion to fechaSolicitud and then to 0. grupoId falls back
                        // to the document id, so a solicitud without grupoId forms a group of its
                        // own. totalGarantes and numeroGarante default to 1.
                        ContratoActivo(
                            solicitudId         = doc.id,
                            garanteUid          = doc.getString("garanteUid") ?: "",
                            garanteNombre       = doc.getString("garanteNombre") ?: "",
                            tipoInmueble        = doc.getString("tipoInmueble") ?: "",
                            direccionInmueble   = doc.getString("direccionInmueble") ?: "",
                            ciudadInmueble      = doc.getString("ciudadInmueble") ?: "",
                            provinciaInmueble   = doc.getString("provinciaInmueble") ?: "",
                            montoAlquiler       = (doc.getString("montoAlquiler") ?: "0").toLongOrNull() ?: 0L,
                            modalidadComision   = doc.getString("modalidadComision") ?: "mensual",
                            comisionPorcentaje  = (doc.getString("comisionPorcentaje") ?: "0").toIntOrNull() ?: 0,
                            fechaInicio         = doc.getLong("fechaActivacion") ?: doc.getLong("fechaSolicitud") ?: 0L,
                            proximoVencimiento  = doc.getLong("proximoVencimiento") ?: 0L,
                            estado              = "activa",
                            grupoId             = doc.getString("grupoId") ?: doc.id,
                            totalGarantes       = (doc.getLong("totalGarantes") ?: 1L).toInt(),
                            numeroGarante       = (doc.getLong("numeroGarante") ?: 1L).toInt()
                        )
                    } catch (_: Exception) { null }
                }

                // Groups contracts by grupoId, using solicitudId when grupoId is blank. For
                // example, two solicitudes with grupoId G and numeroGarante 2 and 1 yield one
                // group G whose contracts are ordered 1, 2.
                val grupos = contratos
                    .groupBy { it.grupoId.ifBlank { it.solicitudId } }
                    .map { (grupoId, lista) ->
                        val principal = lista.sortedBy { it.numeroGarante }.first()
                        // The property and rent fields of the group come from principal, the
                        // contract with the lowest numeroGarante. first() cannot fail, because
                        // groupBy never produces an empty list.
                        GrupoContrato(
                            grupoId          = grupoId,
                            contratos        = lista.sortedBy { it.numeroGarante },
                            tipoInmueble     = principal.tipoInmueble,
                            ciudadInmueble   = principal.ciudadInmueble,
                            provinciaInmueble= principal.provinciaInmueble,
                            montoAlquiler    = principal.montoAlquiler,
                            proximoVencimiento = principal.proximoVencimiento
                        )
                    }

                // Fetches every pago of the tenant, whatever its group or state, for the history
                // list.
                val pagosSnap = db.collection("pagos")
                    .whereEqualTo("inquilinoUid", uid)
                    .get().await()

                // Any cast failure while reading a pago, such as a detallesGarantes entry that is
                // not a map, drops that pago from the history.
                val historial = pagosSnap.documents.mapNotNull { doc ->
                    try {
                        // A missing or non-list detallesGarantes yields an empty list of details.
                        val detalles = (doc.get("detallesGarantes") as? List<*> ?: emptyList<Any>())
                            .map { d ->
                                val m = d as Map<*, *>
                                // The numeric fields go through toIntSafe and toLongSafe rather
                                // than direct casts, because the stored number types can vary.
                                DetalleGarantePago(
                                    solicitudId     = m["solicitudId"] as? String ?: "",
                                    garanteUid      = m["garanteUid"] as? String ?: "",
                                    garanteNombre   = m["garanteNombre"] as? String ?: "",
                                    modalidad       = m["modalidad"] as? String ?: "",
                                    porcentaje      = toIntSafe(m["porcentaje"]),
                                    comisionGarante = toLongSafe(m["comisionGarante"]),
                                    subtotal        = toLongSafe(m["subtotal"])
                                )
                            }
                        // monto is normalized inline from a Long, Double, Int or numeric String,
                        // and anything else becomes 0. A Double is truncated, so 1500.9 becomes
                        // 1500. A missing estado defaults to pendiente and a missing modalidad to
                        // mensual.
                        PagoRegistrado(
                            id              = doc.id,
                            solicitudId     = doc.getString("solicitudId") ?: "",
                            grupoId         = doc.getString("grupoId") ?: "",
                            garanteNombre   = doc.getString("garanteNombre") ?: "",
                            monto           = when (val m = doc.get("monto")) {
                                is Long -> m; is Double -> m.toLong(); is Int -> m.toLong(); is String -> m.toLongOrNull() ?: 0L; else -> 0L
                            },
                            comisionGarante = toLongSafe(doc.get("comisionGarante")),
                            comisionApp     = toLongSafe(doc.get("comisionApp")),
                            total           = toLongSafe(doc.get("total")),
                            modalidad       = doc.getString("modalidad") ?: "mensual",
                            estado          = doc.getString("estado") ?: "pendiente",
                            fechaPago       = toLongSafe(doc.get("fechaPago")),
                            metodoPago      = doc.getString("metodoPago") ?: "",
                            reciboUrl       = doc.getString("reciboUrl") ?: "",
                            nuevoMonto      = toLongSafe(doc.get("nuevoMonto")),
                            esConsolidado   = doc.getBoolean("esConsolidado") ?: false,
                            detallesGarantes= detalles
                        )
                    } catch (_: Exception) { null }
                }

                // Month key in yyyy-MM form, compared as text with each pago's mes field. Every
                // writer of mes must use the same pattern for the month filters to match.
                val mesActual = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault()).format(java.util.Date())

                // Keyed by grupoId. A group with no matching pago gets no entry.
                val pagosMesActual = mutableMapOf<String, PagoMesActual>()
                // Keyed by solicitudId and filled only for contracts whose modality is anual.
                val infoAnual      = mutableMapOf<String, InfoAnual>()
                // Calendar year from the device clock, stored in each InfoAnual. It plays no part
                // in the paid-this-cycle check, which uses the contract anniversary instead.
                val anioActual     = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)

                // Runs one extra Firestore query per group, one after another, because each await
                // suspends before the next group starts. The result feeds both the current-payment
                // pick and the annual check.
                grupos.forEach { grupo ->
                    val pagosMesSnap = db.collection("pagos")
                        .whereEqualTo("inquilinoUid", uid)
                        .whereEqualTo("grupoId", grupo.grupoId)
                        .get().await()

                    // Buscar el pago mas reciente del mes actual
                    // Preferir estados activos; si no hay, tomar cualquier pago del mes
                    val estadosActivos = listOf("pendiente_revision_recibo", "recibo_aprobado", "recibo_rechazado", "pendiente_mp", "pendiente_transferencia")

                    // A pago belongs to the current month by its mes field or, when mes is absent,
                    // by its fechaPago formatted in the device time zone.
                    val docsPagosDelMes = pagosMesSnap.documents.filter { doc ->
                        val m = doc.getString("mes") ?: run {
                            val cal = java.util.Calendar.getInstance()
                            cal.timeInMillis = toLongSafe(doc.get("fechaPago"))
                            java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault()).format(cal.time)
                        }
                        m == mesActual
                    }

                    // Buscar el pago activo mas reciente del grupo
                    val pagoActivo = pagosMesSnap.documents
                        .filter { doc -> (doc.getString("estado") ?: "") in estadosActivos }
                        .maxByOrNull { doc -> toLongSafe(doc.get("fechaPago")) }

                    // Fallback: cualquier pago del mes (aunque este rechazado)
                    val pagoActual = pagoActivo ?: docsPagosDelMes.maxByOrNull { doc -> toLongSafe(doc.get("fechaPago")) }

                    // Precedence: the latest active-state pago of any month wins over this month's
                    // pagos. For example, a recibo_rechazado pago from an earlier month is chosen
                    // over an acreditado pago from this month. Only when no active-state pago
                    // exists is the latest pago of this month used.
                    if (pagoActual != null) {
                        // montoAprobado puede llegar como Long, Double, Int o String; si falta, se usa monto
                        val montoAprobadoLong = when (val m = pagoActual.get("montoAprobado")) {
                            is Long   -> m
                            is Double -> m.toLong()
                            is Int    -> m.toLong()
                            is String -> m.toLongOrNull() ?: 0L
                            else      -> when (val monto = pagoActual.get("monto")) {
                                is Long   -> monto
                                is Double -> monto.toLong()
                                is Int    -> monto.toLong()
                                is String -> monto.toLongOrNull() ?: 0L
                                else      -> 0L
                            }
                        }
                        // montoAprobado falls back to monto only when montoAprobado is absent or
                        // of another type. A non-numeric string gives 0 without that fallback.
                        pagosMesActual[grupo.grupoId] = PagoMesActual(
                            id            = pagoActual.id,
                            estado        = pagoActual.getString("estado") ?: "",
                            reciboUrl     = pagoActual.getString("reciboUrl") ?: "",
                            motivoRechazo = pagoActual.getString("motivoRechazo") ?: "",
                            montoAprobado = montoAprobadoLong
                        )
                    }

                    // Annual status is computed only for contracts whose modality is exactly
                    // anual. Other contracts get no InfoAnual entry, which comisionDeGarante
                    // treats as not yet paid.
                    grupo.contratos.filter { it.modalidadComision == "anual" }.forEach { contrato ->
                        val cal = java.util.Calendar.getInstance()
                        cal.timeInMillis = contrato.fechaInicio
                        // Calendar.MONTH is zero-based, so adding 1 yields 1 to 12.
                        val mesInicio = cal.get(java.util.Calendar.MONTH) + 1

                        // Calcular fecha de inicio del ciclo anual actual (aniversario)
                        val hoy = System.currentTimeMillis()
                        // Avanzar fechaInicio hasta el aniversario mas reciente
                        var fechaCicloActual = contrato.fechaInicio
                        // A fixed 365-day year in milliseconds (31,536,000,000). Leap days are not
                        // counted.
                        val msAnio = 365L * 24 * 60 * 60 * 1000
                        // Steps forward whole 365-day periods while one more step still stays
                        // before now. For a contract started 400 days ago, one period is added and
                        // the cycle start falls 35 days ago. A fechaInicio of 0 makes the loop
                        // step once per year since the epoch.
                        while (fechaCicloActual + msAnio < hoy) {
                            fechaCicloActual += msAnio
                        }

                    // Verificar si ya pago la cuota anual de este ciclo
                        val pagoAnualEsteAnio = pagosMesSnap.documents.any { doc ->
                            val fechaPago = toLongSafe(doc.get("fechaPago"))
                            // Only acreditado pagos count. Pending or approved-receipt states
                            // never mark the cycle as paid.
                            val estado    = doc.getString("estado") ?: ""
                            // Sumar comisionGarante de detallesGarantes para este contrato
                            val detalles  = doc.get("detallesGarantes") as? List<*> ?: emptyList<Any>()
                            // Adds up comisionGarante only for entries of this contract, and a
                            // value stored as a non-Long number counts as 0. A non-map entry
                            // throws here, outside the per-document catch, so the whole load ends
                            // in Error.
                            val comGarante = detalles.sumOf { d ->
                                val m = d as Map<*, *>
                                if (m["solicitudId"] == contrato.solicitudId) {
                                    (m["comisionGarante"] as? Long) ?: 0L
                                } else 0L
                            }
                            // The cycle counts as paid when a pago was credited at or after the
                            // cycle start and carried a positive commission for this contract. A
                            // pago with zero commission for this contract does not count.
                            val pagadoEnCiclo = estado == "acreditado" &&
                                                fechaPago >= fechaCicloActual
                            pagadoEnCiclo && (comGarante > 0L)
                        }
                        // pagoAnualRealizadoEsteAnio decides both the amount in comisionDeGarante
                        // and the branch taken in proximoCobro.
                        infoAnual[contrato.solicitudId] = InfoAnual(
                            pagoAnualRealizadoEsteAnio = pagoAnualEsteAnio,
                            anioActual     = anioActual,
                            mesInicioContrato = mesInicio
                        )
                    }
                }

                // State is published once, after every group query has finished. The history is
                // ordered newest fechaPago first.
                _state.value = PagosState.Success(
                    grupos        = grupos,
                    historial     = historial.sortedByDescending { it.fechaPago },
                    pagosMesActual= pagosMesActual,
                    infoAnual     = infoAnual
                )

            } catch (e: Exception) {
                // Replaces any earlier Success, so data that was already loaded is no longer
                // exposed.
                _state.value = PagosState.Error(e.message ?: "Error al cargar")
            }
        }
    }

    /**
     * Keeps pagosMesActual[grupoId] in step with server changes and maps the chosen pago's estado
     * onto accion. mesActual is fixed when the listener is registered, not recomputed for each
     * snapshot.
     */
    fun escucharPagoMes(grupoId: String) {
        // Removing first keeps at most one listener. Without a signed-in user the function returns
        // after this, so no listener is active.
        pagoListener?.remove()
        val uid = auth.currentUser?.uid ?: return
        val mesActual = java.text.SimpleDateFormat(
            "yyyy-MM", java.util.Locale.getDefault()
        ).format(java.util.Date())

        // The listener fires once with the current results and then on every change. An error
        // arrives as a null snapshot and is ignored.
        pagoListener = db.collection("pagos")
            .whereEqualTo("inquilinoUid", uid)
            .whereEqualTo("grupoId", grupoId)
            .addSnapshotListener { snap, _ ->
                snap ?: return@addSnapshotListener

                // Mismo criterio que cargar(): buscar pago activo primero, fallback por mes
                val estadosActivos = listOf("pendiente_revision_recibo", "recibo_aprobado", "recibo_rechazado", "pendiente_mp", "pendiente_transferencia")

                // Same selection as in cargar: the latest active-state pago by fechaPago, else the
                // latest pago of this month. With neither, the snapshot changes nothing.
                val pagoActivo = snap.documents
                    .filter { d -> (d.getString("estado") ?: "") in estadosActivos }
                    .maxByOrNull { d -> toLongSafe(d.get("fechaPago")) }

                val doc = pagoActivo ?: snap.documents
                    .filter { d ->
                        val m = d.getString("mes") ?: run {
                            val cal = java.util.Calendar.getInstance()
                            cal.timeInMillis = toLongSafe(d.get("fechaPago"))
                            java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault()).format(cal.time)
                        }
                        m == mesActual
                    }
                    .maxByOrNull { d -> toLongSafe(d.get("fechaPago")) }
                    ?: return@addSnapshotListener

                val estado = doc.getString("estado") ?: ""
                val reciboUrl = doc.getString("reciboUrl") ?: ""
                // Same montoAprobado fallback to monto as in cargar.
                val montoAprobado = when (val m = doc.get("montoAprobado")) {
                    is Long   -> m
                    is Double -> m.toLong()
                    is Int    -> m.toLong()
                    is String -> m.toLongOrNull() ?: 0L
                    else      -> when (val monto = doc.get("monto")) {
                        is Long   -> monto
                        is Double -> monto.toLong()
                        is Int    -> monto.toLong()
                        is String -> monto.toLongOrNull() ?: 0L
                        else      -> 0L
                    }
                }
                val motivo    = doc.getString("motivoRechazo") ?: ""

                // Patching needs a loaded Success state. Snapshots that arrive while the state is
                // Loading or Error are dropped, and a later cargar reads the pago by query
                // instead.
                val current = _state.value as? PagosState.Success ?: return@addSnapshotListener
                val nuevoPago = PagoMesActual(
                    id            = doc.id,
                    estado        = estado,
                    reciboUrl     = reciboUrl,
                    motivoRechazo = motivo,
                    montoAprobado = montoAprobado
                )
                // copy builds a new Success with this group's entry replaced. StateFlow emits only
                // if the new value differs from the previous one.
                _state.value = current.copy(
                    pagosMesActual = current.pagosMesActual + (grupoId to nuevoPago)
                )

                val estadoAccionActual = _accion.value
                // While a checkout URL is open (EsperandoPagoMP with a non-blank initPoint),
                // server changes update state but leave accion as EsperandoPagoMP.
                val estaEnPagoMP = estadoAccionActual is PagoAccionState.EsperandoPagoMP &&
                        (estadoAccionActual as PagoAccionState.EsperandoPagoMP).initPoint.isNotBlank()

                if (!estaEnPagoMP) {
                    // Each known estado maps to one accion. acreditado, or any other value, only
                    // logs a warning and leaves accion unchanged.
                    when (estado) {
                        "recibo_aprobado"            -> _accion.value = PagoAccionState.ReciboAprobado(reciboUrl, montoAprobado)
                        "pendiente_revision_recibo"  -> _accion.value = PagoAccionState.ReciboEnRevision(reciboUrl)
                        "recibo_rechazado"           -> _accion.value = PagoAccionState.ReciboRechazado(motivo)
                        "pendiente_transferencia"    -> _accion.value = PagoAccionState.TransferenciaEnviada
                        "pendiente_mp" -> {
                            // Revertir pendiente_mp -> recibo_aprobado con guard anti-bucle
                            if (!revirtiendoPendienteMp) {
                                // Reached only when no checkout is open. iniciarPagoConsolidadoMP
                                // stops this listener before adding its pendiente_mp pago, so that
                                // pago is reverted only if escucharPagoMes is registered again
                                // while accion is not EsperandoPagoMP with a URL.
                                revirtiendoPendienteMp = true
                                // accion shows ReciboAprobado at once, before the write completes.
                                // The flag set just above keeps snapshots that still show
                                // pendiente_mp from starting a second update.
                                _accion.value = PagoAccionState.ReciboAprobado(reciboUrl, montoAprobado)
                                viewModelScope.launch {
                                    try {
                                        // Writes estado back to recibo_aprobado on the same
                                        // document. A failure is swallowed and the flag is cleared
                                        // either way, so a later pendiente_mp snapshot tries
                                        // again.
                                        doc.reference.update("estado", "recibo_aprobado").await()
                                    } catch (_: Exception) {
                                    } finally {
                                        revirtiendoPendienteMp = false
                                    }
                                }
                            }
                        }
                        else -> AppLogger.log("pago", "pago_estado_desconocido", mapOf("estado" to estado), AppLogger.WARN)
                    }
                }
            }
    }

    /**
     * Works when no listener exists. Clearing the field lets escucharPagoMes start fresh.
     */
    fun detenerEscucha() {
        pagoListener?.remove()
        pagoListener = null
    }

    /**
     * Removes the Firestore listener when the ViewModel is destroyed, so its callback no longer
     * writes to _state.
     */
    override fun onCleared() { super.onCleared(); detenerEscucha() }

    // --- Logica de negocio ---

    fun comisionDeGarante(montoAlquiler: Long, contrato: ContratoActivo, info: InfoAnual?): Long {
        // anual contracts pay 18% of the rent times 12 once per cycle, without using
        // comisionPorcentaje. With rent 100000 that is 18000 * 12 = 216000, and 0 once InfoAnual
        // marks the cycle paid. Integer division truncates before the multiplication by 12.
        return if (contrato.modalidadComision == "anual") {
            // A null info counts as not paid.
            val yaPagoAnual = info?.pagoAnualRealizadoEsteAnio == true
            if (yaPagoAnual) 0L else (montoAlquiler * 18L / 100L) * 12L
        } else {
            // Every other modality, including unknown ones, uses the contract's own percentage.
            // Rent 100000 at 10 gives 10000.
            val pct = contrato.comisionPorcentaje.toLong()
            (montoAlquiler * pct / 100L)
        }
    }

    /**
     * Builds one DetalleGarantePago per contract, in group order, plus an app commission of 5% of
     * montoConfirmado. The total is the sum of guarantor commissions plus that app commission.
     * Example: rent 100000, one mensual guarantor at 10 and one unpaid anual guarantor give 10000
     * + 216000 + 5000 = 231000.
     */
    fun calcularDesglose(grupo: GrupoContrato, montoConfirmado: Long, infoAnual: Map<String, InfoAnual>): DesgloseGrupo {
        // Uses the confirmed rent, not grupo.montoAlquiler, so a rent increase raises every
        // commission.
        val comisionApp = montoConfirmado * 5L / 100L

        val detalles = grupo.contratos.map { contrato ->
            val info = infoAnual[contrato.solicitudId]
            val comisionGarante = comisionDeGarante(montoConfirmado, contrato, info)
            // subtotal equals the commission, and both fields are sent and stored.
            val subtotalGarante = comisionGarante

            DetalleGarantePago(
                solicitudId     = contrato.solicitudId,
                garanteUid      = contrato.garanteUid,
                garanteNombre   = contrato.garanteNombre,
                modalidad       = contrato.modalidadComision,
                porcentaje      = contrato.comisionPorcentaje,
                comisionGarante = comisionGarante,
                subtotal        = subtotalGarante
            )
        }

        val totalComisionesGarantes = detalles.sumOf { it.comisionGarante }
        return DesgloseGrupo(
            detalles    = detalles,
            comisionApp = comisionApp,
            total       = totalComisionesGarantes + comisionApp
        )
    }

    /**
     * Returns the next charge date as text whose day is always the literal 10, because the digits
     * 10/ in the pattern are not format letters. Only MM/yyyy come from the date.
     */
    fun proximoCobro(contrato: ContratoActivo, info: InfoAnual?): String {
        val cal = java.util.Calendar.getInstance()
        // The anniversary branch applies only when the annual commission is already paid this
        // cycle. An unpaid annual contract takes the monthly branch and shows next month.
        return if (contrato.modalidadComision == "anual" && info?.pagoAnualRealizadoEsteAnio == true) {
            // Calcular cuando vence el siguiente pago anual = mes en que inicio el contrato + 1 anio
            val calInicio = java.util.Calendar.getInstance()
            calInicio.timeInMillis = contrato.fechaInicio
            val mesInicio = calInicio.get(java.util.Calendar.MONTH) // 0-indexed
            // Proximo pago anual: mismo mes de inicio, en el anio del proximo aniversario
            calInicio.set(java.util.Calendar.YEAR, cal.get(java.util.Calendar.YEAR))
            // Moves the start date into the current year and, if that is not after now, one year
            // further. This gives the next occurrence of the start date, so a contract that began
            // this month on a day already passed lands on the same month next year.
            if (!calInicio.after(cal)) calInicio.add(java.util.Calendar.YEAR, 1)
            cal.set(java.util.Calendar.YEAR, calInicio.get(java.util.Calendar.YEAR))
            cal.set(java.util.Calendar.MONTH, mesInicio)
            // Only the year and month come from the anniversary, and the day is forced to 10.
            cal.set(java.util.Calendar.DAY_OF_MONTH, 10)
            java.text.SimpleDateFormat("10/MM/yyyy", java.util.Locale.getDefault()).format(cal.time)
        } else {
            // Pago mensual o no paga anual: proximo dia 10 del mes siguiente
            cal.add(java.util.Calendar.MONTH, 1)
            // Adding one month moves December into January of the next year. The day is then set
            // to 10.
            cal.set(java.util.Calendar.DAY_OF_MONTH, 10)
            java.text.SimpleDateFormat("10/MM/yyyy", java.util.Locale.getDefault()).format(cal.time)
        }
    }

    // --- Flujo principal ---
    // Acciones

    fun subirRecibo(uri: Uri, montoActual: Long, grupoId: String, solicitudId: String, garanteNombre: String) {
        // Flow: upload the image, call analizarDocumento, then add a pago in
        // pendiente_revision_recibo. accion goes SubiendoRecibo, AnalizandoRecibo,
        // ReciboEnRevision, or Error if the upload or the final add fails.
        _accion.value = PagoAccionState.SubiendoRecibo
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")
                // The Storage path is recibos/ followed by the uid and the current millisecond.
                val ref = storage.reference.child("recibos/${uid}_${System.currentTimeMillis()}.jpg")
                ref.putFile(uri).await()
                val url = ref.downloadUrl.await().toString()

                // Analizar recibo con IA antes de crear el documento
                _accion.value = PagoAccionState.AnalizandoRecibo
                // Any failure of the analysis call or of the first add goes to the catch below,
                // which still records the pago. An unreadable receipt therefore never stops the
                // flow.
                try {
                    val data = hashMapOf(
                        "imageUrl"      to url,
                        "tipoDocumento" to "boleta",
                        "uid"           to uid,
                        "coleccion"     to "inquilinos",
                        "campo"         to "reciboInmobiliaria"
                    )
                    val result = functions.getHttpsCallable("analizarDocumento").call(data).await()
                    val resultData = result.data as? Map<*, *>
                    val analisis = resultData?.get("analisis") as? Map<*, *>
                    val estadoIA = analisis?.get("estadoIA") as? String ?: ""
                    val motivoIA = analisis?.get("motivo") as? String ?: ""
                    // The amount prefers montoDetectado, then monto, from the analysis, and
                    // otherwise the caller's montoActual. A Number such as 1500.75 is truncated to
                    // 1500.
                    val montoDetectado = (analisis?.get("montoDetectado") as? Number)?.toLong()
                        ?: (analisis?.get("monto") as? Number)?.toLong()
                        ?: montoActual

                    val mes = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault()).format(java.util.Date())
                    // comisionApp and total are written as 0 and detallesGarantes as empty, so
                    // this pago only records the receipt for review. It carries mes, so the month
                    // filters in cargar and escucharPagoMes match it directly.
                    db.collection("pagos").add(hashMapOf(
                        "inquilinoUid"      to uid,
                        "grupoId"           to grupoId,
                        "solicitudId"       to solicitudId,
                        "garanteNombre"     to garanteNombre,
                        "monto"             to montoDetectado,
                        "comisionApp"       to 0L,
                        "total"             to 0L,
                        "esConsolidado"     to false,
                        "detallesGarantes"  to emptyList<Any>(),
                        "estado"            to "pendiente_revision_recibo",
                        "fechaPago"         to System.currentTimeMillis(),
                        "metodoPago"        to "",
                        "reciboUrl"         to url,
                        "montoDetectadoIA"  to montoDetectado,
                        "estadoIA"          to estadoIA,
                        "motivoIA"          to motivoIA,
                        "mes"               to mes
                    )).await()
                } catch (e: Exception) {
                    // Si falla el análisis IA o el registro, se guarda el pago como sin_analisis
                    val mes = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault()).format(java.util.Date())
                    // The fallback record stores montoActual and estadoIA sin_analisis. If this
                    // add also fails, the exception reaches the outer catch and accion becomes
                    // Error.
                    db.collection("pagos").add(hashMapOf(
                        "inquilinoUid"      to uid,
                        "grupoId"           to grupoId,
                        "solicitudId"       to solicitudId,
                        "garanteNombre"     to garanteNombre,
                        "monto"             to montoActual,
                        "comisionApp"       to 0L,
                        "total"             to 0L,
                        "esConsolidado"     to false,
                        "detallesGarantes"  to emptyList<Any>(),
                        "estado"            to "pendiente_revision_recibo",
                        "fechaPago"         to System.currentTimeMillis(),
                        "metodoPago"        to "",
                        "reciboUrl"         to url,
                        "montoDetectadoIA"  to montoActual,
                        "estadoIA"          to "sin_analisis",
                        "motivoIA"          to "No se pudo analizar el recibo automáticamente",
                        "mes"               to mes
                    )).await()
                }
                // Reached after either add succeeds. An active listener also reports
                // pendiente_revision_recibo for this pago.
                _accion.value = PagoAccionState.ReciboEnRevision(url)
            } catch (e: Exception) {
                _accion.value = PagoAccionState.Error(e.message ?: "Error al subir recibo")
            }
        }
    }

    /**
     * Only moves accion to ReciboListo with the given URL and amount; nothing is written to
     * Firestore.
     */
    fun ignorarAdvertenciaIA(url: String, monto: Long) {
        _accion.value = PagoAccionState.ReciboListo(url, monto)
    }

    /**
     * Creates a checkout preference through crearPreferenciaPago for the group's commission total,
     * records a pendiente_mp pago, applies any rent increase to every solicitud, then sets
     * EsperandoPagoMP and passes the URL to onAbrirUrl.
     */
    fun iniciarPagoConsolidadoMP(
        grupo: GrupoContrato,
        reciboUrl: String,
        montoConfirmado: Long,
        infoAnual: Map<String, InfoAnual>,
        onAbrirUrl: (String) -> Unit
    ) {
        AppLogger.log("pago", "mp_iniciado", mapOf("grupoId" to grupo.grupoId, "monto" to montoConfirmado, "garantes" to grupo.contratos.size))
        // Stops the live listener first, so the pendiente_mp pago written below does not trigger
        // the revert in escucharPagoMes.
        detenerEscucha()
        _accion.value = PagoAccionState.Procesando
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")
                val desglose = calcularDesglose(grupo, montoConfirmado, infoAnual)
                // Any difference from the stored rent counts as an increase, including a lower
                // amount.
                val huboAumento = montoConfirmado != grupo.montoAlquiler

                val functions = Firebase.functions("southamerica-east1")
                val callable  = functions.getHttpsCallable("crearPreferenciaPago")

                val detallesMaps = desglose.detalles.map { d ->
                    mapOf(
                        "solicitudId"     to d.solicitudId,
                        "garanteUid"      to d.garanteUid,
                        "garanteNombre"   to d.garanteNombre,
                        "modalidad"       to d.modalidad,
                        "porcentaje"      to d.porcentaje,
                        "comisionGarante" to d.comisionGarante,
                        "subtotal"        to d.subtotal
                    )
                }

                // solicitudId is sent as the grupoId. monto is the commission total from
                // calcularDesglose, not the rent, and the card payment types are listed for
                // exclusion.
                val data = hashMapOf(
                    "solicitudId"      to grupo.grupoId,
                    "grupoId"          to grupo.grupoId,
                    "monto"            to desglose.total,
                    "reciboUrl"        to reciboUrl,
                    "descripcion"      to if (grupo.contratos.size > 1)
                                            "Comisiones MiGarante (${grupo.contratos.size} garantes)"
                                        else "Comisión MiGarante",
                    "inquilinoUid"     to uid,
                    "esConsolidado"    to true,
                    "comisionApp"      to desglose.comisionApp,
                    "detallesGarantes" to detallesMaps,
                    "nuevoMonto"       to if (huboAumento) montoConfirmado else 0L,
                    "excluded_payment_types" to listOf(
                        mapOf("id" to "credit_card"),
                        mapOf("id" to "debit_card"),
                        mapOf("id" to "prepaid_card")
                    )
                )

                val result = callable.call(data).await()
                val resultMap = result.data as? Map<*, *>
                // A missing or non-string initPoint or preferenceId becomes an empty string.
                val url = resultMap?.get("initPoint") as? String ?: ""
                val preferenceId = resultMap?.get("preferenceId") as? String ?: ""

                AppLogger.log("pago", "mp_preferencia_creada", mapOf(
                    "tieneUrl"      to url.isNotBlank(),
                    "preferenceId"  to preferenceId
                ))

                // Without a URL, no pago is recorded, no rent is updated and the listener stays
                // stopped.
                if (url.isBlank()) {
                    _accion.value = PagoAccionState.Error("No se pudo generar el link de pago")
                    return@launch
                }

                val mes = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault()).format(java.util.Date())
                val detallesMapsPago = desglose.detalles.map { d ->
                    mapOf(
                        "solicitudId"     to d.solicitudId,
                        "garanteUid"      to d.garanteUid,
                        "garanteNombre"   to d.garanteNombre,
                        "modalidad"       to d.modalidad,
                        "porcentaje"      to d.porcentaje,
                        "comisionGarante" to d.comisionGarante,
                        "subtotal"        to d.subtotal
                    )
                }
                // The pago uses the first contract's solicitudId and, for more than one contract,
                // a label such as 3 garantes instead of a name. Here monto holds the confirmed
                // rent, while total holds the commissions.
                db.collection("pagos").add(hashMapOf(
                    "inquilinoUid"     to uid,
                    "grupoId"          to grupo.grupoId,
                    "solicitudId"      to grupo.contratos.first().solicitudId,
                    "garanteNombre"    to if (grupo.contratos.size == 1) grupo.contratos.first().garanteNombre
                                         else "${grupo.contratos.size} garantes",
                    "monto"            to montoConfirmado,
                    "comisionApp"      to desglose.comisionApp,
                    "total"            to desglose.total,
                    "esConsolidado"    to true,
                    "detallesGarantes" to detallesMapsPago,
                    "estado"           to "pendiente_mp",
                    "fechaPago"        to System.currentTimeMillis(),
                    "metodoPago"       to "mercadopago",
                    "reciboUrl"        to reciboUrl,
                    "nuevoMonto"       to if (huboAumento) montoConfirmado else 0L,
                    "mes"              to mes,
                    "mpPreferenceId"   to preferenceId
                )).await()

                // The batch writes montoAlquiler as a string, matching how cargar parses it, to
                // every contract of the group in one commit. If the commit fails, the pago above
                // already exists and accion becomes Error.
                if (huboAumento) {
                    val batch = db.batch()
                    grupo.contratos.forEach { c ->
                        batch.update(db.collection("solicitudes").document(c.solicitudId),
                            "montoAlquiler", montoConfirmado.toString())
                    }
                    batch.commit().await()
                }

                AppLogger.log("pago", "mp_abriendo_checkout", mapOf("grupoId" to grupo.grupoId, "preferenceId" to preferenceId))
                // EsperandoPagoMP with a non-blank URL is what makes escucharPagoMes leave accion
                // alone.
                _accion.value = PagoAccionState.EsperandoPagoMP(url)
                // Called only after every write has succeeded, from viewModelScope, which runs on
                // the main thread.
                onAbrirUrl(url)

            } catch (e: Exception) {
                AppLogger.error("pago", "mp_error_preferencia", e, mapOf("grupoId" to grupo.grupoId))
                _accion.value = PagoAccionState.Error(e.message ?: "Error al crear preferencia")
            }
        }
    }

    /**
     * Uses the same breakdown and rent-increase handling as the checkout route, but adds a
     * pendiente_transferencia pago with comprobanteUrl and makes no function call. On success
     * accion becomes TransferenciaEnviada and cargar reloads everything.
     */
    fun registrarTransferenciaConsolidada(
        grupo: GrupoContrato,
        reciboUrl: String,
        comprobanteUrl: String,
        montoConfirmado: Long,
        infoAnual: Map<String, InfoAnual>
    ) {
        // Also reached from subirComprobanteConsolidado, where it replaces SubiendoComprobante
        // with Procesando.
        _accion.value = PagoAccionState.Procesando
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")
                val desglose = calcularDesglose(grupo, montoConfirmado, infoAnual)
                val huboAumento = montoConfirmado != grupo.montoAlquiler

                // Crear documento pago con estado pendiente_transferencia
                val mes = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault()).format(java.util.Date())
                val detallesMaps = desglose.detalles.map { d ->
                    mapOf(
                        "solicitudId"     to d.solicitudId,
                        "garanteUid"      to d.garanteUid,
                        "garanteNombre"   to d.garanteNombre,
                        "modalidad"       to d.modalidad,
                        "porcentaje"      to d.porcentaje,
                        "comisionGarante" to d.comisionGarante,
                        "subtotal"        to d.subtotal
                    )
                }
                db.collection("pagos").add(hashMapOf(
                    "inquilinoUid"        to uid,
                    "grupoId"             to grupo.grupoId,
                    "solicitudId"         to grupo.contratos.first().solicitudId,
                    "garanteNombre"       to if (grupo.contratos.size == 1) grupo.contratos.first().garanteNombre
                                             else "${grupo.contratos.size} garantes",
                    "monto"               to montoConfirmado,
                    "comisionApp"         to desglose.comisionApp,
                    "total"               to desglose.total,
                    "esConsolidado"       to true,
                    "detallesGarantes"    to detallesMaps,
                    "estado"              to "pendiente_transferencia",
                    "fechaPago"           to System.currentTimeMillis(),
                    "metodoPago"          to "transferencia",
                    "reciboUrl"           to reciboUrl,
                    "comprobanteUrl"      to comprobanteUrl,
                    "nuevoMonto"          to if (huboAumento) montoConfirmado else 0L,
                    "mes"                 to mes
                )).await()

                // Actualizar montoAlquiler de solicitudes si hubo aumento
                if (huboAumento) {
                    val batch = db.batch()
                    grupo.contratos.forEach { c ->
                        batch.update(
                            db.collection("solicitudes").document(c.solicitudId),
                            "montoAlquiler", montoConfirmado.toString()
                        )
                    }
                    batch.commit().await()
                }

                // cargar then sets state back to Loading, while accion keeps TransferenciaEnviada.
                _accion.value = PagoAccionState.TransferenciaEnviada
                // Recargar estado para reflejar el cambio
                cargar()
            } catch (e: Exception) {
                _accion.value = PagoAccionState.Error(e.message ?: "Error al registrar transferencia")
            }
        }
    }

    /**
     * Uploads the proof image under comprobantes/ and hands its download URL on. The registration
     * runs in its own coroutine, so this one ends right after the hand-off, and errors from that
     * step are reported by registrarTransferenciaConsolidada.
     */
    fun subirComprobanteConsolidado(
        uri: Uri,
        grupo: GrupoContrato,
        reciboUrl: String,
        montoConfirmado: Long,
        infoAnual: Map<String, InfoAnual>
    ) {
        _accion.value = PagoAccionState.SubiendoComprobante
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesion")
                val ref = storage.reference.child("comprobantes/${uid}_${System.currentTimeMillis()}.jpg")
                ref.putFile(uri).await()
                val url = ref.downloadUrl.await().toString()
                registrarTransferenciaConsolidada(grupo, reciboUrl, url, montoConfirmado, infoAnual)
            } catch (e: Exception) {
                _accion.value = PagoAccionState.Error(e.message ?: "Error al subir comprobante")
            }
        }
    }

    /**
     * Idle clears any result or error shown for the last action.
     */
    fun resetAccion() { _accion.value = PagoAccionState.Idle }

    /**
     * Lets the UI set any state, including EsperandoPagoMP, which then decides whether the
     * listener updates accion.
     */
    fun setAccion(estado: PagoAccionState) { _accion.value = estado }
}
