/*
 * Writes event records to the Firestore collection app_logs without blocking the caller. log is
 * the single path: it launches a coroutine on an IO scope shared by every call, fills in the user
 * id, turns each data value into a string, and adds a timestamp, version and platform. error,
 * pantalla and notifRecibida only preset the category, event, level or data and then call log.
 * Exceptions thrown while building or submitting a record are caught inside the coroutine.
 */
package com.velvomex.migarante.ui.theme

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════════════════════════════════════
// SISTEMA DE LOGS REMOTOS
// Registra eventos en la colección "app_logs" de Firestore
// ══════════════════════════════════════════════════════════════════════════════
object AppLogger {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Calls return at once, and the write happens later on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // ─── Categorías de log ────────────────────────────────────────────────────
    const val AUTH = "auth"
    const val NAVEGACION = "navegacion"
    const val SOLICITUD = "solicitud"
    const val PAGO = "pago"
    const val ERROR = "error"
    const val PERFIL = "perfil"
    const val NOTIFICACION = "notificacion"

    // ─── Niveles ──────────────────────────────────────────────────────────────
    const val INFO = "INFO"
    const val WARN = "WARN"
    const val ERR = "ERROR"

    // ─── Función principal ────────────────────────────────────────────────────
    fun log(
        categoria: String,
        evento: String,
        datos: Map<String, Any?> = emptyMap(),
        nivel: String = INFO,
        uid: String? = null
    ) {
        scope.launch {
            try {
                // An explicit uid wins, then the signed-in user's uid, then the literal "anonimo".
                val usuarioUid = uid ?: auth.currentUser?.uid ?: "anonimo"
                val registro = hashMapOf<String, Any>(
                    "uid" to usuarioUid,
                    "categoria" to categoria,
                    "evento" to evento,
                    "nivel" to nivel,
                    "datos" to datos.mapValues {
                        // Values become strings and null becomes "null", so mapOf("n" to 3, "x" to
                        // null) is stored as n="3", x="null".
                        it.value?.toString() ?: "null"
                    },
                    "fecha" to System.currentTimeMillis(),
                    "appVersion" to getAppVersion(),
                    "plataforma" to "android"
                )
                // add stores the map under a Firestore-generated document id.
                db.collection("app_logs").add(registro)
            } catch (_: Exception) {
                // Nunca propagar errores del sistema de logs
            }
        }
    }

    // ─── Helpers por categoría ────────────────────────────────────────────────

    fun error(
        categoria: String,
        evento: String,
        excepcion: Exception,
        datosExtra: Map<String, Any?> = emptyMap(),
        uid: String? = null
    ) {
        log(
            categoria = categoria,
            evento = evento,
            datos = datosExtra.toMutableMap().apply {
                // These keys overwrite any extras with the same names.
                put("excepcion", excepcion.javaClass.simpleName)
                put("mensaje", excepcion.message ?: "sin mensaje")
                // Keeps up to the top three frames, joined like "Foo.bar:12 | Baz.qux:40".
                put("stacktrace", excepcion.stackTrace
                    .take(3)
                    .joinToString(" | ") {
                        "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
                    })
            },
            nivel = ERR,
            uid = uid
        )
    }

    fun pantalla(nombre: String, uid: String? = null) {
        log(NAVEGACION, "pantalla_abierta", mapOf("pantalla" to nombre), uid = uid)
    }

    fun notifRecibida(tipo: String, uid: String? = null) {
        log(NOTIFICACION, "notif_recibida", mapOf("tipo" to tipo), uid = uid)
    }

    /**
     * Every record carries this fixed version string.
     */
    private fun getAppVersion(): String {
        return "1.0"
    }
}
