/*
 * Exercises the tenant's panel and the screens it leads to under Robolectric. Each test seeds the
 * database with a signed-in, verified tenant and that tenant's requests, tickets, payments or
 * reviews through the shared helpers. It then either opens MainActivity on a route and drives the
 * Compose UI, or builds PanelInquilinoViewModel directly and reads its state. The session has to
 * exist before the panel opens, because what the panel shows is read for the current user.
 * Assertions check the visible texts, the route on the app's own NavHostController and the
 * documents that the screens write back.
 */
package com.velvomex.migarante

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.velvomex.migarante.ui.theme.PanelInquilinoState
import com.velvomex.migarante.ui.theme.PanelInquilinoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PanelInquilinoTest {
    /**
     * The rule launches no activity of its own. It attaches to whatever MainActivity the test
     * starts through ActivityScenario, so every finder call has to come after abrirPanel or
     * abrirEn.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before every test, so the accounts, documents and remote config left by one test are
     * gone before the next test seeds its own.
     */
    @Before fun limpiar() = reiniciarFirebase()

    /**
     * One day in milliseconds, 86,400,000. Because it is a Long, products such as 40 * dia
     * (3,456,000,000) go past the Int limit without overflowing.
     */
    private val dia = 24 * 60 * 60 * 1000L

    // El panel, como lo abre el inicio de sesión de un inquilino verificado
    private fun abrirPanel(): ActivityScenario<MainActivity> =
        abrirEn("panel_inquilino").also { compose.waitForIdle() }

    /**
     * Adds a request owned by the tenant. Because map + lets the right side win, extra can also
     * replace estado or grupoId. The call returns the new DocumentReference, so a test can later
     * update the same request.
     */
    private fun solicitud(inquilino: String, estado: String, grupo: String, extra: Map<String, Any?> = emptyMap()) =
        db().collection("solicitudes").add(mapOf("inquilinoUid" to inquilino, "estado" to estado, "grupoId" to grupo) + extra).result

    @Test fun panelMuestraSuEstadoYCadaAccionAbreSuRuta() {
        val uid = sesionVerificada("inquilino", "lucia@correo.com", mapOf(
            "nombre" to "Lucía", "ciudad" to "Rosario", "provincia" to "Santa Fe", "scoreGeneral" to 4.2,
            "verificado" to true, "documentacionCompleta" to false,
            "busqueda" to mapOf("completo" to true, "cantidadGarantes" to 2)))
        // Two active requests share group g1, yet the panel is expected to show one active
        // request, so active requests are counted per group rather than per document.
        solicitud(uid, "activa", "g1"); solicitud(uid, "activa", "g1"); solicitud(uid, "pendiente", "g2")
        // The ticket's reply time (ultimaFecha 2) is later than its read time (leidoEn 1), which
        // is the case expected to show the "Nuevo" mark.
        db().collection("tickets").add(mapOf("uid" to uid, "estado" to "respondido", "leidoEn" to 1L, "ultimaFecha" to 2L))

        abrirPanel().use { esc ->
            assertEquals("panel_inquilino", nav(esc).currentDestination?.route)
            compose.onNodeWithText("Hola, Lucía").assertIsDisplayed()
            compose.onNodeWithText("Rosario, Santa Fe").assertIsDisplayed()
            // The score is formatted with the same default locale as the app, so the decimal
            // separator matches. The unmerged tree reaches texts inside merged cards. Each text is
            // scrolled into view first, because assertIsDisplayed fails for nodes outside the
            // viewport.
            listOf(String.format("%.1f", 4.2), "Perfil verificado",
                "Documentación incompleta", "Búsqueda completa · 2 garantes", "Solicitudes activas: 1",
                "Solicitudes pendientes: 1", "Tenés un contrato activo", "Nuevo")
                .forEach { compose.onNodeWithText(it, useUnmergedTree = true).performScrollTo().assertIsDisplayed() }
            // None of the seeded requests has proximoVencimiento, so no payment notice appears.
            compose.onNodeWithText("Tenés un pago por vencer").assertDoesNotExist()

            // Maps each button label to the route it should open; the buttons are clicked in
            // insertion order.
            val acciones = linkedMapOf(
                "Buscar garante" to "buscar_garante", "Mis solicitudes" to "mis_solicitudes_inquilino",
                "Mi búsqueda" to "busqueda_inquilino", "Documentación" to "documentacion_inquilino",
                "Editar perfil" to "editar_perfil_inquilino", "Pagos" to "pagos", "Mi score" to "score_inquilino",
                "Calificaciones" to "calificaciones", "Soporte" to "soporte")
            val nav = nav(esc)
            acciones.forEach { (texto, ruta) ->
                compose.onNodeWithText(texto).performScrollTo().performClick()
                compose.waitForIdle()
                assertEquals(ruta, nav.currentDestination?.route)
                // Pops back to the panel before the next label is looked up; otherwise the label
                // would be searched for on the screen just opened.
                nav.popBackStack()
                compose.waitForIdle()
            }
        }
    }

    @Test fun avisoDePagoSoloDentroDeLosDiezDiasYSinPagoDelMes() {
        val uid = sesionVerificada("inquilino", "pago@correo.com")
        // Builds a new view model on each call so it reads the database as it is at that moment.
        // Draining the main looper lets its load finish, and the cast throws if the state is not
        // yet Success.
        fun aviso(): Boolean {
            val vm = PanelInquilinoViewModel(); esperarMain()
            return (vm.state.value as PanelInquilinoState.Success).datos.tienePagoPendiente
        }
        // Due in 20 days, which is outside the ten-day window, so there is no notice.
        val sol = solicitud(uid, "activa", "g1", mapOf("proximoVencimiento" to System.currentTimeMillis() + 20 * dia))
        assertFalse(aviso())
        // Moving the same request to 5 days ahead brings it inside the window.
        sol.update("proximoVencimiento", System.currentTimeMillis() + 5 * dia)
        assertTrue(aviso())
        // An accredited payment for a month 40 days back and a current-month payment still in
        // pendiente_mp both leave the notice on. Neither counts as this month's payment.
        val mesPasado = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date(System.currentTimeMillis() - 40 * dia))
        db().collection("pagos").add(mapOf("inquilinoUid" to uid, "grupoId" to "g1", "estado" to "acreditado", "mes" to mesPasado))
        db().collection("pagos").add(mapOf("inquilinoUid" to uid, "grupoId" to "g1", "estado" to "pendiente_mp",
            "mes" to SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date())))
        assertTrue(aviso())
        // This accredited payment has no mes field, only fechaPago set to now, and it is expected
        // to clear the notice. So the payment date alone places it in the current month.
        db().collection("pagos").add(mapOf("inquilinoUid" to uid, "grupoId" to "g1", "estado" to "acreditado",
            "fechaPago" to System.currentTimeMillis()))
        assertFalse(aviso())
    }

    @Test fun avisoDePagoTambienSinGrupo() {
        val uid = sesionVerificada("inquilino", "solo@correo.com")
        // Even with an empty grupoId, the notice must appear for a request due in 5 days.
        solicitud(uid, "activa", "", mapOf("proximoVencimiento" to System.currentTimeMillis() + 5 * dia))
        abrirPanel().use {
            compose.onNodeWithText("Tenés un pago por vencer").performScrollTo().assertIsDisplayed()
        }
    }

    @Test fun busquedaSeGuardaYElPanelLaMuestraCompleta() {
        val uid = sesionVerificada("inquilino", "busca@correo.com")
        abrirPanel().use { esc ->
            compose.onNodeWithText("Búsqueda sin completar").assertIsDisplayed()
            compose.onNodeWithText("Mi búsqueda").performScrollTo().performClick()
            compose.waitForIdle()
            // The chip labelled "Casa" is expected to be stored as "casa", as the assertion below
            // checks.
            compose.onNodeWithText("Casa").performClick()
            compose.onNodeWithText("Dirección completa *").performTextInput("Mitre 950")
            compose.onNodeWithText("Zona / Barrio *").performTextInput("Centro")
            // The amount is stored as the typed text "350000", not as a number. The guarantor
            // count comes back as Long 3, the type Firestore returns for integers.
            compose.onNodeWithText("Monto mensual en $ *").performScrollTo().performTextInput("350000")
            compose.onNodeWithText("Nombre de la inmobiliaria").performScrollTo().performTextInput("Inmobiliaria Sur")
            // Selects the guarantor count; this finder fails if more than one node shows exactly
            // "3".
            compose.onNodeWithText("3").performScrollTo().performClick()
            compose.onNodeWithText("Buscar garantes que cubran este alquiler →").performScrollTo().performClick()
            // The save finishes on the main looper, and Compose then needs its own idle pass to
            // show the panel that navigation returns to.
            esperarMain(); compose.waitForIdle()

            assertEquals("panel_inquilino", nav(esc).currentDestination?.route)
            compose.onNodeWithText("Búsqueda completa · 3 garantes").assertIsDisplayed()
            val b = db().collection("inquilinos").document(uid).get().result.get("busqueda") as Map<*, *>
            // Comparing all fields as one list reports every mismatch in a single failure.
            assertEquals(listOf("casa", "Mitre 950", "Centro", "350000", 3L, "Inmobiliaria Sur", true),
                listOf(b["tipoInmueble"], b["direccion"], b["zona"], b["montoEstimado"], b["cantidadGarantes"], b["nombreInmobiliaria"], b["completo"]))
        }
    }

    @Test fun busquedaExigeLosCamposObligatorios() {
        val uid = sesionVerificada("inquilino", "falta@correo.com")
        abrirEn("busqueda_inquilino").use {
            compose.waitForIdle()
            val boton = "Buscar garantes que cubran este alquiler →"
            compose.onNodeWithText(boton).performScrollTo().performClick()
            // Submitting the empty form shows all four errors at once.
            listOf("Seleccioná un tipo de inmueble", "La dirección es obligatoria", "La zona es obligatoria", "El monto es obligatorio")
                .forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("Departamento").performScrollTo().performClick()
            compose.onNodeWithText("Dirección completa *").performTextInput("Mitre 950")
            compose.onNodeWithText("Zona / Barrio *").performTextInput("Centro")
            // With every other field filled, an amount of 0 is still rejected.
            compose.onNodeWithText("Monto mensual en $ *").performScrollTo().performTextInput("0")
            compose.onNodeWithText(boton).performScrollTo().performClick()
            compose.onNodeWithText("Ingresá un monto válido").assertExists()
            // The zone error disappears once the field is filled, so errors are recomputed on each
            // submit.
            compose.onNodeWithText("La zona es obligatoria").assertDoesNotExist()
            // Drains pending work so that any write the failed submit might have started would be
            // visible before checking that busqueda is still absent.
            esperarMain()
            assertNull(db().collection("inquilinos").document(uid).get().result.get("busqueda"))
        }
    }

    @Test fun miScorePesaCadaCriterioYMuestraLasResenas() {
        val ahora = System.currentTimeMillis()
        val uid = sesionVerificada("inquilino", "score@correo.com", mapOf("estadoPerfil" to "aprobado"))
        // Como las escribe la calificación del garante
        val resenas = db().collection("inquilinos").document(uid).collection("resenas")
        // Two reviews of 5 and 4 stars; their average, 4.5, is the calificaciones value expected
        // below.
        resenas.add(mapOf("estrellas" to 5, "puntaje" to 5, "comentario" to "Muy cumplidora",
            "autorNombre" to "Marta Gómez", "creadoEn" to ahora, "fecha" to "10/03/2026"))
        resenas.add(mapOf("estrellas" to 4, "puntaje" to 4, "comentario" to "",
            "autorNombre" to "Julio Paz", "creadoEn" to ahora - dia, "fecha" to "09/03/2026"))
        repeat(2) { db().collection("pagos").add(mapOf("inquilinoUid" to uid, "estado" to "acreditado")) }
        solicitud(uid, "finalizado", "g0")

        abrirPanel().use {
            compose.onNodeWithText("Mi score").performScrollTo().performClick()
            // Advances the Compose clock and the main looper by one second each, so delayed
            // loading and the score recalculation finish before anything is read.
            compose.mainClock.advanceTimeBy(1000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); compose.waitForIdle()
            // 4.5·30% + 3.9·30% + 4.5·15% + 3.5·10% + 5.0·10% + 3.0·5% = 4.195 → 4.2
            val doc = db().collection("inquilinos").document(uid).get().result
            // The stored value must already be rounded: 4.195 differs from 4.2 by more than the
            // 0.001 tolerance.
            assertEquals(4.2, doc.getDouble("scoreGeneral")!!, 0.001)
            assertEquals(mapOf("calificaciones" to 4.5, "pagos" to 3.9, "documentacion" to 4.5,
                "situacionFinanciera" to 3.5, "cumplimiento" to 5.0, "antiguedad" to 3.0), doc.get("scoreDetalle"))
            // Stars are drawn out of five, so 4 stars gives four filled and one empty.
            listOf(String.format("%.1f", 4.2), "de 5.0 · 2 reseñas", "Pagos (30%)", "Antigüedad (5%)",
                "Marta Gómez", "10/03/2026", "★★★★★", "Julio Paz", "★★★★☆")
                .forEach { compose.onNodeWithText(it).performScrollTo().assertIsDisplayed() }
            compose.onNodeWithText("Muy cumplidora").assertExists()
            // With reviews and history present, the new-user notice must not show.
            compose.onNodeWithText("Sos nuevo en MiGarante").assertDoesNotExist()
        }
    }

    @Test fun miScoreDeUnInquilinoNuevo() {
        // The stored 5.0 is not what the screen shows; the screen recalculates from the empty
        // history.
        sesionVerificada("inquilino", "nuevo@correo.com", mapOf("scoreGeneral" to 5.0))
        abrirEn("score_inquilino").use {
            compose.mainClock.advanceTimeBy(1000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); compose.waitForIdle()
            // Sin historial cada criterio queda en su valor neutro: 3.4
            compose.onNodeWithText(String.format("%.1f", 3.4)).assertIsDisplayed()
            compose.onNodeWithText("Sos nuevo en MiGarante").assertIsDisplayed()
            compose.onNodeWithText("Todavía no tenés reseñas.").performScrollTo().assertIsDisplayed()
        }
    }

    @Test fun cerrarSesionVuelveAInicioSinSesion() {
        sesionVerificada("inquilino", "sale@correo.com")
        abrirPanel().use { esc ->
            compose.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
            compose.waitForIdle()
            assertNull(FirebaseAuth.getInstance().currentUser)
            assertEquals("inicio", nav(esc).currentDestination?.route)
            // No panel entry remains on the back stack, so Back cannot return to the tenant's
            // panel after sign-out.
            assertTrue(nav(esc).currentBackStack.value.none { it.destination.route == "panel_inquilino" })
            compose.onNodeWithText("Busco un garante").assertIsDisplayed()
        }
    }
}
