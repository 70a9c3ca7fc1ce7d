package com.velvomex.migarante.ui.theme

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder for the "remote_config/app" document. Until the first snapshot arrives,
 * readers get the Config defaults with cargado = false.
 */
object RemoteConfig {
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
        val cargado: Boolean = false
    )

    private val db = FirebaseFirestore.getInstance()
    private var listener: ListenerRegistration? = null
    private val _config = MutableStateFlow(Config())
    val config: StateFlow<Config> = _config

    fun iniciar() {
        // Only one listener is registered; later calls do nothing until detener() clears it.
        if (listener != null) return
        listener = db.collection("remote_config").document("app")
            .addSnapshotListener { snap, _ ->
                if (snap != null && snap.exists()) {
                    // Each absent or wrongly typed field falls back to the same default as the
                    // Config declaration, so both places must change together.
                    _config.value = Config(
                        mantenimiento_activo = snap.getBoolean("mantenimiento_activo") ?: false,
                        mantenimiento_mensaje = snap.getString("mantenimiento_mensaje")
                            ?: "Estamos haciendo mejoras. Volvé en unos minutos 🛠️",
                        version_minima = snap.getString("version_minima") ?: "1.0.0",
                        forzar_actualizacion = snap.getBoolean("forzar_actualizacion") ?: false,
                        update_mensaje = snap.getString("update_mensaje")
                            ?: "Hay una nueva versión disponible. Actualizá desde Play Store.",
                        pagos_mp_activo = snap.getBoolean("pagos_mp_activo") ?: true,
                        pagos_transferencia_activo = snap.getBoolean("pagos_transferencia_activo") ?: true,
                        solicitudes_activo = snap.getBoolean("solicitudes_activo") ?: true,
                        comision_app_pct = (snap.getLong("comision_app_pct") ?: 5L).toInt(),
                        aviso_global_activo = snap.getBoolean("aviso_global_activo") ?: false,
                        aviso_global_texto = snap.getString("aviso_global_texto") ?: "",
                        aviso_garantes_texto = snap.getString("aviso_garantes_texto") ?: "",
                        aviso_inquilinos_texto = snap.getString("aviso_inquilinos_texto") ?: "",
                        contacto_soporte = snap.getString("contacto_soporte") ?: "",
                        dias_mora = (snap.getLong("dias_mora") ?: 11L).toInt(),
                        max_garantes_contrato = (snap.getLong("max_garantes_contrato") ?: 3L).toInt(),
                        score_inicial = (snap.getLong("score_inicial") ?: 5L).toInt(),
                        cargado = true
                    )
                } else {
                    // A missing document or a listener error (snap null) resets every field to its
                    // default but sets cargado, so screens waiting on it stop waiting.
                    _config.value = Config(cargado = true)
                }
            }
    }

    /**
     * Clearing the registration lets iniciar() attach a new listener.
     */
    fun detener() { listener?.remove(); listener = null }
    fun getActual() = _config.value
    fun estaEnMantenimiento() = _config.value.mantenimiento_activo
    fun pagosMP() = _config.value.pagos_mp_activo
    fun pagosTransferencia() = _config.value.pagos_transferencia_activo
    fun solicitudesActivas() = _config.value.solicitudes_activo
}
