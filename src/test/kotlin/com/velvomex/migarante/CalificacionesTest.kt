/*
 * Covers rating the other party from the calificaciones route once a contract in solicitudes is
 * finalizado. One helper seeds finalized contracts and another drives the rating form: stars must
 * be picked before Enviar calificación enables, then a comment is typed and the thank-you text
 * must appear. Each test then reads back the resenas subcollection, the rated party's aggregate
 * score fields and the calificacionPor marker on the contract. Contracts that are not finalized,
 * or that already carry the rater's marker, must not be offered, and a missing target profile must
 * show an error instead of the thank-you.
 */
package com.velvomex.migarante

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Issue #12: calificar a la otra parte cuando termina el contrato
@RunWith(RobolectricTestRunner::class)
class CalificacionesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun limpiar() = reiniciarFirebase()

    // El back office marca el contrato como finalizado
    private fun contratoFinalizado(id: String, garanteUid: String, inquilinoUid: String, extra: Map<String, Any> = emptyMap()) =
        db().collection("solicitudes").document(id).set(
            mapOf("estado" to "finalizado", "garanteUid" to garanteUid, "inquilinoUid" to inquilinoUid, "direccionAlquiler" to "Belgrano 55") + extra
        )

    private fun calificar(nombre: String, estrellas: Int, comentario: String) {
        compose.onNodeWithText(nombre).assertExists()
        compose.onNodeWithText("Calificar").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Enviar calificación").performScrollTo().assertIsNotEnabled() // sin estrellas no se envía
        // Stars are chosen by their content description, such as "4 estrellas".
        compose.onNodeWithContentDescription("$estrellas estrellas").performScrollTo().performClick()
        // onNode requires exactly one match, so the comment box must be the only node that accepts
        // text input.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput(comentario)
        compose.onNodeWithText("Enviar calificación").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("¡Gracias por tu calificación!").assertExists()
    }

    private fun resenas(coleccion: String, uid: String) =
        db().collection(coleccion).document(uid).collection("resenas").get().result.documents

    @Test fun garanteCalificaAlInquilino() {
        val garante = sesionVerificada("garante", "gabi@correo.com")
        db().collection("inquilinos").document("inq1").set(mapOf("nombre" to "Iván", "apellido" to "Ruiz"))
        contratoFinalizado("s1", garante, "inq1")

        abrirEn("calificaciones").use {
            calificar("Iván Ruiz", 4, "Cuidó el departamento")
            // With no other pending contract, the option to rate another one does not appear.
            compose.onNodeWithText("Calificar otro contrato").assertDoesNotExist()
        }
        val resena = resenas("inquilinos", "inq1").single()
        // estrellas and puntaje both hold the star count, autorNombre comes from the signed-in
        // guarantor's profile, and solicitudId links back to the contract.
        assertEquals(listOf(4L, 4L, "Cuidó el departamento", "Prueba Garante", "s1"),
            listOf(resena.getLong("estrellas"), resena.getLong("puntaje"), resena.getString("comentario"), resena.getString("autorNombre"), resena.getString("solicitudId")))
        // fecha is stored as dd/MM/yyyy text next to creadoEn, which must be a positive number.
        assertTrue(resena.getString("fecha")!!.matches(Regex("\\d{2}/\\d{2}/\\d{4}")))
        assertTrue(resena.getLong("creadoEn")!! > 0)
        val inquilino = db().collection("inquilinos").document("inq1").get().result
        // With no earlier reviews the average is the single rating: 4.0 from 1 review, plus
        // scoreGeneral and scoreDetalle being written.
        assertEquals(4.0, inquilino.getDouble("scoreCalificaciones")!!, 0.0)
        assertEquals(1L, inquilino.getLong("cantidadResenas"))
        assertTrue(inquilino.contains("scoreGeneral") && inquilino.contains("scoreDetalle"))
        // The contract records the guarantor's rating under calificacionPorGarante, read here
        // through a dotted field path.
        assertEquals(4L, db().collection("solicitudes").document("s1").get().result.get("calificacionPorGarante.estrellas"))
    }

    @Test fun siLaCalificacionNoSeGuardaSeAvisa() {
        val inquilino = sesionVerificada("inquilino", "ivan@correo.com")
        contratoFinalizado("s1", "gar9", inquilino) // el perfil del garante ya no existe

        abrirEn("calificaciones").use {
            compose.onNodeWithText("Calificar").performClick()
            compose.waitForIdle()
            compose.onNodeWithContentDescription("3 estrellas").performScrollTo().performClick()
            compose.onNodeWithText("Enviar calificación").performScrollTo().performClick()
            compose.waitForIdle()
            // Saving must fail with this message when the guarantor document gar9 is absent, and
            // the thank-you must not appear.
            compose.onNodeWithText("No se pudo guardar la calificación. Intentá de nuevo.").assertExists()
            compose.onNodeWithText("¡Gracias por tu calificación!").assertDoesNotExist()
        }
    }

    @Test fun inquilinoCalificaAlGaranteYSoloVeLoPendiente() {
        val inquilino = sesionVerificada("inquilino", "ivan@correo.com")
        db().collection("garantes").document("gar1").set(mapOf("nombre" to "Gina", "apellido" to "Sosa", "nivelCapacidad" to "basico"))
        db().collection("garantes").document("gar1").collection("resenas").add(mapOf("estrellas" to 2, "puntaje" to 2))
        db().collection("garantes").document("gar2").set(mapOf("nombre" to "Gael", "apellido" to "Ya"))
        contratoFinalizado("s1", "gar1", inquilino)
        contratoFinalizado("s2", "gar2", inquilino, mapOf("calificacionPorInquilino" to mapOf("estrellas" to 5)))
        db().collection("solicitudes").document("s3").set(mapOf("estado" to "activa", "garanteUid" to "gar2", "inquilinoUid" to inquilino))

        // s2 is finalized but already rated by the tenant, and s3 is still activa, so gar2 must
        // not be listed.
        abrirEn("calificaciones").use { app ->
            compose.onNodeWithText("Gael Ya").assertDoesNotExist()
            calificar("Gina Sosa", 5, "Muy atenta")
            compose.onNodeWithText("Volver al panel").performClick()
            compose.waitForIdle()
            // Volver al panel navigates to the tenant's panel route.
            assertEquals("panel_inquilino", ruta(app))
        }
        val garante = db().collection("garantes").document("gar1").get().result
        // The earlier 2-star review and the new 5-star one average (2 + 5) / 2 = 3.5 over 2
        // reviews, and the same value goes to scoring.calificaciones.
        assertEquals(3.5, garante.getDouble("scoreCalificaciones")!!, 0.0)
        assertEquals(2L, garante.getLong("cantidadResenas"))
        assertEquals(3.5, garante.get("scoring.calificaciones") as Double, 0.0)
        assertEquals("Prueba Inquilino", resenas("garantes", "gar1").single { it.getLong("estrellas") == 5L }.getString("autorNombre"))

        // Ya calificado, el contrato no vuelve a aparecer
        abrirEn("calificaciones").use {
            compose.onNodeWithText("No tenés contratos finalizados para calificar").assertExists()
        }
    }
}
