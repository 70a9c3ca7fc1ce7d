/*
 * Backs a user support screen with Firebase. It keeps live, newest-first lists of the signed-in
 * user's tickets and reports, fed by Firestore snapshot listeners that are registered in init and
 * push mapped data into StateFlows. It also writes new tickets, reports, replies, account-deletion
 * requests and read marks. The sending methods share the enviando, subiendoAdjunto and error
 * flows: each one clears error, raises its busy flags and lowers them in finally. Attachments are
 * read from a content Uri, uploaded to Firebase Storage, and their download URL is stored on the
 * document or message. Most methods return without effect when no user is signed in.
 */
package com.velvomex.migarante.ui.theme

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class SoporteViewModel : ViewModel() {

    /**
     * One entry of a ticket's or report's "mensajes" array. The defaults stand in for any key
     * missing from the stored map, so a message without an attachment has adjuntoUrl "".
     */
    data class MensajeTicket(
        val texto: String = "",
        val autor: String = "",
        val fecha: Long = 0L,
        val adjuntoUrl: String = "",
        val adjuntoNombre: String = ""
    )
    /**
     * Built from a tickets document in cargarTickets. estado becomes "abierto" when the field is
     * absent, and creadoEn orders the list.
     */
    data class Ticket(
        val id: String = "",
        val asunto: String = "",
        val mensaje: String = "",
        val estado: String = "abierto",
        val mensajes: List<MensajeTicket> = emptyList(),
        val creadoEn: Long = 0L,
        val hayRespuestaAdmin: Boolean = false
    )

    /**
     * Built from a reportes document in cargarReportes. marcarSoporteLeido compares leidoEn with
     * respondidoEn to decide whether an admin reply is still unread.
     */
    data class Reporte(
        val id: String = "",
        val tipo: String = "",
        val descripcion: String = "",
        val estado: String = "pendiente",
        val notaAdmin: String = "",
        val adjuntoUrl: String = "",
        val adjuntoNombre: String = "",
        val creadoEn: Long = 0L,
        val mensajes: List<MensajeTicket> = emptyList(),
        val respondidoEn: Long = 0L,
        val leidoEn: Long = 0L,           // cuando el usuario leyó la última respuesta admin
        val hayRespuestaAdmin: Boolean = false
    )

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    private val _enviando = MutableStateFlow(false)
    val enviando: StateFlow<Boolean> = _enviando

    private val _enviado = MutableStateFlow(false)
    val enviado: StateFlow<Boolean> = _enviado

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * Null means not checked yet. verificarContratoActivo sets true or false, and it also sets
     * false when a query fails.
     */
    private val _tieneContratoActivo = MutableStateFlow<Boolean?>(null)
    val tieneContratoActivo: StateFlow<Boolean?> = _tieneContratoActivo

    private val _solicitandoBaja = MutableStateFlow(false)
    val solicitandoBaja: StateFlow<Boolean> = _solicitandoBaja

    private val _bajaSolicitada = MutableStateFlow(false)
    val bajaSolicitada: StateFlow<Boolean> = _bajaSolicitada

    private val _tickets = MutableStateFlow<List<Ticket>>(emptyList())
    val tickets: StateFlow<List<Ticket>> = _tickets

    private val _cargandoTickets = MutableStateFlow(false)
    val cargandoTickets: StateFlow<Boolean> = _cargandoTickets

    /**
     * These handles let a reload remove the previous listener before adding a new one, and let
     * onCleared detach both.
     */
    private var ticketsListener: ListenerRegistration? = null
    private var reportesListener: ListenerRegistration? = null

    /**
     * Starts both listeners and a read-mark pass as soon as the view model is created. Each of the
     * three calls does nothing when no user is signed in.
     */
    init {
        cargarTickets()
        cargarReportes()
        marcarSoporteLeido()
    }

    private val storage = FirebaseStorage.getInstance()

    private val _subiendoAdjunto = MutableStateFlow(false)
    val subiendoAdjunto: StateFlow<Boolean> = _subiendoAdjunto

    private val _reportes = MutableStateFlow<List<Reporte>>(emptyList())
    val reportes: StateFlow<List<Reporte>> = _reportes

    /**
     * Marca como leídos por el usuario los tickets y reportes con respuesta admin no leída.
     */
    fun marcarSoporteLeido() {
        // Nothing is marked when no user is signed in.
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            // Any failure ends the pass silently. Documents updated before the failure keep their
            // new leidoEn.
            try {
                // One timestamp is shared by every update in this pass.
                val ahora = System.currentTimeMillis()
                // Marcar tickets con respuesta admin como leídos (actualizar leidoEn)
                val tSnap = db.collection("tickets")
                    .whereEqualTo("uid", uid)
                    .get().await()
                // A ticket counts as unread when estado is "respondido" and leidoEn is older than
                // ultimaFecha. For example, leidoEn 0 and ultimaFecha 1700 gives an update to
                // ahora. Missing fields read as 0, so a ticket with neither field is skipped
                // because 0 < 0 is false.
                for (doc in tSnap.documents) {
                    val estado = doc.getString("estado") ?: ""
                    val leidoEn = doc.getLong("leidoEn") ?: 0L
                    val ultimaFecha = doc.getLong("ultimaFecha") ?: 0L
                    // Solo actualizar si hay una respuesta admin no leída
                    if (estado == "respondido" && leidoEn < ultimaFecha) {
                        db.collection("tickets").document(doc.id)
                            .update("leidoEn", ahora).await()
                    }
                }
                // Marcar reportes con respuesta admin como leídos
                val rSnap = db.collection("reportes")
                    .whereEqualTo("uid", uid)
                    .get().await()
                // A report counts as unread when some entry in mensajes is a map with autor
                // "admin" and leidoEn is older than respondidoEn. Entries that are not maps are
                // ignored.
                for (doc in rSnap.documents) {
                    // A missing or non-list mensajes field becomes empty, which leaves tieneAdmin
                    // false and skips the report.
                    val mensajes = doc.get("mensajes") as? List<*> ?: emptyList<Any>()
                    val tieneAdmin = mensajes.any { (it as? Map<*, *>)?.get("autor") == "admin" }
                    val leidoEn = doc.getLong("leidoEn") ?: 0L
                    val respondidoEn = doc.getLong("respondidoEn") ?: 0L
                    if (tieneAdmin && leidoEn < respondidoEn) {
                        db.collection("reportes").document(doc.id)
                            .update("leidoEn", ahora).await()
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Marca un item como leído por el admin (reset del flag).
     */
    fun marcarAdminLeido(itemId: String, esReporte: Boolean) {
        // Clears hayRespuestaAdmin on the chosen collection. The returned task is not awaited, so
        // the call returns before the write completes and the result is not observed.
        val col = if (esReporte) "reportes" else "tickets"
        db.collection(col).document(itemId)
            .update("hayRespuestaAdmin", false)
    }

    fun verificarContratoActivo() {
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            try {
                // The tenant role is checked first. A match sets true and returns early, so the
                // guarantor query runs only when no active solicitud names the user as
                // inquilinoUid.
                val snapInquilino = db.collection("solicitudes")
                    .whereEqualTo("inquilinoUid", uid)
                    .whereEqualTo("estado", "activa")
                    .get().await()
                if (!snapInquilino.isEmpty) { _tieneContratoActivo.value = true; return@launch }

                val snapGarante = db.collection("solicitudes")
                    .whereEqualTo("garanteUid", uid)
                    .whereEqualTo("estado", "activa")
                    .get().await()
                // True when at least one active solicitud names the user as garanteUid.
                _tieneContratoActivo.value = !snapGarante.isEmpty
            } catch (e: Exception) {
                // A failed query reports false, the same value as having no contract.
                _tieneContratoActivo.value = false
            }
        }
    }

    /**
     * Writes two documents in order: the request in solicitudes_baja, then a support ticket. If
     * the ticket write fails, the request stays stored and error is set. bajaSolicitada and
     * onExito happen only after both writes succeed.
     */
    fun solicitarBajaCuenta(motivo: String, onExito: () -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        // A user without an email is stored with "".
        val email = auth.currentUser?.email ?: ""
        viewModelScope.launch {
            _solicitandoBaja.value = true
            _error.value = null
            try {
                // Crear solicitud de baja en Firestore
                db.collection("solicitudes_baja").add(mapOf(
                    "uid" to uid,
                    "email" to email,
                    "motivo" to motivo,
                    "estado" to "pendiente",
                    "creadoEn" to System.currentTimeMillis()
                )).await()
                // También crear ticket de soporte
                db.collection("tickets").add(mapOf(
                    "uid" to uid,
                    "asunto" to "Solicitud de baja de cuenta",
                    "mensaje" to "El usuario solicitó la baja de su cuenta. Motivo: $motivo",
                    "estado" to "abierto",
                    "tipo" to "baja_cuenta",
                    "creadoEn" to System.currentTimeMillis()
                )).await()
                _bajaSolicitada.value = true
                onExito()
            } catch (e: Exception) {
                _error.value = e.message ?: "Error al enviar solicitud de baja"
            } finally {
                _solicitandoBaja.value = false
            }
        }
    }

    /**
     * Sets the loading flag and removes any earlier listener before registering, so repeated calls
     * do not stack listeners. Each snapshot rebuilds the whole list.
     */
    fun cargarTickets() {
        val uid = auth.currentUser?.uid ?: return
        _cargandoTickets.value = true
        ticketsListener?.remove()
        ticketsListener = db.collection("tickets")
            .whereEqualTo("uid", uid)
            .addSnapshotListener { snap, error ->
                if (error != null || snap == null) { _cargandoTickets.value = false; return@addSnapshotListener }
                // Replaces the list wholesale, sorted newest first by creadoEn. Documents without
                // creadoEn read as 0 and sort last.
                _tickets.value = snap.documents.map { doc ->
                    val mensajesRaw = doc.get("mensajes") as? List<*> ?: emptyList<Any>()
                    // Each entry is cast to a map. A field of the wrong type falls back to its
                    // default, so a non-Long fecha becomes 0.
                    val mensajes = mensajesRaw.map { m ->
                        val mm = m as Map<*, *>
                        MensajeTicket(
                            texto = mm["texto"] as? String ?: "",
                            autor = mm["autor"] as? String ?: "",
                            fecha = mm["fecha"] as? Long ?: 0L,
                            adjuntoUrl = mm["adjuntoUrl"] as? String ?: "",
                            adjuntoNombre = mm["adjuntoNombre"] as? String ?: ""
                        )
                    }
                    Ticket(
                        id = doc.id,
                        asunto = doc.getString("asunto") ?: "",
                        mensaje = doc.getString("mensaje") ?: "",
                        estado = doc.getString("estado") ?: "abierto",
                        mensajes = mensajes,
                        creadoEn = doc.getLong("creadoEn") ?: 0L,
                        hayRespuestaAdmin = doc.getBoolean("hayRespuestaAdmin") ?: false
                    )
                }.sortedByDescending { it.creadoEn }
                // The loading flag is cleared after the first snapshot and after every later one.
                _cargandoTickets.value = false
            }
    }

    /**
     * Detaching both listeners stops callbacks into flows after the view model is gone.
     */
    override fun onCleared() {
        super.onCleared()
        ticketsListener?.remove()
        reportesListener?.remove()
    }

    /**
     * Uploads the attachment first and creates the ticket afterwards. If the read or upload
     * throws, no ticket is written and error holds the message.
     */
    fun enviarTicketConAdjunto(asunto: String, mensaje: String, archivoUri: Uri?, context: Context, onExito: () -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _enviando.value = true
            // The upload flag is true only when a Uri was given.
            _subiendoAdjunto.value = archivoUri != null
            _error.value = null
            try {
                var adjuntoUrl = ""
                var adjuntoNombre = ""
                if (archivoUri != null) {
                    val cursor = context.contentResolver.query(archivoUri, null, null, null, null)
                    // Takes the provider's display name. It falls back to "archivo" when the query
                    // returns null or the column is absent.
                    adjuntoNombre = cursor?.use { c ->
                        val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        c.moveToFirst()
                        if (idx >= 0) c.getString(idx) else "archivo"
                    } ?: "archivo"
                    // The path is tickets/uid/millis_name. The timestamp prefix keeps two uploads
                    // of the same file name apart.
                    val ref = storage.reference.child("tickets/$uid/${System.currentTimeMillis()}_$adjuntoNombre")
                    val stream = context.contentResolver.openInputStream(archivoUri)
                        ?: throw Exception("No se pudo leer el archivo")
                    // The whole file is read into memory and uploaded with putBytes.
                    ref.putBytes(stream.use { it.readBytes() }).await()
                    adjuntoUrl = ref.downloadUrl.await().toString()
                }
                val data = hashMapOf<String, Any>(
                    "uid" to uid,
                    "asunto" to asunto,
                    "mensaje" to mensaje,
                    "estado" to "abierto",
                    "creadoEn" to System.currentTimeMillis()
                )
                // The attachment fields are added only when an upload produced a URL.
                if (adjuntoUrl.isNotBlank()) {
                    data["adjuntoUrl"] = adjuntoUrl
                    data["adjuntoNombre"] = adjuntoNombre
                }
                db.collection("tickets").add(data).await()
                // Registers the ticket listener again after the write.
                cargarTickets()
                onExito()
            } catch (e: Exception) {
                _error.value = e.message ?: "Error al enviar ticket"
            } finally {
                _enviando.value = false
                _subiendoAdjunto.value = false
            }
        }
    }

    // Usuario responde con texto + adjunto opcional en un ticket o reporte existente
    fun subirAdjuntoYResponder(itemId: String, texto: String, archivoUri: Uri?, context: Context, esReporte: Boolean = false, cerrar: Boolean = false, onExito: () -> Unit) {
        // Replies to an existing ticket or report. Its attachments go under a folder keyed by
        // itemId, not by uid.
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _enviando.value = true
            _subiendoAdjunto.value = archivoUri != null
            _error.value = null
            try {
                var adjuntoUrl = ""
                var adjuntoNombre = ""
                if (archivoUri != null) {
                    val cursor = context.contentResolver.query(archivoUri, null, null, null, null)
                    adjuntoNombre = cursor?.use { c ->
                        val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        c.moveToFirst()
                        if (idx >= 0) c.getString(idx) else "archivo"
                    } ?: "archivo"
                    val carpeta = if (esReporte) "reportes" else "tickets"
                    // For example, a report reply gives reportes/abc/1700_foto.jpg.
                    val ref = storage.reference.child("$carpeta/$itemId/${System.currentTimeMillis()}_$adjuntoNombre")
                    val stream = context.contentResolver.openInputStream(archivoUri)
                        ?: throw Exception("No se pudo leer el archivo")
                    ref.putBytes(stream.use { it.readBytes() }).await()
                    adjuntoUrl = ref.downloadUrl.await().toString()
                }
                // Blank text is replaced with "📎 Adjunto" when a file was attached, and with "..."
                // when none was.
                val textoFinal = if (texto.isBlank()) {
                    if (adjuntoUrl.isNotBlank()) "📎 Adjunto" else "..."
                } else texto
                val nuevoMsg = hashMapOf<String, Any>(
                    "texto" to textoFinal,
                    "autor" to "usuario",
                    "fecha" to System.currentTimeMillis()
                )
                if (adjuntoUrl.isNotBlank()) {
                    nuevoMsg["adjuntoUrl"] = adjuntoUrl
                    nuevoMsg["adjuntoNombre"] = adjuntoNombre
                }
                val col = if (esReporte) "reportes" else "tickets"
                // A user reply moves a report back to "en_revision" and a ticket back to
                // "abierto", whatever their previous estado; with cerrar it closes them instead.
                val estadoNuevo = if (cerrar) (if (esReporte) "resuelto" else "cerrado") else if (esReporte) "en_revision" else "abierto"
                val ahora = System.currentTimeMillis()
                // arrayUnion appends the message to mensajes, and the millisecond fecha makes an
                // identical existing element unlikely. The flags mark a pending user reply and
                // clear the admin-reply flag.
                val update = hashMapOf<String, Any>(
                    "mensajes" to FieldValue.arrayUnion(nuevoMsg),
                    "estado" to estadoNuevo,
                    "ultimaFecha" to ahora,
                    "hayRespuestaUsuario" to true,
                    "hayRespuestaAdmin" to false,
                    "usuarioRespondioEn" to ahora
                )
                // A Firestore update fails when the document does not exist, which lands in the
                // catch below.
                db.collection(col).document(itemId).update(update).await()
                // Opcional: log in a 'admin_notificaciones' collection
                try {
                    // The notification has its own try, so if it fails the reply that was already
                    // saved is not reported as an error.
                    db.collection("admin_notificaciones").add(hashMapOf(
                        "tipo" to if (esReporte) "reporte_respuesta" else "ticket_respuesta",
                        "itemId" to itemId,
                        "uid" to uid,
                        "fecha" to ahora,
                        "leido" to false
                    )).await()
                } catch (_: Exception) {}
                // onExito runs only after the main update succeeded, whether or not the
                // notification was written.
                onExito()
            } catch (e: Exception) {
                _error.value = e.message ?: "Error al enviar"
            } finally {
                _enviando.value = false
                _subiendoAdjunto.value = false
            }
        }
    }

    /**
     * Appends a text-only reply and sets estado back to "abierto". It does not check for a
     * signed-in user and uploads no attachment.
     */
    fun responderTicket(ticketId: String, texto: String, onExito: () -> Unit) {
        viewModelScope.launch {
            _enviando.value = true
            _error.value = null
            try {
                db.collection("tickets").document(ticketId).update(
                    mapOf(
                        "mensajes" to FieldValue.arrayUnion(
                            mapOf("texto" to texto, "autor" to "usuario", "fecha" to System.currentTimeMillis())
                        ),
                        "estado" to "abierto",
                        "ultimaFecha" to System.currentTimeMillis()
                    )
                ).await()
                onExito()
            } catch (e: Exception) {
                // error becomes null when the exception has no message.
                _error.value = e.message
            } finally {
                _enviando.value = false
            }
        }
    }

    /**
     * Works like enviarTicketConAdjunto without the file step, then registers the listener again.
     */
    fun enviarTicket(asunto: String, mensaje: String, onExito: () -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _enviando.value = true
            _error.value = null
            try {
                db.collection("tickets").add(
                    mapOf("uid" to uid, "asunto" to asunto, "mensaje" to mensaje,
                        "estado" to "abierto", "creadoEn" to System.currentTimeMillis())
                ).await()
                // Recargar tickets
                cargarTickets()
                onExito()
            } catch (e: Exception) {
                _error.value = e.message ?: "Error al enviar ticket"
            } finally {
                _enviando.value = false
            }
        }
    }

    /**
     * Unlike cargarTickets, this method sets no loading flag. A null snapshot after an error
     * leaves the current list as it is.
     */
    fun cargarReportes() {
        val uid = auth.currentUser?.uid ?: return
        reportesListener?.remove()
        reportesListener = db.collection("reportes")
            .whereEqualTo("uid", uid)
            .addSnapshotListener { snap, e ->
                if (snap == null) return@addSnapshotListener
                // mapNotNull drops entries that are not maps, where the ticket mapping casts each
                // entry directly.
                _reportes.value = snap.documents.map { doc ->
                    Reporte(
                        id = doc.id,
                        tipo = doc.getString("tipo") ?: "",
                        descripcion = doc.getString("descripcion") ?: "",
                        estado = doc.getString("estado") ?: "pendiente",
                        notaAdmin = doc.getString("notaAdmin") ?: "",
                        adjuntoUrl = doc.getString("adjuntoUrl") ?: "",
                        adjuntoNombre = doc.getString("adjuntoNombre") ?: "",
                        creadoEn = doc.getLong("creadoEn") ?: 0L,
                        mensajes = (doc.get("mensajes") as? List<*>)?.mapNotNull { m ->
                            val mm = m as? Map<*, *> ?: return@mapNotNull null
                            MensajeTicket(
                                texto = mm["texto"] as? String ?: "",
                                autor = mm["autor"] as? String ?: "",
                                fecha = mm["fecha"] as? Long ?: 0L,
                                adjuntoUrl = mm["adjuntoUrl"] as? String ?: "",
                                adjuntoNombre = mm["adjuntoNombre"] as? String ?: ""
                            )
                        } ?: emptyList(),
                        respondidoEn = doc.getLong("respondidoEn") ?: 0L,
                        leidoEn = doc.getLong("leidoEn") ?: 0L,
                        hayRespuestaAdmin = doc.getBoolean("hayRespuestaAdmin") ?: false
                    )
                }.sortedByDescending { it.creadoEn }
            }
    }

    /**
     * Unlike the ticket path, adjuntoUrl and adjuntoNombre are always written, as "" when no file
     * is given.
     */
    fun enviarReporteConAdjunto(tipo: String, descripcion: String, archivoUri: Uri?, context: Context, onExito: () -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _enviando.value = true
            _subiendoAdjunto.value = archivoUri != null
            _error.value = null
            try {
                var adjuntoUrl = ""
                var adjuntoNombre = ""
                if (archivoUri != null) {
                    val cursor = context.contentResolver.query(archivoUri, null, null, null, null)
                    adjuntoNombre = cursor?.use { c ->
                        val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        c.moveToFirst()
                        if (idx >= 0) c.getString(idx) else "archivo"
                    } ?: "archivo"
                    // Report attachments are stored under reportes/uid.
                    val ref = storage.reference.child("reportes/$uid/${System.currentTimeMillis()}_$adjuntoNombre")
                    val stream = context.contentResolver.openInputStream(archivoUri)
                        ?: throw Exception("No se pudo leer el archivo")
                    ref.putBytes(stream.use { it.readBytes() }).await()
                    adjuntoUrl = ref.downloadUrl.await().toString()
                }
                db.collection("reportes").add(
                    mapOf(
                        "uid" to uid,
                        "tipo" to tipo,
                        "descripcion" to descripcion,
                        "estado" to "pendiente",
                        "adjuntoUrl" to adjuntoUrl,
                        "adjuntoNombre" to adjuntoNombre,
                        "creadoEn" to System.currentTimeMillis()
                    )
                ).await()
                // onExito runs only after the document was added.
                onExito()
            } catch (e: Exception) {
                // error becomes null when the exception has no message.
                _error.value = e.message
            } finally {
                _enviando.value = false
                _subiendoAdjunto.value = false
            }
        }
    }

    /**
     * enviarReporte is the only method that sets enviado, and it sets it only after the add
     * succeeds.
     */
    fun enviarReporte(tipo: String, descripcion: String, onExito: () -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _enviando.value = true
            _error.value = null
            try {
                db.collection("reportes").add(
                    mapOf("uid" to uid, "tipo" to tipo, "descripcion" to descripcion,
                        "creadoEn" to System.currentTimeMillis(), "estado" to "pendiente")
                ).await()
                _enviado.value = true
                onExito()
            } catch (e: Exception) {
                _error.value = e.message ?: "Error al enviar reporte"
            } finally {
                _enviando.value = false
            }
        }
    }
}
