/*
 * Tests the document upload screens for guarantors (documentacion) and tenants
 * (documentacion_inquilino) against their Firestore profile documents. Statuses, rejection motives
 * and the list of required documents follow changes to the profile while the screen is open, so
 * tests update fields mid-test and then assert the new text. Uploads go through subir, after which
 * the profile's documentos, documentosEstado, documentosMotivo and score fields are read back.
 * Tenant multi-photo documents hold at most 10 photos per key and recompute scoreGeneral from
 * scoreBase and the per-document statuses.
 */
package com.velvomex.migarante

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentacionTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun limpiar() = reiniciarFirebase()

    private fun texto(t: String) = compose.onNodeWithText(t)

    /**
     * Scrolls first so entries lower in the list are brought on screen before the assertion.
     */
    private fun existe(t: String) = texto(t).performScrollTo().assertExists()

    // Pulsa el botón n-ésimo con ese texto y entrega al selector de fotos un archivo de la caché
    private fun subir(escenario: ActivityScenario<MainActivity>, boton: String, n: Int = 0) {
        // n picks among buttons that share the same label, one per document row.
        compose.onAllNodesWithText(boton)[n].performScrollTo().performClick()
        compose.waitForIdle()
        elegirFoto(escenario)
        compose.waitForIdle()
    }

    private fun doc(coleccion: String, uid: String) = db().collection(coleccion).document(uid).get().result

    @Test fun garanteVeElEstadoDeCadaDocumentoEnVivo() {
        // One of the five documents is preset as approved, so the other four must show Falta
        // subir.
        val uid = sesionVerificada("garante", "gabi@correo.com", mapOf(
            "tipoGarantia" to "recibo_sueldo",
            "documentos" to mapOf("dniFrente" to "file:///dni.jpg"),
            "documentosEstado" to mapOf("dniFrente" to "aprobado")
        ))
        abrirEn("documentacion").use {
            compose.waitForIdle()
            existe("✅ Aprobado")
            existe("Documentos cargados: 1 de 5")
            assertEquals(4, compose.onAllNodesWithText("Falta subir").fetchSemanticsNodes().size)

            // El back office rechaza el dorso con un motivo: la pantalla lo muestra sin recargar
            db().collection("garantes").document(uid).update(mapOf(
                "documentos.dniDorso" to "file:///dorso.jpg",
                "documentosEstado.dniDorso" to "rechazado",
                "documentosMotivo.dniDorso" to "La foto está borrosa"
            ))
            // Both waits run before asserting, so the update has to reach the screen and be
            // recomposed.
            esperarMain(); compose.waitForIdle()
            existe("❌ Rechazado")
            existe("La foto está borrosa")
            // A rejected document offers Volver a subir together with its motive.
            existe("Volver a subir")
        }
    }

    @Test fun cadaTipoDeGarantiaPideSusDocumentos() {
        // The required list depends on tipoGarantia: escritura shows Escritura without Recibo de
        // sueldo, ambas shows both, and recibo_sueldo shows Recibo de sueldo plus antecedentes and
        // Veraz.
        val uid = sesionVerificada("garante", "gabi@correo.com", mapOf("tipoGarantia" to "escritura"))
        abrirEn("documentacion").use {
            compose.waitForIdle()
            existe("Escritura")
            texto("Recibo de sueldo").assertDoesNotExist()

            db().collection("garantes").document(uid).update("tipoGarantia", "ambas")
            esperarMain(); compose.waitForIdle()
            existe("Escritura"); existe("Recibo de sueldo")

            db().collection("garantes").document(uid).update("tipoGarantia", "recibo_sueldo")
            esperarMain(); compose.waitForIdle()
            existe("Recibo de sueldo")
            texto("Escritura").assertDoesNotExist()
            existe("Certificado de antecedentes"); existe("Informe Veraz")
        }
    }

    @Test fun garanteSubeUnDocumentoYSeRecalculaSuScore() {
        val uid = sesionVerificada("garante", "gabi@correo.com", mapOf("tipoGarantia" to "recibo_sueldo"))
        abrirEn("documentacion").use { escenario ->
            compose.waitForIdle()
            subir(escenario, "Subir documento")   // DNI (frente)
            existe("⏳ Subido, en revisión")
            existe("Documentos cargados: 1 de 5")
        }
        val g = doc("garantes", uid)
        // An upload sets the status to subido and clears the motive to an empty string.
        assertEquals("subido", (g.get("documentosEstado") as Map<*, *>)["dniFrente"])
        assertEquals("", (g.get("documentosMotivo") as Map<*, *>)["dniFrente"])
        // The stored location must end with documentos_garantes/<uid>/<key>.jpg.
        assertTrue((g.get("documentos") as Map<*, *>)["dniFrente"].toString().endsWith("documentos_garantes/$uid/dniFrente.jpg"))
        // A guarantor upload also writes scoring.documentacion and scoreGeneral.
        assertTrue((g.get("scoring") as Map<*, *>).containsKey("documentacion"))
        assertTrue(g.contains("scoreGeneral"))
    }

    @Test fun inquilinoSubeSuComprobanteSinScoreDeGarante() {
        val uid = sesionVerificada("inquilino", "ines@correo.com")
        abrirEn("documentacion_inquilino").use { escenario ->
            compose.waitForIdle()
            // Tenants get no Recibo de sueldo row.
            texto("Recibo de sueldo").assertDoesNotExist()
            subir(escenario, "Subir documento", 2)   // Comprobante de ingresos
            existe("Documentos cargados: 1 de 5")
        }
        val i = doc("inquilinos", uid)
        assertTrue((i.get("documentos") as Map<*, *>)["comprobanteIngresos"].toString().endsWith("documentos_inquilinos/$uid/comprobanteIngresos.jpg"))
        assertEquals("subido", (i.get("documentosEstado") as Map<*, *>)["comprobanteIngresos"])
        // Tenant uploads must not write a scoring map.
        assertNull(i.get("scoring"))
    }

    @Test fun inquilinoSubeVariasFotosYSuScoreSigueLasReglas() {
        // scoreBase 3.0 with veraz already approved is the starting point for the score checks
        // below.
        val uid = sesionVerificada("inquilino", "ines@correo.com", mapOf(
            "scoreBase" to 3.0, "documentosMultiEstado" to mapOf("veraz" to "aprobado")
        ))
        abrirEn("documentacion_inquilino").use { escenario ->
            compose.waitForIdle()
            subir(escenario, "Agregar foto")   // Antecedentes
            existe("1 de 10 fotos")
            assertEquals(3.5, doc("inquilinos", uid).getDouble("scoreGeneral")!!, 0.001)  // veraz aprobado +0.5

            // Changing veraz while the screen is open makes the next upload recompute the score
            // from the new status.
            db().collection("inquilinos").document(uid).update("documentosMultiEstado.veraz", "rechazado")
            esperarMain(); compose.waitForIdle()
            // The button text counts the remaining slots: 10 minus 1 photo leaves 9.
            subir(escenario, "Agregar otra foto (9 restantes)")
            existe("2 de 10 fotos")
            assertEquals(2.2, doc("inquilinos", uid).getDouble("scoreGeneral")!!, 0.001)  // veraz rechazado −0.8

            db().collection("inquilinos").document(uid).update("documentosMultiEstado.antecedentes", "aprobado")
            db().collection("inquilinos").document(uid).update("scoreBase", 5.0)
            db().collection("inquilinos").document(uid).update("documentosMultiEstado.veraz", "pendiente")
            esperarMain(); compose.waitForIdle()
            subir(escenario, "Agregar foto")   // Veraz (antecedentes aprobado ya no tiene botón)
        }
        val i = doc("inquilinos", uid)
        assertEquals(5.0, i.getDouble("scoreGeneral")!!, 0.001)  // 5.0 + 0.5 (antecedentes) + 0 (veraz subido), tope 5
        val fotos = i.get("documentosMultiFotos") as Map<*, *>
        assertEquals(2, (fotos["antecedentes"] as List<*>).size)
        assertEquals(1, (fotos["veraz"] as List<*>).size)
        // documentos keeps the first photo of a multi-photo key as its single entry.
        assertEquals((fotos["antecedentes"] as List<*>).first(), (i.get("documentos") as Map<*, *>)["antecedentes"])
    }

    @Test fun noSeAceptanMasDeDiezFotos() {
        // Ten photo URIs are preset for veraz, the maximum allowed.
        val diez = (0 until 10).map { "file:///veraz_$it.jpg" }
        val uid = sesionVerificada("inquilino", "ines@correo.com", mapOf(
            "documentos" to mapOf("veraz" to diez.first()),
            "documentosMultiFotos" to mapOf("veraz" to diez),
            "documentosMultiEstado" to mapOf("veraz" to "subido")
        ))
        abrirEn("documentacion_inquilino").use {
            compose.waitForIdle()
            existe("10 de 10 fotos")
            existe("Llegaste al máximo de 10 fotos")
            assertEquals(1, compose.onAllNodesWithText("Agregar foto").fetchSemanticsNodes().size)  // solo antecedentes
        }
        // El ViewModel tampoco agrega una undécima
        val vm = com.velvomex.migarante.ui.theme.DocumentacionViewModel()
        // diez is passed as the current photo list, which the call must not extend past 10.
        vm.subirFotoMulti("veraz", Uri.parse("file:///otra.jpg"), "inquilino", diez)
        esperarMain()
        assertEquals(10, ((doc("inquilinos", uid).get("documentosMultiFotos") as Map<*, *>)["veraz"] as List<*>).size)
    }
}
