/*
 * Keeps an app-wide settings record in sync with one Firestore document, and provides Compose
 * pieces that show maintenance, notice and forced-update states. `iniciar` attaches a single
 * snapshot listener. Each callback rebuilds a whole `Config` and publishes it through a
 * `StateFlow`. The small getters read whatever value was last published, so they return the
 * defaults until the first snapshot arrives. `detener` detaches the listener so that a later
 * `iniciar` can attach again. `esVersionMenor` compares dotted version strings, and the
 * composables take plain strings and callbacks instead of reading the config themselves.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object RemoteConfig {
    /**
     * The default values here match the fallbacks used when a field is missing from the document.
     * `cargado` is false only in the initial value, which lets readers tell "nothing received yet"
     * apart from "received, but every field defaulted".
     */
    data class Config(
        val mantenimiento_activo: Boolean = false,
        val mantenimiento_mensaje: String = "Estamos haciendo mejoras. Volvé en unos minutos 🛠️",
        val version_minima: String = "1.0.0",
        val forzar_actualizacion: Boolean = false,
        val update_mensaje: String = "Hay una nueva versión disponible. Actualizá desde Play Store.",
        val pagos_mp_activo: Boolean = true,
        val pagos_transferencia_activo: Boolean = true,
        val solicitudes_activo: Boolean = true,
        val comision_app_pct: Int = 5,
        val aviso_global_activo: Boolean = false,
        val aviso_global_texto: String = "",
        val aviso_garantes_texto: String = "",
        val aviso_inquilinos_texto: String = "",
        val contacto_soporte: String = "",
        val dias_mora: Int = 11,
        val max_garantes_contrato: Int = 3,
        val score_inicial: Int = 5,
        val transferencia_titulo: String = "",
        val transferencia_cbu: String = "",
        val transferencia_alias: String = "",
        val transferencia_titular: String = "",
        val transferencia_banco: String = "",
        val transferencia_instruccion: String = "",
        val cargado: Boolean = false
    )

    /**
     * Uses the default Firebase app's Firestore instance, resolved the first time this object is
     * touched.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * Non-null exactly while a listener is attached; `iniciar` and `detener` use it as the
     * attached flag.
     */
    private var listener: ListenerRegistration? = null
    /**
     * Mutable backing state; outside code only sees the read-only `config` view below.
     */
    private val _config = MutableStateFlow(Config())
    val config: StateFlow<Config> = _config

    fun iniciar() {
        // Repeated calls are no-ops while attached, so two listeners never race to write the same
        // flow.
        if (listener != null) return
        listener = db.collection("remote_config").document("app")
            .addSnapshotListener { snap, _ ->
                if (snap != null && snap.exists()) {
                    // Every snapshot replaces the whole record, and each field falls back on its
                    // own when it is absent or has the wrong type. Numeric fields are read as
                    // `Number`, so both Long and Double values are accepted: a stored 7.9 for
                    // `dias_mora` becomes 7 through `toLong`. `toInt` then keeps only the low 32
                    // bits of a larger Long.
                    _config.value = Config(
                        mantenimiento_activo = snap.campo<Boolean>("mantenimiento_activo") ?: false,
                        mantenimiento_mensaje = snap.campo<String>("mantenimiento_mensaje")
                            ?: "Estamos haciendo mejoras. Volvé en unos minutos 🛠️",
                        version_minima = snap.campo<String>("version_minima") ?: "1.0.0",
                        forzar_actualizacion = snap.campo<Boolean>("forzar_actualizacion") ?: false,
                        update_mensaje = snap.campo<String>("update_mensaje")
                            ?: "Hay una nueva versión disponible. Actualizá desde Play Store.",
                        pagos_mp_activo = snap.campo<Boolean>("pagos_mp_activo") ?: true,
                        pagos_transferencia_activo = snap.campo<Boolean>("pagos_transferencia_activo") ?: true,
                        solicitudes_activo = snap.campo<Boolean>("solicitudes_activo") ?: true,
                        comision_app_pct = (snap.campo<Number>("comision_app_pct")?.toLong() ?: 5L).toInt(),
                        aviso_global_activo = snap.campo<Boolean>("aviso_global_activo") ?: false,
                        aviso_global_texto = snap.campo<String>("aviso_global_texto") ?: "",
                        aviso_garantes_texto = snap.campo<String>("aviso_garantes_texto") ?: "",
                        aviso_inquilinos_texto = snap.campo<String>("aviso_inquilinos_texto") ?: "",
                        contacto_soporte = snap.campo<String>("contacto_soporte") ?: "",
                        dias_mora = (snap.campo<Number>("dias_mora")?.toLong() ?: 11L).toInt(),
                        max_garantes_contrato = (snap.campo<Number>("max_garantes_contrato")?.toLong() ?: 3L).toInt(),
                        score_inicial = (snap.campo<Number>("score_inicial")?.toLong() ?: 5L).toInt(),
                        transferencia_titulo = snap.campo<String>("transferencia_titulo") ?: "",
                        transferencia_cbu = snap.campo<String>("transferencia_cbu") ?: "",
                        transferencia_alias = snap.campo<String>("transferencia_alias") ?: "",
                        transferencia_titular = snap.campo<String>("transferencia_titular") ?: "",
                        transferencia_banco = snap.campo<String>("transferencia_banco") ?: "",
                        transferencia_instruccion = snap.campo<String>("transferencia_instruccion") ?: "",
                        cargado = true
                    )
                } else {
                    // Reached when the document does not exist or the snapshot is null, as it is
                    // when the listener reports an error. Config falls back to all defaults but is
                    // still marked `cargado`.
                    _config.value = Config(cargado = true)
                }
            }
    }

    // Firestore's typed getters throw on a field of another type; read this way it counts as absent.
    private inline fun <reified T> DocumentSnapshot.campo(nombre: String) = get(nombre) as? T

    /**
     * Clears the registration so `iniciar` can attach again. The last published config stays in
     * the flow.
     */
    fun detener() { listener?.remove(); listener = null }
    /**
     * Returns the current value once and does not observe later changes, unlike collecting
     * `config`.
     */
    fun getActual() = _config.value
    fun estaEnMantenimiento() = _config.value.mantenimiento_activo
    fun pagosMP() = _config.value.pagos_mp_activo
    fun pagosTransferencia() = _config.value.pagos_transferencia_activo
    fun solicitudesActivas() = _config.value.solicitudes_activo
}

