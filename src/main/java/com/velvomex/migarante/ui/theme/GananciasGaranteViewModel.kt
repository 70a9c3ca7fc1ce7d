/*
 * Loads the signed-in user's guarantor profile and their earnings records from Firestore and
 * publishes a summary through a read-only StateFlow. Loading starts on construction and can be
 * repeated by calling cargar. Each load sets Loading, reads the user's "garantes" document,
 * queries "ganancias" by the same uid, maps and sorts the results, then emits Success with totals
 * or Error with a message. Missing fields fall back to defaults, so a partial document still
 * yields a summary.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class GananciasGaranteViewModel() : ViewModel() {


    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Starts as Loading, and only cargar writes it, so observers always see Loading before each
     * Success or Error.
     */
    private val _state = MutableStateFlow<GananciasState>(GananciasState.Loading)
    val state: StateFlow<GananciasState> = _state

    init { cargar() }

    private fun getMesActual(): String {
        return SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date())
    }

    fun cargar() {
        _state.value = GananciasState.Loading
        viewModelScope.launch {
            try {
                // With no signed-in user this throws, and the catch below turns it into an Error
                // carrying "Sin sesión".
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesión")
                // Datos del garante
                val doc          = db.collection("garantes").document(uid).get().await()
                val score        = doc.getDouble("scoreGeneral") ?: 5.0
                val activos      = doc.getLong("inquilinosActivos")?.toInt() ?: 0
                // A missing capacity becomes 1, not 0.
                val capacidad    = doc.getLong("capacidadMaxima")?.toInt() ?: 1
                // Ganancias
                val snap         = db.collection("ganancias")
                    .whereEqualTo("garanteUid", uid)
                    .get().await()
                // Documents without "mes" are dropped, so they count in neither total nor in
                // cantidadPagos.
                val lista = snap.documents.mapNotNull { d ->
                    val mes = d.getString("mes") ?: return@mapNotNull null
                    Ganancia(
                        id              = d.id,
                        monto           = d.getLong("monto") ?: 0L,
                        mes             = mes,
                        mesLabel        = try {
                            // Turns the stored "yyyy-MM" key into a Spanish month name followed by
                            // the year, with the first letter capitalized. A value that does not
                            // parse falls back to the raw mes string.
                            val sdfIn  = SimpleDateFormat("yyyy-MM", Locale("es", "AR"))
                            val sdfOut = SimpleDateFormat("MMMM yyyy", Locale("es", "AR"))
                            sdfOut.format(sdfIn.parse(mes)!!).replaceFirstChar { c -> c.uppercase() }
                        } catch (e: Exception) { mes },
                        inquilinoNombre = d.getString("inquilinoNombre") ?: "Inquilino",
                        solicitudId     = d.getString("solicitudId") ?: "",
                        fechaDeposito   = d.getLong("fechaDeposito") ?: 0L,
                        depositadoPor   = d.getString("depositadoPor") ?: "MiGarante"
                    )
                }.sortedByDescending { it.fechaDeposito }

                // Both totals run over the already filtered list. Months are matched by exact
                // string equality with the current "yyyy-MM" key.
                val totalAcumulado = lista.sumOf { it.monto }
                val totalEsteMes   = lista.filter { it.mes == getMesActual() }.sumOf { it.monto }

                _state.value = GananciasState.Success(ResumenGanancias(
                    totalAcumulado = totalAcumulado,
                    totalEsteMes   = totalEsteMes,
                    cantidadPagos  = lista.size,
                    scoreGeneral   = score,
                    inquilinosActivos = activos,
                    capacidadMaxima   = capacidad,
                    mesActual      = getMesActual(),
                    ganancias      = lista
                ))
            } catch (e: Exception) {
                // An exception with no message shows the generic "Error al cargar" text instead.
                _state.value = GananciasState.Error(e.message ?: "Error al cargar")
            }
        }
    }
}
