/*
 * Tests the inquilino payment flow. Contracts seeded in solicitudes, receipts and payments in
 * pagos, and payment switches in remote_config drive what the payments screen and PagosViewModel
 * show. A monthly guarantor takes its percentage of the rent every month. An annual one takes 18%
 * of twelve months of rent once per yearly cycle counted from activation, and a fee is added on
 * top. With 100000 rent, 10% monthly, one unpaid annual and the fee, that gives 10000 + 216000 +
 * 5000 = 231000. Some tests go through the screen; others call the view model directly and wait
 * with esperarMain.
 */
package com.velvomex.migarante

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.velvomex.migarante.ui.theme.PagoAccionState
import com.velvomex.migarante.ui.theme.PagosState
import com.velvomex.migarante.ui.theme.PagosViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagosTest {
    /**
     * Launches no activity; tests that need the screen open it with abrirEn.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun limpiar() = reiniciarFirebase()

    /**
     * One day in milliseconds (86,400,000), used to back-date activations and payments.
     */
    private val dia = 24L * 60 * 60 * 1000

    // Contrato activo, como lo deja el back office (montos como texto, como los guarda la app)
    private fun contrato(uid: String, id: String, garante: String, modalidad: String, pct: String,
                         numero: Long = 1, desdeDias: Long = 30) {
        // Writes an active contract under the given document id. All contracts share grupoId g1,
        // so several of them form one payment group. Rent and percentage are stored as text, and
        // fechaActivacion lies desdeDias days back, which places the contract in its yearly cycle.
        db().collection("solicitudes").document(id).set(mapOf(
            "inquilinoUid" to uid, "estado" to "activa", "grupoId" to "g1", "garanteUid" to "gar-$id",
            "garanteNombre" to garante, "tipoInmueble" to "Departamento", "ciudadInmueble" to "Rosario",
            "provinciaInmueble" to "Santa Fe", "montoAlquiler" to "100000", "modalidadComision" to modalidad,
            "comisionPorcentaje" to pct, "numeroGarante" to numero,
            "fechaActivacion" to System.currentTimeMillis() - desdeDias * dia))
    }

    // Recibo que el back office ya aprobó con un monto
    private fun reciboAprobado(uid: String, monto: Long) {
        // Adds an approved receipt whose montoAprobado, not monto, is the rent the payment is
        // computed from; it is always tied to s1 and group g1.
        db().collection("pagos").add(mapOf("inquilinoUid" to uid, "grupoId" to "g1", "solicitudId" to "s1",
            "estado" to "recibo_aprobado", "montoAprobado" to monto, "monto" to 100000L,
            "reciboUrl" to "file:/recibos/r1.jpg", "fechaPago" to System.currentTimeMillis()))
    }



    /**
     * All payments of this tenant, read fresh on each call.
     */
    private fun pagos(uid: String) = db().collection("pagos").whereEqualTo("inquilinoUid", uid).get().result.documents

    private fun abrirPago() {
        // Scrolls to the button that leads to the choice of payment method and presses it.
        compose.onNodeWithText("Continuar con el pago").performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Two contracts form one group: 10% monthly gives 10000, and the unpaid annual gives 216000.
     * The 5000 fee brings the total to 231000. The older payment in group g0 appears only in the
     * history, with its 15000 total.
     */
    @Test fun desgloseDelMesConProximoCobroEHistorial() {
        val uid = sesionVerificada("inquilino", "ines@correo.com")
        contrato(uid, "s1", "Ana Pérez", "mensual", "10")
        contrato(uid, "s2", "Beto Gómez", "anual", "0", numero = 2)
        db().collection("pagos").add(mapOf("inquilinoUid" to uid, "grupoId" to "g0", "garanteNombre" to "Carla Ruiz",
            "total" to 15000L, "estado" to "acreditado", "fechaPago" to 1768478400000L))
        val proximo = java.util.Calendar.getInstance().apply { add(java.util.Calendar.MONTH, 1) }
        // The next charge falls on the 10th of next month. The 10 in the pattern is literal, so
        // only month and year are formatted.
        val fecha = java.text.SimpleDateFormat("10/MM/yyyy", java.util.Locale.getDefault()).format(proximo.time)

        abrirEn("pagos").use {
            compose.onNodeWithText("$ 100.000").assertExists()
            compose.onNodeWithText("Ana Pérez: Mensual (10%) · Próximo cobro $fecha").assertExists()
            compose.onNodeWithText("$ 10.000").assertExists()
            compose.onNodeWithText("$ 216.000").assertExists()
            compose.onNodeWithText("$ 5.000").assertExists()
            compose.onNodeWithText("$ 231.000").assertExists()
            compose.onNodeWithText("Carla Ruiz · Acreditado").performScrollTo()
            compose.onNodeWithText("$ 15.000").assertExists()
        }
    }

    /**
     * Activated 364 days ago and paid 10 days ago, the annual commission counts as paid for the
     * current cycle.
     */
    @Test fun anualAbonadaVuelveACobrarseEnElProximoAniversario() {
        val uid = sesionVerificada("inquilino", "ines@correo.com")
        contrato(uid, "s1", "Beto Gómez", "anual", "0", desdeDias = 364)
        db().collection("pagos").add(mapOf("inquilinoUid" to uid, "grupoId" to "g1", "estado" to "acreditado",
            "fechaPago" to System.currentTimeMillis() - 10 * dia,
            "detallesGarantes" to listOf(mapOf("solicitudId" to "s1", "comisionGarante" to 216000L))))
        // El aniversario cae mañana: el próximo cobro es en ese mes, no un año después
        val aniversario = java.util.Calendar.getInstance().apply {
            // Anniversary = activation plus one year, which is one day from now. The expected next
            // charge is the 10th of that month.
            timeInMillis = System.currentTimeMillis() - 364 * dia; add(java.util.Calendar.YEAR, 1) }
        val fecha = java.text.SimpleDateFormat("10/MM/yyyy", java.util.Locale.getDefault()).format(aniversario.time)

        abrirEn("pagos").use {
            compose.onNodeWithText("Beto Gómez: Anual (18%) · abonada este ciclo · Próximo cobro $fecha").assertExists()
        }
    }

    /**
     * Three contracts in one group share 100000 rent. s1 at 8% monthly gives 8000. s2's cycle
     * began 30 days ago and was paid 10 days ago, so it owes 0. s3's current cycle began 35 days
     * ago (400 − 365), and its payment 380 days ago belongs to the previous cycle, so 216000 is
     * due again. Adding the 5000 fee gives 229000.
     */
    @Test fun comisionMensualAnualUnaVezPorCicloYFee() {
        val uid = sesionVerificada("inquilino", "ines@correo.com")
        contrato(uid, "s1", "Ana", "mensual", "8")
        contrato(uid, "s2", "Beto", "anual", "0", numero = 2, desdeDias = 30)
        contrato(uid, "s3", "Caro", "anual", "0", numero = 3, desdeDias = 400)
        // Anual de Beto pagada en este ciclo; la de Caro, en el ciclo anterior
        for ((sol, hace) in listOf("s2" to 10L, "s3" to 380L)) {
            db().collection("pagos").add(mapOf("inquilinoUid" to uid, "grupoId" to "g1", "estado" to "acreditado",
                "fechaPago" to System.currentTimeMillis() - hace * dia,
                "detallesGarantes" to listOf(mapOf("solicitudId" to sol, "comisionGarante" to 216000L))))
        }
        val vm = PagosViewModel()
        // Waits before reading state, which the cast below requires to be Success.
        esperarMain()
        val datos = vm.state.value as PagosState.Success
        // single() holds because all three contracts share grupoId g1.
        val desglose = vm.calcularDesglose(datos.grupos.single(), 100000L, datos.infoAnual)
        assertEquals(listOf(8000L, 0L, 216000L), desglose.detalles.map { it.comisionGarante })
        assertEquals(5000L, desglose.comisionApp)
        assertEquals(229000L, desglose.total)
    }

    /**
     * Uploading a receipt creates a payment pending review for the current rent. An update made to
     * that document outside the screen then shows up without reopening it.
     */
    @Test fun reciboVaARevisionYLaAprobacionSeSigueEnVivo() {
        val uid = sesionVerificada("inquilino", "ines@correo.com")
        contrato(uid, "s1", "Ana Pérez", "mensual", "10")
        abrirEn("pagos").use { escenario ->
            compose.onNodeWithText("Subir recibo de la inmobiliaria").performScrollTo().performClick()
            // archivoEnCache supplies the picked file, and the stored reciboUrl must point to a
            // file that exists.
            elegirArchivo(escenario, archivoEnCache("recibo.jpg")); compose.waitForIdle()
            compose.onNodeWithText("Recibo en revisión").assertExists()
            val pago = pagos(uid).single()
            assertEquals("pendiente_revision_recibo", pago.getString("estado"))
            // monto is the contract rent at upload time.
            assertEquals(100000L, pago.getLong("monto"))
            assertTrue(File(Uri.parse(pago.getString("reciboUrl")).path!!).isFile)
            compose.onNodeWithText("Entendido").performClick()
            compose.waitForIdle()

            // Simulates the approval with a new amount. The screen shows 110000 once esperarMain
            // returns, without being reopened.
            pago.reference.update(mapOf("estado" to "recibo_aprobado", "montoAprobado" to 110000L))
            esperarMain()
            compose.onNodeWithText("Recibo aprobado").performScrollTo()
            compose.onNodeWithText("$ 110.000").assertExists()
        }
    }

    /**
     * Two monthly contracts and an approved receipt of 120000: 10% and 5% give 12000 and 6000, and
     * the fee is 6000 (5% of 120000, as 5000 is of 100000), for a total of 24000. The approved
     * amount is also written back as the rent of both contracts.
     */
    @Test fun mercadoPagoAbreElCheckoutYElPagoQuedaPendiente() {
        val uid = sesionVerificada("inquilino", "ines@correo.com")
        contrato(uid, "s1", "Ana", "mensual", "10")
        contrato(uid, "s2", "Beto", "mensual", "5", numero = 2)
        reciboAprobado(uid, 120000L)
        abrirEn("pagos").use {
            abrirPago()
            compose.onNodeWithText("MercadoPago").performScrollTo().performClick()
            compose.onNodeWithText("Pagar con MercadoPago").performScrollTo().performClick()
            compose.waitForIdle()

            // Robolectric records the activities the app starts; the test takes the next one to
            // inspect the checkout intent.
            val abierto = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, abierto.action)
            compose.onNodeWithText("Pago en proceso").assertExists()
            val mp = pagos(uid).single { it.getString("estado") == "pendiente_mp" }
            // The opened URL ends with the preference id stored on the pendiente_mp payment.
            assertTrue(abierto.dataString!!.endsWith(mp.getString("mpPreferenceId")!!))
            assertEquals(24000L, mp.getLong("total"))   // 12.000 + 6.000 + fee 6.000
            // El aumento del alquiler pasa a los contratos
            assertEquals(listOf("120000", "120000"),
                listOf("s1", "s2").map { db().collection("solicitudes").document(it).get().result.getString("montoAlquiler") })
        }
    }

    /**
     * Bank details come from the remote_config document app, and each one must be shown. 10% of
     * 100000 plus the 5000 fee gives the 15000 total.
     */
    @Test fun transferenciaConDatosBancariosYComprobantePendiente() {
        val uid = sesionVerificada("inquilino", "ines@correo.com")
        contrato(uid, "s1", "Ana", "mensual", "10")
        reciboAprobado(uid, 100000L)
        db().collection("remote_config").document("app").set(mapOf(
            "transferencia_titulo" to "Datos para transferir", "transferencia_cbu" to "0110599520000001234567",
            "transferencia_alias" to "migarante.pagos", "transferencia_titular" to "MiGarante SRL",
            "transferencia_banco" to "Banco Nación", "transferencia_instruccion" to "Poné tu DNI en el concepto"))
        abrirEn("pagos").use { escenario ->
            abrirPago()
            compose.onNodeWithText("Transferencia bancaria").performScrollTo().performClick()
            for (t in listOf("Datos para transferir", "0110599520000001234567", "migarante.pagos", "MiGarante SRL", "Banco Nación"))
                compose.onNodeWithText(t).assertExists()
            // Attaching the proof creates a payment pending transfer, marked with its method and
            // with the file stored at comprobanteUrl.
            compose.onNodeWithText("📤  Adjuntar comprobante").performScrollTo().performClick()
            elegirArchivo(escenario, archivoEnCache("comprobante.jpg")); compose.waitForIdle()

            compose.onNodeWithText("Comprobante enviado").assertExists()
            val pago = pagos(uid).single { it.getString("estado") == "pendiente_transferencia" }
            assertEquals("transferencia", pago.getString("metodoPago"))
            assertEquals(15000L, pago.getLong("total"))
            assertTrue(File(Uri.parse(pago.getString("comprobanteUrl")).path!!).isFile)
        }
    }

    /**
     * set replaces the whole config document. With only the MercadoPago switch false, transfer
     * still shows, so an absent switch counts as on. With both false, the open screen falls back
     * to the no-data message.
     */
    @Test fun cadaMedioDePagoSoloSiLaConfiguracionLoActiva() {
        val uid = sesionVerificada("inquilino", "ines@correo.com")
        contrato(uid, "s1", "Ana", "mensual", "10")
        reciboAprobado(uid, 100000L)
        val config = db().collection("remote_config").document("app")
        config.set(mapOf("pagos_mp_activo" to false))
        abrirEn("pagos").use {
            abrirPago()
            compose.onNodeWithText("Transferencia bancaria").assertExists()
            compose.onNodeWithText("MercadoPago").assertDoesNotExist()

            config.set(mapOf("pagos_mp_activo" to false, "pagos_transferencia_activo" to false))
            esperarMain()
            compose.onNodeWithText("Transferencia bancaria").assertDoesNotExist()
            compose.onNodeWithText("Los datos de pago no están disponibles. Contactá al administrador.").assertExists()
        }
    }

    /**
     * Drives PagosViewModel directly. escucharPagoMes watches the g1 payments, and con rewrites
     * one document with the given estado and returns the action state it leads to.
     */
    @Test fun cadaEstadoDelPagoLlevaASuPaso() {
        val uid = sesionVerificada("inquilino", "ines@correo.com")
        contrato(uid, "s1", "Ana", "mensual", "10")
        val vm = PagosViewModel()
        esperarMain()
        vm.escucharPagoMes("g1")
        val ref = db().collection("pagos").document("p1")
        fun con(estado: String): PagoAccionState {
            // Each write carries every field, so each state finds the URL, amount and reason it
            // needs.
            ref.set(mapOf("inquilinoUid" to uid, "grupoId" to "g1", "estado" to estado, "montoAprobado" to 90000L,
                "reciboUrl" to "file:/r.jpg", "motivoRechazo" to "Ilegible", "fechaPago" to System.currentTimeMillis()))
            esperarMain()
            return vm.accion.value
        }
        assertEquals(PagoAccionState.ReciboEnRevision("file:/r.jpg"), con("pendiente_revision_recibo"))
        assertEquals(PagoAccionState.ReciboAprobado("file:/r.jpg", 90000L), con("recibo_aprobado"))
        assertEquals(PagoAccionState.ReciboRechazado("Ilegible"), con("recibo_rechazado"))
        assertEquals(PagoAccionState.TransferenciaEnviada, con("pendiente_transferencia"))
        // Un pago de MercadoPago que quedó pendiente al volver vuelve al recibo aprobado, para reintentar
        assertEquals(PagoAccionState.ReciboAprobado("file:/r.jpg", 90000L), con("pendiente_mp"))
        // Besides the action, the view model writes the document back to recibo_aprobado, and the
        // month's payment held in state follows.
        esperarMain()
        assertEquals("recibo_aprobado", ref.get().result.getString("estado"))
        assertEquals(PagosState.Success::class, vm.state.value::class)
        assertEquals("recibo_aprobado", (vm.state.value as PagosState.Success).pagosMesActual["g1"]?.estado)

        // Un estado desconocido no cambia el paso y queda registrado como advertencia
        vm.resetAccion()
        // After resetAccion, an unknown estado leaves the action at Idle.
        assertEquals(PagoAccionState.Idle, con("anulado"))
        var log = emptyList<com.google.firebase.firestore.DocumentSnapshot>()
        // The log may arrive later than the state. This polls up to 50 times, 20 ms apart, and
        // queries only while nothing has been found.
        repeat(50) {
            if (log.isEmpty()) { Thread.sleep(20); log = db().collection("app_logs").whereEqualTo("evento", "pago_estado_desconocido").get().result.documents }
        }
        // single() also checks that the unknown state was logged exactly once.
        assertEquals("WARN", log.single().getString("nivel"))
        assertEquals("pago", log.single().getString("categoria"))
    }
}