/**
 * Returns true only when `versionActual` is strictly lower than `versionMinima`. The shorter list
 * is padded with zeros, and any non-numeric part counts as 0. "1.2" vs "1.2.1" becomes [1,2,0] vs
 * [1,2,1], which gives true. "1.10" vs "1.9" compares 10 with 9 and gives false. Equal versions
 * give false.
 */
fun esVersionMenor(versionActual: String, versionMinima: String): Boolean {
    return try {
        val actual  = versionActual.split(".").map { it.toIntOrNull() ?: 0 }
        val minima  = versionMinima.split(".").map { it.toIntOrNull() ?: 0 }
        val maxLen  = maxOf(actual.size, minima.size)
        val a = actual + List(maxLen - actual.size) { 0 }
        val m = minima  + List(maxLen - minima.size)  { 0 }
        for (i in 0 until maxLen) {
            if (a[i] < m[i]) return true
            if (a[i] > m[i]) return false
        }
        false
    } catch (e: Exception) { false }
}

/**
 * Full-screen maintenance view. A blank `mensaje` falls back to a built-in text here, separate
 * from `Config`'s default message.
 */
@Composable
fun PantallaMantenimiento(mensaje: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(azulOscuro),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("🛠️", fontSize = 64.sp)
            Spacer(Modifier.height(24.dp))
            Text(
                "App en mantenimiento",
                color     = Color.White,
                fontSize  = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            Text(
                mensaje.ifBlank { "Estamos haciendo mejoras. Volvé en unos minutos." },
                color     = Color.White.copy(alpha = 0.75f),
                fontSize  = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
            Spacer(Modifier.height(32.dp))
            // The text in this box is fixed and does not come from remote config.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF2ECC71).copy(alpha = 0.15f)
            ) {
                Text(
                    "⏱️  Según lo estimado en la tienda, estaremos de vuelta en el transcurso de la mañana de hoy.",

                    modifier = Modifier.padding(16.dp),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Draws nothing for blank text, so the notice fields of `Config`, which default to "", can be
 * passed in directly.
 */
@Composable
fun BannerAviso(texto: String, color: Color = Color(0xFFFFF8E1)) {
    if (texto.isBlank()) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape    = RoundedCornerShape(10.dp),
        color    = color
    ) {
        Row(
            modifier          = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("📢", fontSize = 18.sp)
            Spacer(Modifier.width(10.dp))
            Text(texto, color = Color(0xFF5D4037), fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}

/**
 * Whether the dialog disappears depends only on the caller no longer composing it. The only action
 * offered is the button, which invokes `onActualizar`.
 */
@Composable
fun DialogActualizacionObligatoria(mensaje: String, onActualizar: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},   // no se puede cerrar sin actualizar
        icon  = { Text("🆕", fontSize = 36.sp) },
        title = {
            Text(
                "Actualización requerida",
                fontWeight = FontWeight.Black,
                fontSize   = 18.sp,
                color      = verdeGarante
            )
        },
        text = {
            Text(
                mensaje.ifBlank { "Hay una nueva versión disponible con mejoras importantes." },
                color       = Color.Gray,
                fontSize    = 14.sp,
                lineHeight  = 21.sp
            )
        },
        confirmButton = {
            Button(
                onClick = onActualizar,
                colors  = ButtonDefaults.buttonColors(containerColor = Color(0xFFE65100))
            ) {
                Text(
                    "Próximamente",
                    fontWeight = FontWeight.Bold,
                    color=verdeGarante
                )
            }
        }
    )
}
