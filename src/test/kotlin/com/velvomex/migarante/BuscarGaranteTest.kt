/*
 * Exercises the guarantor search on the buscar_garante route and through BuscarGaranteViewModel
 * directly: filtering and ordering of garantes documents, the guarantor profile with its reviews,
 * sending the solicitudes of a group, and the cases where sending is refused. The garante helper
 * writes documents with defaults that pass every filter, and each case overrides only the fields
 * it is testing. UI tests search first, then go through solicitarYConfirmar, where Confirmar stays
 * disabled until the consent text is ticked. The resulting solicitudes documents are read back
 * afterwards and checked field by field.
 */
package com.velvomex.migarante

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.velvomex.migarante.ui.theme.BuscarGaranteViewModel
import com.velvomex.migarante.ui.theme.BusquedaState
import com.velvomex.migarante.ui.theme.ConfirmacionState
import com.velvomex.migarante.ui.theme.FiltrosBusqueda
import com.velvomex.migarante.ui.theme.GaranteResultado
import com.velvomex.migarante.ui.theme.SolicitudesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class BuscarGaranteTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun limpiar() = reiniciarFirebase()

    /**
     * Tenant search data: cantidadGarantes 2 makes a group of two solicitudes, and direccion and
     * montoEstimado are expected back on each solicitud as direccionInmueble and montoAlquiler.
     */
    private val busqueda = mapOf("tipoInmueble" to "Departamento", "zona" to "Centro", "direccion" to "Mitre 123",
        "montoEstimado" to "250000", "cantidadGarantes" to 2L, "descripcion" to "Busco dos ambientes", "completo" to true)

    /**
     * Splits the full name at the first space into nombre and apellido, so it shows back as the
     * same full name and as two-letter initials. The defaults are verified, available, Santa
     * Fe/Rosario, recibo_sueldo, mensual at 10 and score 4.0; campos is added last with +, so its
     * keys replace the defaults.
     */
    private fun garante(uid: String, nombre: String, campos: Map<String, Any?> = emptyMap()) =
        db().collection("garantes").document(uid).set(mapOf("nombre" to nombre.substringBefore(" "),
            "apellido" to nombre.substringAfter(" "), "provincia" to "Santa Fe", "ciudad" to "Rosario",
            "tipoGarantia" to "recibo_sueldo", "modalidadComision" to "mensual", "comisionPorcentaje" to "10",
            "scoreGeneral" to 4.0, "verificado" to true, "disponible" to true) + campos)

    private fun entrar(email: String) {
        // Signing out first makes the sign-in switch the current user, so the calls that follow
        // run as that account.
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secreta1").result
    }

    /**
     * Top edge in root coordinates: a smaller value means higher on screen, which is how list
     * order is asserted.
     */
    private fun top(texto: String) = compose.onNodeWithText(texto).getUnclippedBoundsInRoot().top

    private fun buscar() {
        compose.onNodeWithText("Buscar").performClick()
        compose.waitForIdle()
    }

    /**
     * indice picks which result's Solicitar button to press. Confirmar must be disabled until the
     * consent text is clicked, then enabled.
     */
    private fun solicitarYConfirmar(indice: Int = 0) {
        compose.onAllNodesWithText("Solicitar")[indice].performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Confirmar").assertIsNotEnabled()
        compose.onNodeWithText("Autorizo el uso de mis datos personales para procesar esta garantía.").performClick()
        compose.onNodeWithText("Confirmar").assertIsEnabled().performClick()
        compose.waitForIdle()
    }

    @Test fun buscaPorProvinciaYCiudadConElMejorScorePrimero() {
        sesionVerificada("inquilino", "inq@correo.com")
        garante("g1", "Ana Alvarez", mapOf("scoreGeneral" to 4.5))
        garante("g2", "Bruno Bravo", mapOf("ciudad" to "Rosario Norte", "scoreGeneral" to 4.9))
        garante("g3", "Carla Campos", mapOf("verificado" to false))
        garante("g4", "Dario Diaz", mapOf("disponible" to false))
        garante("g5", "Eva Estrada", mapOf("provincia" to "Córdoba"))
        abrirEn("buscar_garante").use {
            compose.onNodeWithContentDescription("Abrir Provincia").performClick()
            compose.onNodeWithText("Santa Fe").performClick()
            // The lowercase partial query must still match both Rosario and Rosario Norte.
            compose.onNodeWithText("Ciudad").performTextInput("rosario")
            buscar()
            compose.onNodeWithText("Bruno Bravo").assertIsDisplayed()
            compose.onNodeWithText("Ana Alvarez").assertIsDisplayed()
            // g2 scores 4.9 against 4.5 for g1, so g2 has to sit higher on screen.
            assertTrue(top("Bruno Bravo") < top("Ana Alvarez"))
            // Each of these is left out: g3 is unverified, g4 is unavailable and g5 is in another
            // province.
            listOf("Carla Campos", "Dario Diaz", "Eva Estrada").forEach { compose.onNodeWithText(it).assertDoesNotExist() }

            compose.onNodeWithText("Ciudad").performTextClearance()
            compose.onNodeWithText("Ciudad").performTextInput("Ushuaia")
            buscar()
            compose.onNodeWithText("No encontramos garantes con esos filtros.").assertIsDisplayed()
        }
    }

    @Test fun reglasDelFiltro() {
        sesionVerificada("inquilino", "inq@correo.com")
        garante("a", "Ana Alvarez", mapOf("scoreGeneral" to 4.0))
        garante("b", "Bruno Bravo", mapOf("tipoGarantia" to "ambas", "comisionPorcentaje" to "15", "ciudad" to "Gran Rosario", "scoreGeneral" to 4.9))
        garante("c", "Carla Campos", mapOf("tipoGarantia" to "escritura", "modalidadComision" to "anual", "comisionPorcentaje" to "18",
            "ciudad" to "Córdoba", "scoreGeneral" to 3.0))
        garante("d", "Dario Diaz", mapOf("verificado" to false, "scoreGeneral" to 2.0))
        garante("e", "Eva Estrada", mapOf("disponible" to false))
        val vm = BuscarGaranteViewModel()
        fun uids(f: FiltrosBusqueda): List<String> {
            vm.buscar(f); esperarMain()
            // Casting to Success fails the test if the search ended in any other state.
            return (vm.state.value as BusquedaState.Success).resultados.map { it.uid }
        }
        // With default filters only e (unavailable) drops out, and results are ordered by
        // scoreGeneral descending: b 4.9, a 4.0, c 3.0, d 2.0.
        assertEquals(listOf("b", "a", "c", "d"), uids(FiltrosBusqueda()))
        // soloVerificados drops d, the only unverified entry left.
        assertEquals(listOf("b", "a", "c"), uids(FiltrosBusqueda(soloVerificados = true)))
        // b matches escritura because its tipoGarantia is "ambas", which counts for either type.
        assertEquals(listOf("b", "c"), uids(FiltrosBusqueda(tipoGarantia = "escritura")))
        // porcentajeMax "10" keeps commissions up to 10: a and d at the default 10 stay, while b
        // at 15 and c at 18 go.
        assertEquals(listOf("a", "d"), uids(FiltrosBusqueda(porcentajeMax = "10")))
        // Ciudad is matched ignoring case and anywhere in the name: "Gran Rosario" and "Rosario"
        // match "ROSARIO", Córdoba does not.
        assertEquals(listOf("b", "a", "d"), uids(FiltrosBusqueda(ciudad = "ROSARIO")))
        assertEquals(listOf("c"), uids(FiltrosBusqueda(modalidadComision = "anual")))
    }

    @Test fun perfilConSusUltimasResenas() {
        sesionVerificada("inquilino", "inq@correo.com")
        garante("g1", "Ana Alvarez", mapOf("scoring" to mapOf("respuesta" to 5L, "calificaciones" to 4.5)))
        // Each review's fecha is parsed at noon with the device locale into epoch millis for
        // creadoEn, while fecha keeps the display text.
        val formato = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // Como las escribe la calificación al finalizar un contrato
        listOf(Triple("Lucía", 4L, "20/01/2026"), Triple("Marcos", 5L, "05/11/2026")).forEach { (autor, estrellas, fecha) ->
            db().collection("garantes").document("g1").collection("resenas").add(mapOf("estrellas" to estrellas,
                "puntaje" to estrellas, "comentario" to "Reseña de $autor", "autorUid" to "u$autor", "autorNombre" to autor,
                "solicitudId" to "s$autor", "creadoEn" to formato.parse("$fecha 12:00")!!.time, "fecha" to fecha))
        }
        abrirEn("buscar_garante").use {
            buscar()
            compose.onNodeWithText("Ver perfil").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Perfil del garante").assertIsDisplayed()
            compose.onNodeWithText("Calificaciones").assertIsDisplayed()
            // Stars are drawn as one ★ per estrella, so the 5-star and 4-star reviews give these
            // two strings.
            compose.onNodeWithText("★★★★★").assertIsDisplayed()
            compose.onNodeWithText("★★★★").assertIsDisplayed()
            compose.onNodeWithText("05/11/2026").assertIsDisplayed()
            // Reviews are expected newest first: the later review sits above the earlier one.
            assertTrue(top("Reseña de Marcos") < top("Reseña de Lucía"))
            // Going back must return to the results list, where Ver perfil is shown again.
            compose.onNodeWithText("Volver a los resultados").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Ver perfil").assertIsDisplayed()
        }
    }

    @Test fun enviaLasSolicitudesDelGrupo() {
        val inq = sesionVerificada("inquilino", "inq@correo.com", mapOf("dni" to "30111222", "busqueda" to busqueda))
        garante("g1", "Ana Alvarez", mapOf("scoreGeneral" to 4.9))
        garante("g2", "Bruno Bravo", mapOf("scoreGeneral" to 4.5))
        abrirEn("buscar_garante").use {
            buscar()
            compose.onAllNodesWithText("Solicitar")[0].performClick()
            compose.waitForIdle()
            // The dialog numbers this garante within the group of cantidadGarantes 2 and shows the
            // tenant's name, DNI and search description.
            compose.onNodeWithText("Garante 1 de 2").assertIsDisplayed()
            // With the dialog open, the first garante's initials are expected on two nodes.
            compose.onAllNodesWithText("AA").assertCountEquals(2)
            compose.onNodeWithText("Prueba Inquilino").assertIsDisplayed()
            compose.onNodeWithText("30111222").assertIsDisplayed()
            compose.onNodeWithText("Busco dos ambientes").assertIsDisplayed()
            // Cancelling sends nothing; the following solicitarYConfirmar(0) is what sends the
            // first solicitud.
            compose.onNodeWithText("Cancelar").performClick()
            compose.waitForIdle()
            solicitarYConfirmar(0)
            compose.onNodeWithText("¡Solicitud enviada!").assertIsDisplayed()
            // After 1 of 2 is sent, the message states how many garantes are still needed.
            compose.onNodeWithText("Garante 1 de 2 enviado. Buscá 1 garante más.").assertIsDisplayed()
            compose.onNodeWithText("Listo").performClick()
            compose.waitForIdle()
            // Index 1 is g2 (4.5), the second result after g1 (4.9); sending it completes the
            // group.
            solicitarYConfirmar(1)
            compose.onNodeWithText("¡Grupo completo! Todos los garantes fueron notificados.").assertIsDisplayed()
        }
        val docs = db().collection("solicitudes").whereEqualTo("inquilinoUid", inq).get().result.documents
            .sortedBy { it.getLong("numeroGarante") }
        assertEquals(listOf("g1", "g2"), docs.map { it.getString("garanteUid") })
        assertEquals(listOf(1L, 2L), docs.map { it.getLong("numeroGarante") })
        // Both solicitudes must share one non-blank grupoId: toSet().single() fails if they
        // differ.
        assertTrue(docs.map { it.getString("grupoId") }.toSet().single()!!.isNotBlank())
        docs.forEach { d ->
            assertEquals("pendiente", d.getString("estado"))
            assertEquals("Mitre 123", d.getString("direccionInmueble"))
            assertEquals("250000", d.getString("montoAlquiler"))
            assertEquals("Prueba Inquilino", d.getString("inquilinoNombre"))
            assertEquals(true, d.getBoolean("consentimientoDatosGarante"))
            assertTrue(d.getLong("fechaSolicitud")!! > 0)
        }
    }

    @Test fun conLasSolicitudesPausadasElEnvioSeNiegaHastaQueSeReactivan() {
        sesionVerificada("inquilino", "inq@correo.com", mapOf("busqueda" to busqueda))
        garante("g1", "Ana Alvarez")
        val config = db().collection("remote_config").document("app")
        // solicitudes_activo false pauses sending, while searching still works.
        config.set(mapOf("solicitudes_activo" to false))
        abrirEn("buscar_garante").use {
            buscar()
            compose.onNodeWithText("Ana Alvarez").assertIsDisplayed()
            solicitarYConfirmar()
            compose.onNodeWithText("Error al enviar").assertIsDisplayed()
            compose.onNodeWithText("El envío de solicitudes está pausado por el momento. Probá más tarde.").assertIsDisplayed()
            // A refused send must write no solicitud at all.
            assertTrue(db().collection("solicitudes").get().result.isEmpty)
            compose.onNodeWithText("Entendido").performClick()
            // update keeps the other fields of the config document; the open screen must pick up
            // the change without a relaunch.
            config.update("solicitudes_activo", true)
            esperarMain()
            solicitarYConfirmar()
            compose.onNodeWithText("¡Solicitud enviada!").assertIsDisplayed()
        }
        // single() shows that only the second send was stored and the refused one left nothing
        // behind.
        assertEquals("g1", db().collection("solicitudes").get().result.documents.single().getString("garanteUid"))
    }

    @Test fun lasNegativasLleganAlInquilino() {
        // The guarantor is a signed-up user, so the same account can later sign in and reject the
        // solicitud.
        sesionVerificada("garante", "gar@correo.com", mapOf("verificado" to true, "provincia" to "Santa Fe", "ciudad" to "Rosario"))
        val gar = FirebaseAuth.getInstance().currentUser!!.uid
        // Signing up the tenant leaves the tenant session current for the search screen.
        val inq = sesionVerificada("inquilino", "inq@correo.com")
        abrirEn("buscar_garante").use {
            buscar()
            solicitarYConfirmar()
            compose.onNodeWithText("Error al enviar").assertIsDisplayed()
            // The tenant has no busqueda yet, so sending fails with this message.
            compose.onNodeWithText("Sin datos de busqueda").assertIsDisplayed()
        }

        // With busqueda added, the ViewModel is driven directly: the first call must be accepted
        // and a second call to the same garante refused while the first is pending.
        db().collection("inquilinos").document(inq).update(mapOf("busqueda" to busqueda))
        val vm = BuscarGaranteViewModel()
        vm.enviarSolicitud(GaranteResultado(uid = gar), true); esperarMain()
        assertEquals(ConfirmacionState.Enviado, vm.confirmacion.value)
        vm.enviarSolicitud(GaranteResultado(uid = gar), true); esperarMain()
        assertEquals(ConfirmacionState.Error("Ya le enviaste una solicitud a este garante. Esperá a que responda antes de volver a contactarlo."),
            vm.confirmacion.value)

        entrar("gar@correo.com")
        val id = db().collection("solicitudes").get().result.documents.single().id
        // The guarantor rejects with an empty motive; inq names the tenant who is told about it.
        SolicitudesViewModel().rechazarSolicitud(id, "", inq); esperarMain()
        entrar("inq@correo.com")
        abrirEn("buscar_garante").use {
            buscar()
            solicitarYConfirmar()
            compose.onNodeWithText("Solicitud bloqueada").assertIsDisplayed()
            // After a rejection, a new request to that garante is blocked for 30 more days.
            compose.onNodeWithText("No podés volver a solicitar a este garante por 30 días más.").assertIsDisplayed()
        }
        // Only the first solicitud exists: neither the duplicate nor the blocked attempt was
        // written.
        assertEquals(1, db().collection("solicitudes").get().result.size())
    }
}
