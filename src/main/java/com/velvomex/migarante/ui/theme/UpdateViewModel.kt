/*
 * Checks a Firestore document for a newer app version and exposes the result, plus download state,
 * as StateFlows for the UI. verificar reads configuracion/version_app once and compares
 * versionActual with the installed version. Only when the remote version is higher does it fill
 * info and then set hayActualizacion to true. The check never touches descargando or progreso;
 * callers set those through setDescargando and setProgreso.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class UpdateViewModel : ViewModel() {

    private val _hayActualizacion = MutableStateFlow(false)
    val hayActualizacion: StateFlow<Boolean> = _hayActualizacion

    private val _info = MutableStateFlow(InfoActualizacion())
    val info: StateFlow<InfoActualizacion> = _info

    private val _descargando = MutableStateFlow(false)
    val descargando: StateFlow<Boolean> = _descargando

    private val _progreso = MutableStateFlow(0)
    val progreso: StateFlow<Int> = _progreso

    fun verificar(versionInstalada: String) {
        viewModelScope.launch {
            try {
                val doc = FirebaseFirestore.getInstance()
                    .collection("configuracion")
                    .document("version_app")
                    .get()
                    .await()

                // A missing versionActual or urlApk ends the check quietly, leaving
                // hayActualizacion false.
                val versionFirestore = doc.getString("versionActual") ?: return@launch
                val urlApk = doc.getString("urlApk") ?: return@launch
                val novedades = doc.getString("novedades") ?: ""
                // An absent obligatoria flag is treated as a mandatory update.
                val obligatoria = doc.getBoolean("obligatoria") ?: true

                if (esVersionMayor(versionFirestore, versionInstalada)) {
                    _info.value = InfoActualizacion(
                        versionFirestore,
                        urlApk,
                        novedades,
                        obligatoria
                    )
                    _hayActualizacion.value = true
                }
            } catch (e: Exception) {
                // Sin internet o error — app funciona normal
            }
        }
    }

    fun setDescargando(valor: Boolean) { _descargando.value = valor }
    fun setProgreso(valor: Int) { _progreso.value = valor }

    private fun esVersionMayor(nueva: String, instalada: String): Boolean {
        // Parts are compared numerically left to right, with non-numeric or missing parts counted
        // as 0: 1.2.10 vs 1.2.9 returns true at index 2, and 1.2 vs 1.2.0 returns false.
        val n = nueva.split(".").map { it.toIntOrNull() ?: 0 }
        val i = instalada.split(".").map { it.toIntOrNull() ?: 0 }
        for (idx in 0 until maxOf(n.size, i.size)) {
            val nv = n.getOrElse(idx) { 0 }
            val iv = i.getOrElse(idx) { 0 }
            if (nv > iv) return true
            if (nv < iv) return false
        }
        return false
    }
}
