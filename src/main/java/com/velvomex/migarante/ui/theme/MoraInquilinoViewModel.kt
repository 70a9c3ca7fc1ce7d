/*
 * Handles two actions a signed-in guarantor can take on a tenant who is behind on payment: sending
 * a payment reminder, and reporting the arrears, which lowers the tenant's score. Each action sets
 * accionState to Loading, launches in viewModelScope, runs its Firestore reads and writes one
 * after another with await, and ends in Exito or Error. resetState returns the state to Idle.
 * Notifications are never pushed directly; a document holding the tenant's stored FCM token is
 * queued in notificaciones_pendientes instead.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MoraInquilinoViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Only this class writes the state; the UI reads accionState. Exito and Error stay set until
     * resetState is called.
     */
    private val _accionState = MutableStateFlow<MoraAccionState>(MoraAccionState.Idle)
    val accionState: StateFlow<MoraAccionState> = _accionState

    // ── ENVIAR RECORDATORIO AL INQUILINO ─────────────────────
    fun enviarRecordatorio(inquilino: InquilinoMoroso) {
        _accionState.value = MoraAccionState.Loading

        viewModelScope.launch {
            try {
                // With no signed-in user, the throw lands in the catch block, so the state becomes
                // Error "Sin sesión" and nothing is written.
                val garanteUid = auth.currentUser?.uid ?: throw Exception("Sin sesión")

                // 1. Obtener datos del garante
                val garanteDoc = db.collection("garantes")
                    .document(garanteUid).get().await()
                // Missing name parts become empty strings and trim removes the extra space. For
                // example, nombre "Ana" with no apellido gives "Ana", and a missing document gives
                // "".
                val garanteNombre = "${garanteDoc.getString("nombre") ?: ""} ${garanteDoc.getString("apellido") ?: ""}".trim()

                // 2. Guardar recordatorio en Firestore
                db.collection("recordatorios_mora").add(
                    mapOf(
                        "inquilinoUid"  to inquilino.inquilinoUid,
                        "garanteUid"    to garanteUid,
                        "garanteNombre" to garanteNombre,
                        "solicitudId"   to inquilino.solicitudId,
                        "mes"           to inquilino.mesActual,
                        "tipo"          to "recordatorio_garante",
                        "fecha"         to Timestamp.now()
                    )
                ).await()

                // 3. Obtener FCM token del inquilino y enviar notificación
                val tokenDoc = db.collection("fcm_tokens")
                    .document(inquilino.inquilinoUid).get().await()
                val token = tokenDoc.getString("token")

                // If the tenant has no stored token, no notification is queued, but the reminder
                // is still saved and the flow still ends in Exito.
                if (token != null) {
                    db.collection("notificaciones_pendientes").add(
                        mapOf(
                            "token"  to token,
                            "titulo" to "💬 Recordatorio de pago",
                            "cuerpo" to "Tu garante $garanteNombre te recuerda que tenés el pago de ${inquilino.mesActual} pendiente. Regularizá tu situación para mantener tu score.",
                            "fecha"  to Timestamp.now()
                        )
                    ).await()
                }

                _accionState.value = MoraAccionState.Exito(
                    "Recordatorio enviado. ${inquilino.inquilinoNombre} recibirá una notificación."
                )

            } catch (e: Exception) {
                // Writes that finished before a failure are kept. For example, if the token read
                // fails, the recordatorio document already exists but the state shows Error.
                _accionState.value = MoraAccionState.Error(e.message ?: "Error al enviar recordatorio")
            }
        }
    }

    // ── REPORTAR MORA — BAJA SCORE DEL INQUILINO ─────────────
    fun reportarMora(inquilino: InquilinoMoroso) {
        _accionState.value = MoraAccionState.Loading

        viewModelScope.launch {
            try {
                val garanteUid = auth.currentUser?.uid ?: throw Exception("Sin sesión")

                // 1. Obtener score actual del inquilino y 2. actualizarlo, en una transacción:
                // reportes simultáneos no pierden una baja, y un mes ya reportado no baja de nuevo
                val inquilinoRef = db.collection("inquilinos").document(inquilino.inquilinoUid)
                // The lambda returns a Pair, which is destructured here. Firestore may run the
                // lambda again when documents conflict, so it reads only through tx.
                val (scoreActual, nuevoScore) = db.runTransaction { tx ->
                    val inquilinoDoc = tx.get(inquilinoRef)
                    // The history is a map of solicitudId to a list of months. If the month is
                    // already in that list, the throw aborts the transaction before anything is
                    // written, and its message becomes the Error text.
                    if ((inquilinoDoc.get("historialMora.${inquilino.solicitudId}") as? List<*>)?.contains(inquilino.mesActual) == true)
                        throw Exception("La mora de ${inquilino.mesActual} ya fue reportada.")
                    // A missing score counts as 5.0. Traced through the next line: 5.0 becomes
                    // 4.5, 1.2 is clamped to 1.0, and 1.0 stays 1.0.
                    val scoreActual  = inquilinoDoc.getDouble("scoreGeneral") ?: 5.0
                    val nuevoScore   = maxOf(1.0, scoreActual - 0.5)  // baja 0.5, mínimo 1.0

                    // The dotted key updates one nested map entry. arrayUnion adds the month,
                    // which makes the duplicate check above reject a second report for the same
                    // month.
                    tx.update(inquilinoRef,
                        mapOf(
                            "scoreGeneral"                              to nuevoScore,
                            "historialMora.${inquilino.solicitudId}"   to FieldValue.arrayUnion(inquilino.mesActual)
                        )
                    )
                    scoreActual to nuevoScore
                }.await()

                // 3. Guardar reporte en Firestore
                db.collection("reportes_mora").add(
                    mapOf(
                        "inquilinoUid"       to inquilino.inquilinoUid,
                        "inquilinoNombre"    to inquilino.inquilinoNombre,
                        "garanteUid"         to garanteUid,
                        "solicitudId"        to inquilino.solicitudId,
                        "mes"                to inquilino.mesActual,
                        "scoreAnterior"      to scoreActual,
                        "scoreNuevo"         to nuevoScore,
                        "fecha"              to Timestamp.now()
                    )
                ).await()

                // 4. Notificar al inquilino
                val tokenDoc = db.collection("fcm_tokens")
                    .document(inquilino.inquilinoUid).get().await()
                val token = tokenDoc.getString("token")

                if (token != null) {
                    db.collection("notificaciones_pendientes").add(
                        mapOf(
                            "token"  to token,
                            "titulo" to "📉 Tu score bajó",
                            "cuerpo" to "Tu garante reportó mora en el pago de ${inquilino.mesActual}. Tu score bajó a ${String.format("%.1f", nuevoScore)}. Esto afecta tus chances de conseguir garante en el futuro.",
                            "fecha"  to Timestamp.now()
                        )
                    ).await()
                }

                _accionState.value = MoraAccionState.Exito(
                    "Mora reportada. El score de ${inquilino.inquilinoNombre} bajó de ${String.format("%.1f", scoreActual)} a ${String.format("%.1f", nuevoScore)}."
                )

            } catch (e: Exception) {
                _accionState.value = MoraAccionState.Error(e.message ?: "Error al reportar mora")
            }
        }
    }

    /**
     * Call this after the UI has handled Exito or Error, so the next observer does not see the old
     * result.
     */
    fun resetState() { _accionState.value = MoraAccionState.Idle }
}
