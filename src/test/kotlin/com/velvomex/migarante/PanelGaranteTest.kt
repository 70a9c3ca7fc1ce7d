/*
 * Tests the garante dashboard. Profile, contract, notification, ticket and config documents seeded
 * in Firestore must show on the panel_garante route, and actions taken there must write back. Some
 * tests use the screen; others call PanelGaranteViewModel directly and wait with esperarMain for
 * writes and listeners. Several tests check that a later write reaches an open panel without
 * reopening it.
 */
package com.velvomex.migarante

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.velvomex.migarante.ui.theme.PanelGaranteViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanelGaranteTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun limpiar() = reiniciarFirebase()

    @Test fun elPanelMuestraElTablero() {
        // Of the four contracts, only the active one counts toward the 1-of-3 capacity line. The
        // two pending ones make the pending badge, and the rejected one counts in neither.
        val uid = sesionVerificada("garante", "gabi@correo.com", mapOf(
            "nivelCapacidad" to "plata", "scoreGeneral" to 4.6, "cantidadResenas" to 5,
            "capacidadMaxima" to 3, "disponible" to true, "verificado" to true, "ciudad" to "Rosario", "provincia" to "Santa Fe"
        ))
        listOf("activa", "pendiente", "pendiente", "rechazada").forEach {
            db().collection("solicitudes").add(mapOf("garanteUid" to uid, "estado" to it))
        }
        abrirEn("panel_garante").use {
            compose.onNodeWithText("Prueba Garante").assertExists()
            compose.onNodeWithText("Rosario, Santa Fe").assertExists()
            compose.onNodeWithText("Nivel Plata").assertExists()
            compose.onNodeWithText("⭐ 4.6").assertExists()
            compose.onNodeWithText("Inquilinos activos: 1 de 3").assertExists()
            // Badge texts sit inside merged nodes, so they are searched in the unmerged tree.
            compose.onNodeWithText("2 pendientes", useUnmergedTree = true).assertExists()
            compose.onNodeWithText("Verificada", useUnmergedTree = true).assertExists()
            compose.onNodeWithText("Recibir nuevas solicitudes").assertIsOn()
        }
    }

    /**
     * Each shortcut must open its route.
     */
    @Test fun cadaAccesoAbreSuRuta() {
        sesionVerificada("garante", "gabi@correo.com")
        abrirEn("panel_garante").use { escenario ->
            listOf(
                "Mi score" to "score_garante", "Solicitudes" to "solicitudes_garante",
                "Editar perfil" to "editar_perfil_garante", "Documentación" to "documentacion",
                "Ganancias" to "ganancias_garante", "Soporte" to "soporte", "Calificaciones" to "calificaciones"
            ).forEach { (boton, destino) ->
                compose.onNodeWithText(boton).performScrollTo().performClick()
                compose.waitForIdle()
                // The button text is the failure message.
                assertEquals(boton, destino, ruta(escenario))
                // Popping back returns to the panel before the next shortcut.
                nav(escenario).popBackStack()
                compose.waitForIdle()
            }
        }
    }

    /**
     * With capacity 1 and no active tenant, the switch toggles and each click is stored. Once one
     * contract is active, the panel turns the switch off and keeps it off.
     */
    @Test fun laDisponibilidadSeCambiaSalvoALaCapacidadMaxima() {
        val uid = sesionVerificada("garante", "gabi@correo.com", mapOf("capacidadMaxima" to 1, "disponible" to true))
        val garante = db().collection("garantes").document(uid)
        abrirEn("panel_garante").use {
            val interruptor = compose.onNodeWithText("Recibir nuevas solicitudes")
            interruptor.performClick()
            compose.waitForIdle()
            interruptor.assertIsOff()
            assertEquals(false, garante.get().result.getBoolean("disponible"))
            interruptor.performClick()
            compose.waitForIdle()
            interruptor.assertIsOn()
            assertEquals(true, garante.get().result.getBoolean("disponible"))
        }
        // Con un inquilino activo llega al tope: el panel la apaga y no deja volver a encenderla
        db().collection("solicitudes").add(mapOf("garanteUid" to uid, "estado" to "activa"))
        // A new screen is opened so the panel loads with the active contract counted.
        abrirEn("panel_garante").use {
            compose.onNodeWithText("Alcanzaste tu capacidad máxima.").assertExists()
            compose.onNodeWithText("Recibir nuevas solicitudes").assertIsOff().performClick()
            compose.waitForIdle()
            // A click while full changes nothing, on screen or in storage.
            compose.onNodeWithText("Recibir nuevas solicitudes").assertIsOff()
            assertEquals(false, garante.get().result.getBoolean("disponible"))
        }
    }

    /**
     * A basico garante with score 4.2 is offered Plata. The request becomes a tareas_resumen task
     * pending approval, and the panel shows it as under review.
     */
    @Test fun laSubidaDeNivelSeSolicitaDesdeElPanel() {
        val uid = sesionVerificada("garante", "gabi@correo.com", mapOf("nivelCapacidad" to "basico", "scoreGeneral" to 4.2))
        abrirEn("panel_garante").use {
            compose.onNodeWithText("Solicitar ascenso a Plata").performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Solicitud enviada", substring = true).assertExists()
            compose.onNodeWithText("⏳ Tu solicitud de ascenso está en revisión.").assertExists()
        }
        val tarea = db().collection("tareas_resumen").whereEqualTo("garanteUid", uid).get().result.documents.single()
        assertEquals("plata", tarea.getString("nivelSolicitado"))
        assertEquals("pendiente_aprobacion", tarea.getString("estado"))
    }

    /**
     * Calls the view model directly.
     */
    @Test fun elModeloNiegaSuspendidoOLlenoYRespondeCadaPedidoDeAscenso() {
        val uid = sesionVerificada("garante", "gabi@correo.com", mapOf("disponible" to false, "capacidadMaxima" to 2))
        val garante = db().collection("garantes").document(uid)
        val vm = PanelGaranteViewModel()
        esperarMain()
        // toggleDisponible refuses to switch on when active tenants reach capacity (2 of 2) or the
        // level is suspendido.
        vm.toggleDisponible(actual = false, inquilinosActivos = 2, capacidadMaxima = 2, nivelCapacidad = "plata")
        vm.toggleDisponible(actual = false, inquilinosActivos = 0, capacidadMaxima = 2, nivelCapacidad = "suspendido")
        esperarMain()
        assertEquals(false, garante.get().result.getBoolean("disponible"))
        // It does switch on at 1 of 2 on plata.
        vm.toggleDisponible(actual = false, inquilinosActivos = 1, capacidadMaxima = 2, nivelCapacidad = "plata")
        esperarMain()
        assertEquals(true, garante.get().result.getBoolean("disponible"))

        val respuestas = mutableListOf<String>()
        // Sets level and score, then asks for a level-up, collecting the message each call passes
        // back.
        fun pedir(nivel: String, score: Double) {
            garante.update(mapOf("nivelCapacidad" to nivel, "scoreGeneral" to score))
            vm.solicitarSubidaNivel { respuestas += it }
            esperarMain()
        }
        // basico at 3.9 falls short and 4.0 is sent, which places that bar between the two. A
        // second request while the first is pending is refused.
        pedir("basico", 3.9)
        pedir("basico", 4.0)
        pedir("basico", 4.0)
        // Marks every task approved, so no request is pending for the plata checks.
        db().collection("tareas_resumen").get().result.documents.forEach { it.reference.update("estado", "aprobada") }
        // plata at 4.4 falls short and 4.5 is sent. oro is the top level.
        pedir("plata", 4.4)
        pedir("plata", 4.5)
        pedir("oro", 5.0)
        val esperadas = listOf("no alcanza", "Solicitud enviada", "Ya tenés una solicitud pendiente", "no alcanza", "Solicitud enviada", "nivel máximo")
        // Equal sizes mean each call answered exactly once; each answer is then matched by
        // substring.
        assertEquals(esperadas.size, respuestas.size)
        esperadas.zip(respuestas).forEach { (parte, mensaje) -> assert(parte in mensaje) { mensaje } }
        // Only two tasks exist, one per accepted request.
        assertEquals(setOf("plata", "oro"), db().collection("tareas_resumen").get().result.documents.map { it.getString("nivelSolicitado") }.toSet())
    }

    /**
     * Only the subida_nivel notice pops up. Confirming it marks it read, the other notice stays
     * unread, and reopening the panel does not show it again.
     */
    @Test fun unAvisoDeNivelApareceUnaVezYQuedaLeido() {
        val uid = sesionVerificada("garante", "gabi@correo.com")
        val items = db().collection("notificaciones").document(uid).collection("items")
        items.document("n1").set(mapOf("tipo" to "subida_nivel", "cuerpo" to "¡Subiste a nivel Plata!", "leida" to false))
        items.document("n2").set(mapOf("tipo" to "pago_recibido", "cuerpo" to "Recibiste un pago", "leida" to false))
        abrirEn("panel_garante").use {
            compose.onNodeWithText("¡Subiste a nivel Plata!").assertExists()
            compose.onNodeWithText("Recibiste un pago").assertDoesNotExist()
            compose.onNodeWithText("Entendido").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("¡Subiste a nivel Plata!").assertDoesNotExist()
        }
        assertEquals(true, items.document("n1").get().result.getBoolean("leida"))
        assertEquals(false, items.document("n2").get().result.getBoolean("leida"))
        abrirEn("panel_garante").use {
            compose.onNodeWithText("Prueba Garante").assertExists()
            compose.onNodeWithText("¡Subiste a nivel Plata!").assertDoesNotExist()
        }
    }

    /**
     * The view model is taken from the panel's back stack entry before logging out. A notice
     * written afterwards must not reach it, so its listener ends with the panel.
     */
    @Test fun alSalirDelPanelSuModeloDejaDeEscucharAvisos() {
        val uid = sesionVerificada("garante", "gabi@correo.com")
        abrirEn("panel_garante").use { escenario ->
            compose.onNodeWithText("Prueba Garante").assertExists()
            val vm = ViewModelProvider(nav(escenario).getBackStackEntry("panel_garante"))[PanelGaranteViewModel::class.java]
            compose.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
            compose.waitForIdle()
            db().collection("notificaciones").document(uid).collection("items").document("n1")
                .set(mapOf("tipo" to "subida_nivel", "cuerpo" to "¡Subiste a nivel Plata!", "leida" to false))
            esperarMain()
            assertEquals(null, vm.notificacionPendiente.value)
        }
    }

    /**
     * The badge shows when a responded ticket's ultimaFecha is after its leidoEn: 2000 > 1000.
     */
    @Test fun laInsigniaDeSoporteMarcaRespuestasSinLeer() {
        val uid = sesionVerificada("garante", "gabi@correo.com")
        val ticket = db().collection("tickets").document("t1")
        ticket.set(mapOf("uid" to uid, "estado" to "respondido", "ultimaFecha" to 2000L, "leidoEn" to 1000L))
        abrirEn("panel_garante").use {
            compose.onNodeWithText("Nuevo", useUnmergedTree = true).assertExists()
            // Leído el ticket, la insignia se va; una respuesta sin leer en un reporte la trae de vuelta
            ticket.update("leidoEn", 3000L)
            // leidoEn 3000 is past 2000, so the ticket counts as read.
            esperarMain()
            compose.onNodeWithText("Nuevo", useUnmergedTree = true).assertDoesNotExist()
            db().collection("reportes").document("r1").set(mapOf(
                "uid" to uid, "leidoEn" to 0L, "respondidoEn" to 4000L,
                "mensajes" to listOf(mapOf("autor" to "admin", "texto" to "Ya lo revisamos"))
            ))
            // The ticket stays read (3000 is not after 3000). The badge that returns therefore
            // comes from the report, whose respondidoEn 4000 is after its leidoEn 0.
            ticket.update("ultimaFecha", 3000L)
            esperarMain()
            compose.onNodeWithText("Nuevo", useUnmergedTree = true).assertExists()
        }
    }

    /**
     * Each role sees only its own notice from remote_config, and a blank text hides it on the open
     * panel.
     */
    @Test fun cadaRolVeSuAvisoEnSuPanelHastaQueSeBorra() {
        val config = db().collection("remote_config").document("app")
        config.set(mapOf("aviso_garantes_texto" to "Cambian las comisiones en marzo", "aviso_inquilinos_texto" to "Nuevos medios de pago"))
        listOf(
            Triple("garante", "Cambian las comisiones en marzo", "Nuevos medios de pago"),
            Triple("inquilino", "Nuevos medios de pago", "Cambian las comisiones en marzo")
        ).forEach { (rol, suyo, ajeno) ->
            FirebaseAuth.getInstance().signOut()
            sesionVerificada(rol, "$rol@correo.com")
            abrirEn("panel_$rol").use {
                compose.onNodeWithText(suyo).assertExists()
                compose.onNodeWithText(ajeno).assertDoesNotExist()
                // A single space counts as no notice.
                config.update("aviso_${rol}s_texto", " ")
                esperarMain()
                compose.onNodeWithText(suyo).assertDoesNotExist()
            }
        }
    }

    /**
     * The photo uploaded from the edit screen must appear in the panel header after going back.
     */
    @Test fun laFotoSubidaDesdeEditarPerfilSeVeEnElEncabezado() {
        sesionVerificada("garante", "gabi@correo.com")
        abrirEn("panel_garante").use { escenario ->
            compose.onNodeWithText("Prueba Garante").assertExists()
            compose.onNodeWithContentDescription("Foto de perfil").assertDoesNotExist()
            compose.onNodeWithText("Editar perfil").performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Sin foto").performClick()
            elegirFoto(escenario)
            compose.onNodeWithContentDescription("Volver").performClick()
            compose.waitForIdle()
            assertEquals("panel_garante", ruta(escenario))
            compose.onNodeWithContentDescription("Foto de perfil").assertExists()
        }
    }

    /**
     * Logging out clears the Firebase user and returns to the start screen.
     */
    @Test fun cerrarSesionVuelveAlInicio() {
        sesionVerificada("garante", "gabi@correo.com")
        abrirEn("panel_garante").use {
            compose.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Quiero ser garante").assertExists()
            assertEquals(null, FirebaseAuth.getInstance().currentUser)
        }
    }
}
