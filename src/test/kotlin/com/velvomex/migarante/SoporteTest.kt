/*
 * Drives the support screen through its tabs: FAQ, tickets, reports and account. It then checks
 * what reached the "tickets", "reportes", "solicitudes_baja" and "admin_notificaciones"
 * collections. Every tap goes through listo, so database results and recomposition settle before
 * the next assertion. Icon-only buttons have no text to match, so botonDeIcono finds them and
 * tests pick them by index in tree order. adjuntar combines that click with handing a cache file
 * to the picker.
 */
package com.velvomex.migarante

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.google.firebase.firestore.FieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SoporteTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each test signs in on its own through sesionVerificada, with the role it needs.
     */
    @Before fun limpiar() = reiniciarFirebase()

    // Lleva el nodo a la vista si está dentro de algo desplazable
    private fun SemanticsNodeInteraction.visible() = try { performScrollTo() } catch (_: AssertionError) { this }

    /**
     * Used after every action that may write or read data, so assertions see the screen after both
     * the data and the composition have settled.
     */
    private fun listo() { esperarMain(); compose.waitForIdle() }

    /**
     * Scrolls only when the node sits in a scrollable container, then clicks and waits.
     */
    private fun tocar(texto: String, substring: Boolean = false) {
        compose.onNodeWithText(texto, substring = substring).visible().performClick(); listo()
    }

    // Toca la cabecera de una tarjeta de ticket o reporte (abre o cierra su conversación)
    private fun tocarTarjeta(texto: String) {
        // Clicks at the node's horizontal center but only 15 pixels below its top edge, not at its
        // middle. Repeating the call closes what the first call opened.
        compose.onNodeWithText(texto).visible().performTouchInput { click(Offset(centerX, 15f)) }; listo()
    }

    // Botones de solo ícono (adjuntar, enviar respuesta): sin texto, sin descripción, sin casilla
    private val botonDeIcono = hasClickAction() and SemanticsMatcher("solo ícono") { n ->
        listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription,
            SemanticsProperties.EditableText, SemanticsProperties.ToggleableState).none { n.config.contains(it) }
    }

    // Toca el botón de adjuntar y entrega al selector del sistema un archivo de la caché
    private fun adjuntar(escenario: ActivityScenario<MainActivity>, indiceBoton: Int, nombre: String) {
        // Index 0 is the attach button in every test. In the reply test, index 1 is the send
        // button.
        compose.onAllNodes(botonDeIcono)[indiceBoton].visible().performClick(); listo()
        // The three bytes are what ticketConAdjuntoLlegaAlSoporte later compares against the file
        // behind adjuntoUrl.
        elegirArchivo(escenario, archivoEnCache(nombre, byteArrayOf(1, 2, 3)))
        compose.waitForIdle()
    }

    /**
     * Every document of the collection, read from Task.result without waiting.
     */
    private fun docs(col: String) = db().collection(col).get().result.documents

    @Test fun preguntasFrecuentesAbrenSuRespuesta() {
        sesionVerificada("inquilino", "ana@correo.com")
        abrirEn("soporte").use {
            listo()
            // The answer stays hidden until its question is tapped. It is matched by substring
            // because the answer text is longer.
            compose.onNodeWithText("MiGarante retiene un 5%", substring = true).assertDoesNotExist()
            tocar("¿Cuánto cobra el garante?")
            compose.onNodeWithText("MiGarante retiene un 5%", substring = true).assertExists()
        }
    }

    @Test fun ticketConAdjuntoLlegaAlSoporte() {
        val uid = sesionVerificada("inquilino", "ana@correo.com")
        abrirEn("soporte").use { escenario ->
            listo()
            tocar("Tickets"); tocar("Abrir nuevo ticket")
            compose.onNodeWithText("Asunto").performTextInput("No veo mi pago")
            compose.onNodeWithText("Mensaje").performTextInput("Pagué ayer y sigue figurando pendiente")
            adjuntar(escenario, 0, "comprobante.png")
            tocar("Enviar")
            compose.onNodeWithText("¡Ticket enviado!").assertIsDisplayed()
            compose.onNodeWithText("No veo mi pago").assertExists()
        }
        // single() fails on zero or on several tickets, so exactly one document must have been
        // written.
        val ticket = docs("tickets").single()
        assertEquals(uid, ticket.getString("uid"))
        assertEquals("Pagué ayer y sigue figurando pendiente", ticket.getString("mensaje"))
        assertEquals("abierto", ticket.getString("estado"))
        // adjuntoUrl must parse as a URI whose path is a readable file holding the same three
        // bytes that were attached.
        assertTrue(File(Uri.parse(ticket.getString("adjuntoUrl")).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    }

    /**
     * Send stays disabled until both subject and message hold non-blank text.
     */
    @Test fun ticketSinAsuntoOMensajeNoSeEnvia() {
        sesionVerificada("garante", "gus@correo.com")
        abrirEn("soporte").use {
            listo()
            tocar("Tickets"); tocar("Abrir nuevo ticket")
            compose.onNodeWithText("Enviar").assertIsNotEnabled()
            compose.onNodeWithText("Mensaje").performTextInput("Tengo una consulta larga")
            compose.onNodeWithText("Enviar").assertIsNotEnabled()
            // A subject of only spaces still keeps the button disabled.
            compose.onNodeWithText("Asunto").performTextInput("   ")
            compose.onNodeWithText("Enviar").assertIsNotEnabled()
            // performTextInput adds to the existing spaces, so the subject becomes "   Duda". That
            // is non-blank, which enables sending.
            compose.onNodeWithText("Asunto").performTextInput("Duda")
            compose.onNodeWithText("Enviar").assertIsEnabled()
        }
        // Only enablement was checked and nothing was tapped, so no ticket may exist.
        assertTrue(docs("tickets").isEmpty())
    }

    @Test fun respuestasDelSoporteSeVenEnVivoYSeContestanCerrando() {
        val uid = sesionVerificada("inquilino", "ana@correo.com")
        val ref = db().collection("tickets").document("t1")
        // Stored without mensajes or hayRespuestaAdmin, so the "replied" badge must not show at
        // first.
        ref.set(mapOf("uid" to uid, "asunto" to "No puedo pagar", "mensaje" to "Falla el botón de pago",
            "estado" to "abierto", "creadoEn" to 1_700_000_000_000L))
        abrirEn("soporte").use { escenario ->
            listo()
            tocar("Tickets")
            compose.onNodeWithText("Soporte respondió").assertDoesNotExist()
            // El back office responde mientras la pantalla está abierta
            ref.update(mapOf("mensajes" to FieldValue.arrayUnion(mapOf("texto" to "Probá de nuevo ahora",
                "autor" to "admin", "fecha" to 1_700_000_100_000L)), "estado" to "respondido",
                "hayRespuestaAdmin" to true, "ultimaFecha" to 1_700_000_100_000L))
            // The reply written below reaches the open screen without reopening it.
            listo()
            compose.onNodeWithText("Soporte respondió").assertIsDisplayed()
            tocarTarjeta("No puedo pagar")
            compose.onNodeWithText("Probá de nuevo ahora").assertExists()
            // Admin messages carry this label in the conversation.
            compose.onNodeWithText("🛡 Soporte").assertExists()
            // onNode requires exactly one match, so the reply field must be the only editable text
            // on screen at this point.
            compose.onNode(hasSetTextAction()).visible().performTextInput("Ya funciona, gracias")
            adjuntar(escenario, 0, "captura.png")
            // The only toggleable node here is the "Cerrar ticket al enviar" option. Checking it
            // makes the send also close the ticket.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)).visible().performClick()
            compose.onAllNodes(botonDeIcono)[1].visible().performClick(); listo()
            // After sending, the card shows the closed state and the user's message, and the close
            // option disappears.
            compose.onNodeWithText("CERRADO").assertExists()
            compose.onNodeWithText("Ya funciona, gracias").assertExists()
            compose.onNode(hasText("Cerrar ticket al enviar")).assertDoesNotExist()
        }
        val doc = ref.get().result
        assertEquals("cerrado", doc.getString("estado"))
        // The user's reply must be the last message, after the admin's.
        val ultimo = (doc.get("mensajes") as List<*>).last() as Map<*, *>
        assertEquals("usuario", ultimo["autor"])
        assertEquals("Ya funciona, gracias", ultimo["texto"])
        assertTrue((ultimo["adjuntoUrl"] as String).startsWith("file:"))
        // The user's reply clears the flag that the admin's answer had set.
        assertEquals(false, doc.getBoolean("hayRespuestaAdmin"))
        // Exactly one notification is written for the back office, typed as a ticket reply.
        assertEquals("ticket_respuesta", docs("admin_notificaciones").single().getString("tipo"))
    }

    /**
     * Send is disabled until a problem type is chosen.
     */
    @Test fun reportarProblemaConAdjunto() {
        val uid = sesionVerificada("garante", "gus@correo.com")
        abrirEn("soporte").use { escenario ->
            listo()
            tocar("Reportar")
            compose.onNodeWithText("Enviar reporte").assertIsNotEnabled()
            tocar("Problema con un pago")
            // After a type is chosen, the description is the only editable field.
            compose.onNode(hasSetTextAction()).visible().performTextInput("El cobro de marzo salió dos veces")
            adjuntar(escenario, 0, "resumen.png")
            tocar("Enviar reporte")
            // Vuelve a la pestaña Tickets, donde el reporte aparece
            compose.onNodeWithText("Reporte · Problema con un pago").assertExists()
            // The stored state "pendiente" is shown upper-cased on the card.
            compose.onNodeWithText("PENDIENTE").assertExists()
        }
        val rep = docs("reportes").single()
        assertEquals(uid, rep.getString("uid"))
        assertEquals("Problema con un pago", rep.getString("tipo"))
        assertEquals("El cobro de marzo salió dos veces", rep.getString("descripcion"))
        assertEquals("pendiente", rep.getString("estado"))
        assertTrue(rep.getString("adjuntoUrl")!!.startsWith("file:"))
    }

    /**
     * A request in state "finalizado" does not block account deletion.
     */
    @Test fun miCuentaAbreLegalesYRegistraLaBajaUnaVez() {
        val uid = sesionVerificada("inquilino", "ana@correo.com")
        // Un contrato terminado no impide la baja
        db().collection("solicitudes").add(mapOf("inquilinoUid" to uid, "estado" to "finalizado"))
        abrirEn("soporte").use {
            listo()
            tocar("Mi cuenta")
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Clears earlier starts so nextStartedActivity returns only what the following taps
            // launch.
            shadowOf(app).clearNextStartedActivities()
            tocar("Términos y condiciones")
            // Each legal item starts an ACTION_VIEW intent whose data is the matching web page.
            assertEquals("https://terminos.example/terminos.html", shadowOf(app).nextStartedActivity.dataString)
            tocar("Política de privacidad")
            val abierta = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, abierta.action)
            assertEquals("https://terminos.example/privacidad.html", abierta.dataString)

            compose.onNodeWithText("Motivo (opcional)").visible().performTextInput("Ya no alquilo")
            tocar("Solicitar baja de cuenta")
            // Deletion needs a second confirmation tap.
            tocar("Sí, solicitar baja")
            compose.onNodeWithText("Solicitud de baja registrada").visible().assertIsDisplayed()
            // The request button disappears after registering, so the deletion can only be
            // requested once.
            compose.onNodeWithText("Solicitar baja de cuenta").assertDoesNotExist()
        }
        val baja = docs("solicitudes_baja").single()
        assertEquals(uid, baja.getString("uid"))
        assertEquals("Ya no alquilo", baja.getString("motivo"))
        assertEquals("pendiente", baja.getString("estado"))
        // Registering a deletion also creates one ticket of type "baja_cuenta".
        assertEquals("baja_cuenta", docs("tickets").single().getString("tipo"))
    }

    @Test fun bajaRechazadaConContratoActivo() {
        val uid = sesionVerificada("garante", "gus@correo.com")
        // The inquilinoUid belongs to someone else, so the block comes from the user being the
        // garante of an "activa" request.
        db().collection("solicitudes").add(mapOf("garanteUid" to uid, "inquilinoUid" to "otro", "estado" to "activa"))
        abrirEn("soporte").use {
            listo()
            tocar("Mi cuenta")
            compose.onNodeWithText("No podés solicitar la baja ahora").visible().assertIsDisplayed()
            compose.onNodeWithText("Solicitar baja de cuenta").assertDoesNotExist()
        }
        // When blocked, the request button is not shown and no deletion document is written.
        assertTrue(docs("solicitudes_baja").isEmpty())
    }

    /**
     * Two items carry an admin message with time 1000 and leidoEn 0. The open ticket has no reply
     * and no leidoEn field.
     */
    @Test fun respuestasNoLeidasQuedanLeidas() {
        val uid = sesionVerificada("inquilino", "ana@correo.com")
        val admin = listOf(mapOf("texto" to "Resuelto", "autor" to "admin", "fecha" to 1000L))
        val tRespondido = db().collection("tickets").document("t1")
        tRespondido.set(mapOf("uid" to uid, "asunto" to "Pago", "mensaje" to "m", "estado" to "respondido",
            "mensajes" to admin, "ultimaFecha" to 1000L, "leidoEn" to 0L, "hayRespuestaAdmin" to true, "creadoEn" to 1L))
        val tAbierto = db().collection("tickets").document("t2")
        tAbierto.set(mapOf("uid" to uid, "asunto" to "Otro", "mensaje" to "m", "estado" to "abierto", "creadoEn" to 2L))
        val reporte = db().collection("reportes").document("r1")
        reporte.set(mapOf("uid" to uid, "tipo" to "Otro", "descripcion" to "d", "estado" to "en_revision",
            "mensajes" to admin, "respondidoEn" to 1000L, "leidoEn" to 0L, "creadoEn" to 3L))
        abrirEn("soporte").use {
            listo()
            // Just opening the screen raises leidoEn above the time of the admin reply, without
            // tapping anything.
            assertTrue(tRespondido.get().result.getLong("leidoEn")!! > 1000L)
            assertTrue(reporte.get().result.getLong("leidoEn")!! > 1000L)
            // A ticket without an admin reply gets no read mark at all.
            assertFalse(tAbierto.get().result.contains("leidoEn"))
            // Abrir y cerrar la tarjeta respondida quita la marca de respuesta nueva
            tocar("Tickets")
            compose.onNodeWithText("Soporte respondió").assertExists()
            // The first tap opens the card and the second closes it.
            tocarTarjeta("Pago"); tocarTarjeta("Pago")
            // Viewing the conversation clears the flag, and the badge goes with it.
            assertEquals(false, tRespondido.get().result.getBoolean("hayRespuestaAdmin"))
            compose.onNodeWithText("Soporte respondió").assertDoesNotExist()
        }
    }
}
