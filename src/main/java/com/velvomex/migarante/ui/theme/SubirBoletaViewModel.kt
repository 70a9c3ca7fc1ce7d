/*
 * Loads the signed-in tenant's active requests from Firestore and checks whether each already has
 * a payment record for the current month, then publishes the result through one state flow.
 * Uploading a receipt stores the image in Firebase Storage under a path keyed by user, request and
 * month, then posts its download URL to an HTTP endpoint. Both operations run in viewModelScope
 * and report progress and failure only by replacing the state value. The first load starts from
 * init, so the state leaves Loading without any call from the screen.
 */
package com.velvomex.migarante.ui.theme

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class SubirBoletaViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    private val _state = MutableStateFlow<BoletaState>(BoletaState.Loading)
    val state: StateFlow<BoletaState> = _state

    init { cargarContratos() }

    // Mes actual en formato "yyyy-MM"
    val mesActual: String
        get() = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date())

    /**
     * Formats the month name with the Spanish (Argentina) locale, then capitalizes the first
     * character, so a lowercase name such as "marzo" becomes "Marzo".
     */
    val mesLabel: String
        get() = SimpleDateFormat("MMMM yyyy", Locale("es", "AR")).format(Date())
            .replaceFirstChar { it.uppercase() }

    /**
     * Public so the screen can reload; setting Loading first makes a refresh show progress again.
     */
    fun cargarContratos() {
        _state.value = BoletaState.Loading
        viewModelScope.launch {
            try {
                // With no signed-in user, the thrown exception lands in the outer catch and
                // becomes Error("Sin sesión").
                val uid = auth.currentUser?.uid ?: throw Exception("Sin sesión")

                // Cargar solicitudes activas del inquilino
                val snapshot = db.collection("solicitudes")
                    .whereEqualTo("inquilinoUid", uid)
                    .whereEqualTo("estado", "activa")
                    .get()
                    .await()

                // Each request triggers a second Firestore read, one after another. Any exception
                // is rethrown rather than skipped, so a single failing read turns the whole load
                // into Error("Error al cargar el pago del mes") instead of a partial list.
                val contratos = snapshot.documents.mapNotNull { doc ->
                    try {
                        // Missing string fields default to an empty string. Amount and percentage
                        // are stored as strings and parsed, so "85000" gives 85000 and "abc" gives
                        // 0.
                        val contrato = ContratoActivo(
                            solicitudId = doc.id,
                            garanteUid = doc.getString("garanteUid") ?: "",
                            garanteNombre = doc.getString("garanteNombre") ?: "",
                            tipoInmueble = doc.getString("tipoInmueble") ?: "",
                            direccionInmueble = doc.getString("direccionInmueble") ?: "",
                            ciudadInmueble = doc.getString("ciudadInmueble") ?: "",
                            provinciaInmueble = doc.getString("provinciaInmueble") ?: "",
                            montoAlquiler = doc.getString("montoAlquiler")?.toLongOrNull() ?: 0L,
                            modalidadComision = doc.getString("modalidadComision") ?: "mensual",
                            comisionPorcentaje = doc.getString("comisionPorcentaje")?.toIntOrNull() ?: 0,
                            fechaInicio = doc.getLong("fechaContrato") ?: 0L,
                            proximoVencimiento = doc.getLong("proximoVencimiento") ?: 0L,
                            estado = "activa"
                        )

                        // Verificar si ya subió la boleta este mes
                        val pagoDoc = db.collection("solicitudes")
                            .document(doc.id)
                            .collection("pagosMes")
                            .document(mesActual)
                            .get()
                            .await()

                        // A null payment means no document exists for the current month.
                        // "boletalUrl" is the same key that subirBoleta sends in its request body.
                        val pago = if (pagoDoc.exists()) {
                            PagoMes(
                                mes = mesActual,
                                boletalUrl = pagoDoc.getString("boletalUrl") ?: "",
                                moroso = pagoDoc.getBoolean("moroso") ?: false,
                                fechaSubida = pagoDoc.getLong("fechaSubida") ?: 0L
                            )
                        } else null

                        ContratoConBoleta(contrato, pago)
                    } catch (e: Exception) { throw Exception("Error al cargar el pago del mes", e) }
                }

                _state.value = BoletaState.Success(contratos)

            } catch (e: Exception) {
                _state.value = BoletaState.Error(e.message ?: "Error al cargar")
            }
        }
    }

    /**
     * Returns silently, leaving the state unchanged, when nobody is signed in. Once this runs, the
     * state no longer holds the contract list, so cargarContratos must run again to show it.
     */
    fun subirBoleta(solicitudId: String, uri: Uri) {
        val uid = auth.currentUser?.uid ?: return
        _state.value = BoletaState.Subiendo

        viewModelScope.launch {
            try {
                // Subir imagen a Firebase Storage
                val ref = storage.reference
                    .child("boletas/$uid/$solicitudId/$mesActual.jpg")
                
                // The object name is the month, so a second upload in the same month replaces the
                // earlier image.
                ref.putFile(uri).await()
                val downloadUrl = ref.downloadUrl.await().toString()

                // Registrar el pago en el servidor
                val url = "https://functions.example/registrarPago"
                // Only configures the connection; nothing is sent until the output stream is
                // opened.
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                // La llamada bloquea: va fuera del hilo principal, y la conexión se cierra siempre
                val codigo = withContext(Dispatchers.IO) {
                    try {
                        conn.outputStream.use { it.write(
                            """{"solicitudId":"$solicitudId","inquilinoUid":"$uid","boletalUrl":"$downloadUrl","mes":"$mesActual"}""".toByteArray()
                        ) }
                        // Reading responseCode completes the request and waits for the status.
                        conn.responseCode
                    } finally { conn.disconnect() }
                }
                // A status such as 403 becomes Error("Error al registrar el pago (403)"), while
                // the image already uploaded stays in Storage.
                if (codigo !in 200..299) throw Exception("Error al registrar el pago ($codigo)")

                _state.value = BoletaState.Subido

            } catch (e: Exception) {
                _state.value = BoletaState.Error(e.message ?: "Error al subir")
            }
        }
    }
}
