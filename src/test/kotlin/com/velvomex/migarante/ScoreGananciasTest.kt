/*
 * Checks the guarantor's score and earnings screens. Each test seeds a verified guarantor with
 * either a scoring breakdown and reviews or a set of ganancias documents. It opens panel_garante,
 * follows the screen's button and looks for the expected texts, scrolling list items into view. It
 * then builds ScoreViewModel or GananciasGaranteViewModel directly and drains the main looper to
 * assert on the state itself: the order of reviews, and totals of zero when nothing was paid.
 */
package com.velvomex.migarante

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.velvomex.migarante.ui.theme.GananciasGaranteViewModel
import com.velvomex.migarante.ui.theme.GananciasState
import com.velvomex.migarante.ui.theme.ScoreState
import com.velvomex.migarante.ui.theme.ScoreViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScoreGananciasTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun limpiar() = reiniciarFirebase()

    /**
     * Scrolls the screen's scrollable container until a node with the text is composed, then
     * asserts that the node exists. The finder requires exactly one scrollable node on screen.
     */
    private fun buscar(texto: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(texto))
        compose.onNodeWithText(texto).assertExists()
    }

    // Una reseña como la escribe la calificación del inquilino
    private fun resena(uid: String, autor: String, estrellas: Int, comentario: String, fecha: String, creadoEn: Long) =
        db().collection("garantes").document(uid).collection("resenas").add(mapOf(
            "estrellas" to estrellas, "puntaje" to estrellas, "comentario" to comentario, "autorUid" to "x",
            "autorNombre" to autor, "solicitudId" to "s1", "creadoEn" to creadoEn, "fecha" to fecha
        ))

    @Test fun miScoreMuestraDesgloseYUltimasResenas() {
        val uid = sesionVerificada("garante", "gabi@correo.com", mapOf(
            "scoreGeneral" to 4.3, "nivelCapacidad" to "plata",
            "scoring" to mapOf("calificaciones" to 4.5, "cumplimiento" to 3.0, "documentacion" to 5.0, "respuesta" to 4.0, "antiguedad" to 3.5)
        ))
        resena(uid, "Lucía Pérez", 5, "Muy atento", "28/02/2026", 1_772_236_800_000)
        resena(uid, "Marcos Díaz", 3, "Tardó en responder", "05/03/2026", 1_772_668_800_000)
        abrirEn("panel_garante").use {
            compose.onNodeWithText("Mi score").performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("4.3").assertExists()
            compose.onNodeWithText("de 5 · Nivel Plata").assertExists()
            compose.onNodeWithText("2 reseñas").assertExists()
            buscar("Cumplimiento (20%)")
            compose.onNodeWithText("3.0").assertExists()
            buscar("Tardó en responder")
            compose.onNodeWithText("05/03/2026").assertExists()
            // Three stars are drawn as three filled and two empty.
            compose.onNodeWithText("★★★☆☆").assertExists()
            buscar("Muy atento")
            compose.onNodeWithText("Lucía Pérez").assertExists()
        }
        // La más reciente primero (por creadoEn, no por el texto de la fecha), con sus estrellas
        val vm = ScoreViewModel()
        // Lets the view model's load finish before its state is read.
        esperarMain()
        val resenas = (vm.state.value as ScoreState.Success).datos.resenas
        // Each review's star count comes back as its scoreGeneral, as a Double.
        assertEquals(listOf("Marcos Díaz" to 3.0, "Lucía Pérez" to 5.0), resenas.map { it.autorNombre to it.scoreGeneral })
    }

    @Test fun gananciasMuestraTotalesYMeses() {
        val uid = sesionVerificada("garante", "gabi@correo.com")
        val formato = SimpleDateFormat("yyyy-MM", Locale.getDefault())
        val cal = Calendar.getInstance()
        val esteMes = formato.format(cal.time)
        // Calendar.add rolls the year back when the current month is January.
        cal.add(Calendar.MONTH, -1)
        val mesPasado = formato.format(cal.time)
        val ganancias = db().collection("ganancias")
        // Earnings for this guarantor are 12,000 + 8,000 = 20,000 this month and 9,500 last month,
        // a total of 29,500. The other guarantor's 70,000 and the 500 with no mes are expected to
        // be left out of both totals.
        ganancias.add(mapOf("garanteUid" to uid, "mes" to esteMes, "monto" to 12000L, "inquilinoNombre" to "Ana Gómez", "fechaDeposito" to 3L, "depositadoPor" to "MiGarante"))
        ganancias.add(mapOf("garanteUid" to uid, "mes" to esteMes, "monto" to 8000L, "inquilinoNombre" to "Juan Ruiz", "fechaDeposito" to 2L))
        ganancias.add(mapOf("garanteUid" to uid, "mes" to mesPasado, "monto" to 9500L, "inquilinoNombre" to "Ana Gómez", "fechaDeposito" to 1L))
        ganancias.add(mapOf("garanteUid" to "otro", "mes" to esteMes, "monto" to 70000L))
        ganancias.add(mapOf("garanteUid" to uid, "monto" to 500L))
        // Month names in es-AR come out lowercase, hence the replaceFirstChar before searching for
        // the month header.
        val etiqueta = SimpleDateFormat("MMMM yyyy", Locale("es", "AR"))
        abrirEn("panel_garante").use {
            compose.onNodeWithText("Ganancias").performScrollTo().performClick()
            compose.waitForIdle()
            // Thousands are grouped with a dot.
            compose.onNodeWithText("$ 29.500").assertExists()
            compose.onAllNodesWithText("$ 20.000").assertCountEquals(2) // este mes y el total del mes en la lista
            // Three payments are counted: the three documents for this guarantor that have a mes.
            compose.onNodeWithText("3").assertExists()
            // The yyyy-MM parser needs no locale because the month is numeric.
            buscar(etiqueta.format(SimpleDateFormat("yyyy-MM").parse(esteMes)!!).replaceFirstChar { it.uppercase() })
            buscar("Juan Ruiz")
            buscar(etiqueta.format(SimpleDateFormat("yyyy-MM").parse(mesPasado)!!).replaceFirstChar { it.uppercase() })
        }
    }

    @Test fun sinGananciasLosTotalesSonCero() {
        sesionVerificada("garante", "gabi@correo.com")
        // cantidadPagos is an Int while both totals are Long, which is why the expected Triple
        // mixes 0L and 0.
        val resumen = (GananciasGaranteViewModel().also { esperarMain() }.state.value as GananciasState.Success).resumen
        assertEquals(Triple(0L, 0L, 0), Triple(resumen.totalAcumulado, resumen.totalEsteMes, resumen.cantidadPagos))
        abrirEn("ganancias_garante").use {
            compose.onNodeWithText("Todavía no recibiste ganancias.").assertExists()
        }
    }
}
