/*
 * Covers the guarantor's side of requests. A tenant account sends a request through
 * BuscarGaranteViewModel, the session switches back to the guarantor, and the tests drive
 * solicitudes_garante to list, accept or reject requests, upload a signed contract or handle a
 * tenant in arrears. Afterwards they read the written documents: request states and deadlines,
 * 30-day blocks, summary tasks, reminders, arrears reports and scores. Sign-ins must follow the
 * order the helpers set, because sesionVerificada leaves the last created account signed in.
 */
package com.velvomex.migarante

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.velvomex.migarante.ui.theme.BuscarGaranteViewModel
import com.velvomex.migarante.ui.theme.ConfirmacionState
import com.velvomex.migarante.ui.theme.GaranteResultado
import com.velvomex.migarante.ui.theme.InquilinoMoroso
import com.velvomex.migarante.ui.theme.MoraInquilinoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SolicitudesGaranteTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun limpiar() = reiniciarFirebase()

    /**
     * One hour in milliseconds, 3,600,000; 48 hours is 172,800,000.
     */
    private val hora = 60L * 60L * 1000L

    // El inquilino envía la solicitud desde su búsqueda (como lo hace la app); la sesión queda en el garante
    private fun solicitudDeInquilino(garanteUid: String, email: String = "inq@correo.com"): Pair<String, String> {
        // Creating the tenant also signs the tenant in, so the request below is sent as the
        // tenant.
        val inq = sesionVerificada("inquilino", email, mapOf("provincia" to "Santa Fe", "ciudad" to "Rosario",
            "busqueda" to mapOf("tipoInmueble" to "Departamento", "zona" to "Centro", "direccion" to "Mitre 123",
                "montoEstimado" to "250000", "cantidadGarantes" to 1L, "descripcion" to "Dos ambientes", "completo" to true)))
        val vm = BuscarGaranteViewModel()
        vm.enviarSolicitud(GaranteResultado(uid = garanteUid, nombre = "Gabi", apellido = "Garante"), true)
        esperarMain()
        // The request must be confirmed as sent before switching accounts.
        assertEquals(ConfirmacionState.Enviado, vm.confirmacion.value)
        // Signs back in as the guarantor; every test here creates the guarantor with this email
        // before calling the helper.
        entrar("gar@correo.com")
        // single() fails unless the tenant has exactly one request.
        val id = db().collection("solicitudes").whereEqualTo("inquilinoUid", inq).get().result.documents.single().id
        return id to inq
    }

    private fun entrar(email: String) {
        FirebaseAuth.getInstance().signOut()
        // The password must match the one sesionVerificada uses; .result takes the finished
        // sign-in.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secreta1").result
    }

    private fun solicitud(id: String) = db().collection("solicitudes").document(id).get().result

    @Test fun listaEnVivoYFiltraPorEstado() {
        val gar = sesionVerificada("garante", "gar@correo.com")
        solicitudDeInquilino(gar)
        // An already accepted request, which must stay out of the default list and appear only
        // under Aceptadas.
        db().collection("solicitudes").document("vieja").set(mapOf("garanteUid" to gar, "inquilinoNombre" to "Otro Inquilino",
            "estado" to "aceptada", "direccionInmueble" to "Sarmiento 9", "montoAlquiler" to "100000"))
        abrirEn("solicitudes_garante").use {
            compose.onNodeWithText("Prueba Inquilino").assertIsDisplayed()
            compose.onNodeWithText("Departamento · Mitre 123").assertIsDisplayed()
            compose.onNodeWithText("Alquiler: $250000").assertIsDisplayed()
            compose.onNodeWithText("Otro Inquilino").assertDoesNotExist()

            // Written while the screen is open; it appears after the looper is drained, which
            // shows the list follows the database live.
            db().collection("solicitudes").add(mapOf("garanteUid" to gar, "inquilinoNombre" to "Nueva Inquilina",
                "estado" to "pendiente", "fechaSolicitud" to System.currentTimeMillis()))
            esperarMain()
            compose.onNodeWithText("Nueva Inquilina").assertIsDisplayed()

            compose.onNodeWithText("Aceptadas").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Otro Inquilino").assertIsDisplayed()
            compose.onNodeWithText("Prueba Inquilino").assertDoesNotExist()
        }
    }

    @Test fun aceptarDa48HorasYRecalculaElScore() {
        // The starting 3.0 is expected to be replaced by the recalculated score.
        val gar = sesionVerificada("garante", "gar@correo.com", mapOf("scoreGeneral" to 3.0))
        val (id, _) = solicitudDeInquilino(gar)
        abrirEn("solicitudes_garante").use {
            compose.onNodeWithText("Prueba Inquilino").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Rosario, Santa Fe").assertIsDisplayed()
            compose.onNodeWithText("Aceptar").performClick()
            compose.waitForIdle()
            // After accepting, the request leaves the list being shown, which is then empty.
            compose.onNodeWithText("No hay solicitudes en este estado").assertIsDisplayed()
        }
        val doc = solicitud(id)
        assertEquals("aceptada", doc.getString("estado"))
        // fechaLimite must be 48 h after fechaRespuesta, allowing up to one second less:
        // 172,799,000 to 172,800,000 ms.
        assertTrue(doc.getLong("fechaLimite")!! - doc.getLong("fechaRespuesta")!! in (48 * hora - 1000)..(48 * hora))
        val garante = db().collection("garantes").document(gar).get().result
        // Respondida en menos de 24 h, sin reseñas ni historial: 5.0 salvo antigüedad 3.0
        assertEquals(4.8, garante.getDouble("scoreGeneral")!!, 0.001)
        assertEquals(5.0, garante.getDouble("scoring.respuesta")!!, 0.001)
    }

    @Test fun rechazarBloqueaAlInquilino30Dias() {
        val gar = sesionVerificada("garante", "gar@correo.com")
        val (id, inq) = solicitudDeInquilino(gar)
        abrirEn("solicitudes_garante").use {
            compose.onNodeWithText("Prueba Inquilino").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Rechazar").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("El inquilino no podrá volver a solicitarte por 30 días.").assertIsDisplayed()
            compose.onNodeWithText("Motivo (opcional)").performTextInput("Ingresos insuficientes")
            // Confirms the rejection from the dialog.
            compose.onNodeWithText("Rechazar").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Rechazadas").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Motivo: Ingresos insuficientes").assertIsDisplayed()
        }
        assertEquals("rechazada", solicitud(id).getString("estado"))
        // The block document is keyed by the tenant uid, an underscore, then the guarantor uid.
        val bloqueo = db().collection("bloqueos_solicitud").document("${inq}_$gar").get().result
        val dias30 = 30L * 24 * hora
        // The block must expire 30 days from now, which is 2,592,000,000 ms, with one minute of
        // slack for the time elapsed since rejecting.
        assertTrue(bloqueo.getLong("vencimiento")!! - System.currentTimeMillis() in (dias30 - 60_000)..dias30)

        // El inquilino no puede volver a pedirle a este garante
        entrar("inq@correo.com")
        val vm = BuscarGaranteViewModel()
        // Only the uid is given, and that is enough for the block to be applied.
        vm.enviarSolicitud(GaranteResultado(uid = gar), true)
        esperarMain()
        assertEquals(ConfirmacionState.Error("No podés volver a solicitar a este garante por 30 días más."), vm.confirmacion.value)
        // The refused attempt added no request; only the original one remains.
        assertEquals(1, db().collection("solicitudes").get().result.size())
    }

    @Test fun subirContratoFirmadoLoPasaARevision() {
        val gar = sesionVerificada("garante", "gar@correo.com")
        val (id, inq) = solicitudDeInquilino(gar)
        // Setting the request to aceptada directly puts it under the Aceptadas tab, where the
        // upload button is offered.
        db().collection("solicitudes").document(id).update(mapOf("estado" to "aceptada"))
        abrirEn("solicitudes_garante").use { escenario ->
            compose.onNodeWithText("Aceptadas").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Prueba Inquilino").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Subir contrato firmado").performClick()
            compose.waitForIdle()
            // The upload button starts a GET_CONTENT picker. Robolectric records it, and the test
            // answers with RESULT_OK and a local file holding three bytes.
            escenario.onActivity { actividad ->
                val foto = File(actividad.cacheDir, "contrato.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
                val pedido = shadowOf(actividad).peekNextStartedActivityForResult()
                assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
                shadowOf(actividad).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
            }
            esperarMain()
            compose.waitForIdle()
            compose.onNodeWithText("Contrato enviado a revisión").assertIsDisplayed()
        }
        val doc = solicitud(id)
        assertEquals("en_revision", doc.getString("estado"))
        // contratoUrl is a file URI whose file holds exactly the bytes that were picked.
        assertTrue(File(Uri.parse(doc.getString("contratoUrl")).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // The review task is keyed by "contrato_" plus the request id, and it carries the tenant
        // and the same contract URL.
        val tarea = db().collection("tareas_resumen").document("contrato_$id").get().result
        assertEquals(inq, tarea.getString("inquilinoUid"))
        assertEquals(doc.getString("contratoUrl"), tarea.getString("contratoUrl"))
    }

    @Test fun inquilinoEnMoraRecordatorioYReporte() {
        val gar = sesionVerificada("garante", "gar@correo.com")
        val (id, inq) = solicitudDeInquilino(gar)
        // A known starting score of 4.0 makes the drop checkable in the message.
        db().collection("inquilinos").document(inq).update(mapOf("scoreGeneral" to 4.0))
        // La mora la detecta el back office
        db().collection("solicitudes").document(id).update(mapOf("estado" to "activa", "tieneMoraActiva" to true))
        // Takes the month the constructor assigns by default, so the expected texts use the same
        // month the screen will.
        val mes = InquilinoMoroso(id, inq).mesActual
        abrirEn("solicitudes_garante").use {
            compose.onNodeWithText("Activas").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Inquilino en mora").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Prueba Inquilino · $mes").assertIsDisplayed()
            compose.onNodeWithText("Enviar recordatorio").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Recordatorio enviado. Prueba Inquilino recibirá una notificación.").assertIsDisplayed()
            compose.onNodeWithText("Entendido").performClick()
            compose.onNodeWithText("Reportar mora").performClick()
            compose.waitForIdle()
            // One report lowers the score by 0.5, from 4.0 to 3.5.
            compose.onNodeWithText("Mora reportada. El score de Prueba Inquilino bajó de 4.0 a 3.5.").assertIsDisplayed()
            // El mismo mes no se reporta dos veces
            compose.onNodeWithText("Entendido").performClick()
            compose.onNodeWithText("Reportar mora").performClick()
            compose.waitForIdle()
            // A second report for the same month is refused, so the score stays at 3.5, as checked
            // below.
            compose.onNodeWithText("La mora de $mes ya fue reportada.").assertIsDisplayed()
        }
        val recordatorio = db().collection("recordatorios_mora").get().result.documents.single()
        assertEquals(listOf(inq, id, mes), listOf(recordatorio.getString("inquilinoUid"), recordatorio.getString("solicitudId"), recordatorio.getString("mes")))
        val inquilino = db().collection("inquilinos").document(inq).get().result
        assertEquals(3.5, inquilino.getDouble("scoreGeneral")!!, 0.001)
        // The arrears history is a map keyed by request id that holds the reported months.
        assertEquals(listOf(mes), inquilino.get("historialMora.$id"))
        // Only the first report wrote a document.
        assertEquals(3.5, db().collection("reportes_mora").get().result.documents.single().getDouble("scoreNuevo")!!, 0.001)
    }

    @Test fun elScoreDelMorosoNoBajaDeUno() {
        // Starting at 1.2, one 0.5 drop would give 0.7, which is below the floor.
        val inq = sesionVerificada("inquilino", "inq@correo.com", mapOf("scoreGeneral" to 1.2))
        // Creating the guarantor last leaves the guarantor signed in to make the reports.
        sesionVerificada("garante", "gar@correo.com")
        val vm = MoraInquilinoViewModel()
        val moroso = InquilinoMoroso("sol1", inq, "Prueba Inquilino", "2026-11")
        vm.reportarMora(moroso); esperarMain()
        // Uses a different month so the second report is not refused as a repeat. From 1.0 the
        // score would drop to 0.5, but it is held at 1.0.
        vm.reportarMora(moroso.copy(mesActual = "2026-12")); esperarMain()
        val inquilino = db().collection("inquilinos").document(inq).get().result
        assertEquals(1.0, inquilino.getDouble("scoreGeneral")!!, 0.001)
        // Both months are recorded even though the score could not fall any further.
        assertEquals(listOf("2026-11", "2026-12"), inquilino.get("historialMora.sol1"))
    }
}
