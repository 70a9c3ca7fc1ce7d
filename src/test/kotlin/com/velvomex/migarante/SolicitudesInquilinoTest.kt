/*
 * Exercises the tenant's request screens under Robolectric. Each test stores documents in the
 * "solicitudes" collection, opens MainActivity at a route, acts through the Compose rule, and
 * checks the screen or the stored fields. The list test checks two things: requests are grouped by
 * grupoId, and a change made while the screen is open shows up on it. The detail tests check that
 * confirming an appointment writes the same fields to every accepted request of the group. They
 * also check that incomplete appointment data writes nothing. uid, set before each test, is the
 * default tenant of every stored request.
 */
package com.velvomex.migarante

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SolicitudesInquilinoTest {
    /**
     * An empty rule launches no activity itself. Each test opens one through abrirEn inside use,
     * and the rule works on whatever composition that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Only valid after limpiar has run. solicitud uses it as the default inquilinoUid, so stored
     * requests belong to the signed-in tenant unless a test passes another value.
     */
    private lateinit var uid: String

    /**
     * sesionVerificada is called after reiniciarFirebase, and its returned id is kept as uid for
     * the whole test.
     */
    @Before fun limpiar() {
        reiniciarFirebase()
        uid = sesionVerificada("inquilino", "inquilina@correo.com")
    }

    // Como la guarda el envío de solicitudes del inquilino; el estado, como lo deja el garante
    private fun solicitud(garante: String, estado: String, grupo: String, numero: Int, total: Int,
                          inquilino: String = uid, extra: Map<String, Any?> = emptyMap()): String =
        db().collection("solicitudes").add(mapOf(
            "inquilinoUid" to inquilino, "garanteUid" to "g-$garante", "garanteNombre" to garante,
            "tipoInmueble" to "casa", "direccionInmueble" to "Mitre 950", "ciudadInmueble" to "Mitre 950",
            "montoAlquiler" to "350000", "modalidadComision" to "mensual", "comisionPorcentaje" to "5",
            "estado" to estado, "fechaSolicitud" to System.currentTimeMillis(), "grupoId" to grupo,
            "totalGarantes" to total, "numeroGarante" to numero) + extra).result.id

    /**
     * Joins the route pattern with the "id" argument, for example "detalle_solicitud/{id}=" plus
     * the document id. A single string comparison then checks both the destination and which
     * document it got. It gives null with an empty back stack, and the text ends in "=null" when
     * there is no id argument.
     */
    private fun rutaConId(esc: ActivityScenario<MainActivity>): String? =
        nav(esc).currentBackStackEntry?.let { e -> e.destination.route + "=" + e.arguments?.getString("id") }

    /**
     * Reads the document straight from Task.result so the tests can assert on the fields the
     * screen wrote.
     */
    private fun leer(id: String) = db().collection("solicitudes").document(id).get().result

    /**
     * Group g1 holds Ana and Bruno with totalGarantes 2, and g2 holds only Carla. The fourth
     * request belongs to another tenant and must never be listed.
     */
    @Test fun misSolicitudesAgrupadasEnVivoYAbrenSuDetalle() {
        val ana = solicitud("Ana Pérez", "aceptada", "g1", 1, 2)
        val bruno = solicitud("Bruno Díaz", "pendiente", "g1", 2, 2)
        // With the map plus operator, values on the right win for duplicate keys. So this
        // overrides direccionInmueble and g2 gets its own address.
        solicitud("Carla Ruiz", "rechazada", "g2", 1, 1, extra = mapOf("direccionInmueble" to "Sarmiento 12"))
        solicitud("Otro Garante", "pendiente", "g3", 1, 1, inquilino = "otro-inquilino")

        abrirEn("panel_inquilino").use { esc ->
            compose.onNodeWithText("Mis solicitudes").performScrollTo().performClick()
            compose.waitForIdle()
            // Un grupo por alquiler: la dirección una vez, cada garante con su estado
            compose.onNodeWithText("Mitre 950").assertIsDisplayed()
            // "$350000" stays literal because a Kotlin template needs an identifier after the
            // dollar sign. The header joins montoAlquiler with the group's totalGarantes.
            compose.onNodeWithText("Alquiler $350000 · 2 garantes").assertIsDisplayed()
            listOf("Ana Pérez", "Aceptada", "Bruno Díaz", "Pendiente", "Sarmiento 12", "Carla Ruiz", "Rechazada")
                .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
            // The list only shows requests whose inquilinoUid matches the signed-in tenant.
            compose.onNodeWithText("Otro Garante").assertDoesNotExist()

            // Changing Bruno's state while the list is open shows whether the screen follows the
            // stored data without being reopened.
            db().collection("solicitudes").document(bruno).update("estado", "aceptada")
            esperarMain(); compose.waitForIdle()
            compose.onNodeWithText("Pendiente").assertDoesNotExist()
            // Ana and Bruno are now both accepted, so the label appears exactly twice and no
            // pending label remains.
            assertEquals(2, compose.onAllNodesWithText("Aceptada").fetchSemanticsNodes().size)

            compose.onNodeWithText("Ana Pérez").performClick()
            compose.waitForIdle()
            // Tapping a garante's row opens the detail of that garante's own request, here Ana's
            // id.
            assertEquals("detalle_solicitud/{id}=$ana", rutaConId(esc))
            compose.onNodeWithText("Estado: Aceptada").assertIsDisplayed()
        }
    }

    /**
     * g1 has three garantes: two accepted and one rejected. g2 is a separate accepted request that
     * must stay untouched. Only Ana's request carries fechaLimite.
     */
    @Test fun detalleConfirmaLaCitaParaTodoElGrupo() {
        // 48 hours in milliseconds added to now, so the deadline lies in the future when the
        // screen renders.
        val limite = System.currentTimeMillis() + 48 * 3_600_000L
        val ana = solicitud("Ana Pérez", "aceptada", "g1", 1, 3, extra = mapOf("fechaLimite" to limite))
        val bruno = solicitud("Bruno Díaz", "aceptada", "g1", 2, 3)
        val carla = solicitud("Carla Ruiz", "rechazada", "g1", 3, 3)
        val otra = solicitud("Dora Sosa", "aceptada", "g2", 1, 1)

        abrirEn("detalle_solicitud/$ana").use {
            compose.waitForIdle()
            // "1 de 3" comes from numeroGarante and totalGarantes. "casa · Mitre 950" joins
            // tipoInmueble with the address. "mensual · 5%" joins modalidadComision with
            // comisionPorcentaje.
            listOf("Ana Pérez (1 de 3)", "casa · Mitre 950", "$350000", "mensual · 5%", "Estado: Aceptada", "Sin contrato todavía")
                .forEach { compose.onNodeWithText(it).performScrollTo().assertIsDisplayed() }
            // Matched by substring because the rest of the text carries the deadline date, which
            // moves with the current time.
            compose.onNodeWithText("Confirmá la cita antes del", substring = true).performScrollTo().assertIsDisplayed()

            compose.onNodeWithText("Coordinar la cita").performScrollTo().performClick()
            compose.onNodeWithText("Datos de la cita (para todos los garantes)").assertExists()
            compose.onNodeWithText("Dirección de la escribanía").performScrollTo().performTextInput("Corrientes 1234")
            compose.onNodeWithText("Dirección de la inmobiliaria").performScrollTo().performTextInput("Santa Fe 567")
            // Two Fecha/Desde/Hasta triples exist in tree order. Index 0 ends up in
            // horarioEscribania and index 1 in horarioInmobiliaria, as the assertions below
            // confirm.
            compose.onAllNodesWithText("Fecha")[0].performScrollTo().performTextInput("Lunes 14/04")
            compose.onAllNodesWithText("Desde")[0].performScrollTo().performTextInput("10:00")
            compose.onAllNodesWithText("Hasta")[0].performScrollTo().performTextInput("12:00")
            compose.onAllNodesWithText("Fecha")[1].performScrollTo().performTextInput("Martes 15/04")
            compose.onAllNodesWithText("Desde")[1].performScrollTo().performTextInput("15:00")
            compose.onAllNodesWithText("Hasta")[1].performScrollTo().performTextInput("17:00")
            compose.onNodeWithText("Confirmar cita").performScrollTo().performClick()
            esperarMain(); compose.waitForIdle()

            // Both accepted requests of g1 must end with identical appointment fields, not just
            // the one whose detail is open.
            for (id in listOf(ana, bruno)) {
                val d = leer(id)
                // Each schedule is built as "<fecha>, de <desde> a <hasta> hs". For example,
                // "Lunes 14/04", "10:00" and "12:00" give "Lunes 14/04, de 10:00 a 12:00 hs".
                assertEquals(listOf("cita_confirmada", "Corrientes 1234", "Santa Fe 567", "Lunes 14/04, de 10:00 a 12:00 hs", "Martes 15/04, de 15:00 a 17:00 hs"),
                    listOf("estado", "direccionEscribania", "direccionInmobiliaria", "horarioEscribania", "horarioInmobiliaria").map { d.getString(it) })
            }
            // The rejected garante of the same group keeps its state. The accepted request of
            // group g2 is outside the group, so it is not changed either.
            assertEquals("rechazada", leer(carla).getString("estado"))
            assertEquals("aceptada", leer(otra).getString("estado"))
            compose.onNodeWithText("Estado: Cita confirmada").performScrollTo().assertIsDisplayed()
            // The summary pairs the notary's address with the notary's schedule.
            compose.onNodeWithText("Corrientes 1234 · Lunes 14/04, de 10:00 a 12:00 hs").performScrollTo().assertIsDisplayed()

            // El contrato, según lo deja la administración
            db().collection("solicitudes").document(ana).update(mapOf("estado" to "activa"))
            esperarMain(); compose.waitForIdle()
            // Once the stored state is "activa", the detail shows "Contrato activo" in place of
            // "Sin contrato todavía".
            compose.onNodeWithText("Contrato activo").performScrollTo().assertIsDisplayed()
        }
    }

    /**
     * Both addresses and only the first date are filled. Both time ranges and the second date stay
     * empty, which must block the write.
     */
    @Test fun laCitaExigeTodosLosCampos() {
        val ana = solicitud("Ana Pérez", "aceptada", "g1", 1, 1)
        abrirEn("detalle_solicitud/$ana").use {
            compose.waitForIdle()
            compose.onNodeWithText("Coordinar la cita").performScrollTo().performClick()
            // Exact match: with totalGarantes 1 the title has no suffix about all garantes.
            compose.onNodeWithText("Datos de la cita").assertExists()
            compose.onNodeWithText("Dirección de la escribanía").performScrollTo().performTextInput("Corrientes 1234")
            compose.onNodeWithText("Dirección de la inmobiliaria").performScrollTo().performTextInput("Santa Fe 567")
            compose.onAllNodesWithText("Fecha")[0].performScrollTo().performTextInput("Lunes 14/04")
            compose.onNodeWithText("Confirmar cita").performScrollTo().performClick()
            esperarMain(); compose.waitForIdle()
            compose.onNodeWithText("Completá todos los campos (dirección, fecha y horario)").assertExists()
            // The state stays "aceptada" and the field reads as null, so the rejected form wrote
            // nothing to the document.
            assertEquals("aceptada", leer(ana).getString("estado"))
            assertEquals(null, leer(ana).getString("direccionEscribania"))
        }
    }
}
