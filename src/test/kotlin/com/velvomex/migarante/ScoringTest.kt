/*
 * Recalculates a tenant's score with ScoringManager for several combinations of income, rent and
 * time registered, and checks the situacionFinanciera and antiguedad values written to
 * scoreDetalle.
 */
package com.velvomex.migarante

import com.velvomex.migarante.ui.theme.ScoringManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScoringTest {
    @Before fun limpiar() = reiniciarFirebase()

    // Ingresos y antigüedad se leen como los guarda el registro; el alquiler, como lo guarda la búsqueda
    @Test fun situacionFinancieraYAntiguedadDelInquilinoUsanLoQueGuardaElRegistro() {
        val dia = 86_400_000L
        // Each case maps (ingresos, montoEstimado, days registered) to (situacionFinanciera,
        // antiguedad). Rent of 20,000 against an income of 100,000 gives 5.0, rent of 60,000 gives
        // 2.5, and an empty income gives 3.5.
        val casos = listOf(
            Triple("100000", "20000", 400L) to Pair(5.0, 4.5),
            Triple("100000", "60000", 40L) to Pair(2.5, 3.5),
            Triple("", "60000", 1L) to Pair(3.5, 3.0)
        )
        for ((datos, esperado) in casos) {
            // Resets for each case, since every case registers the same email.
            reiniciarFirebase()
            val uid = sesionVerificada("inquilino", "inq@correo.com", mapOf(
                "ingresos" to datos.first,
                "antiguedad" to System.currentTimeMillis() - datos.third * dia,
                "busqueda" to mapOf("montoEstimado" to datos.second)
            ))
            // runBlocking waits for the suspending recalculation before its result is read.
            runBlocking { ScoringManager.recalcularScoreInquilino(uid) }
            val detalle = db().collection("inquilinos").document(uid).get().result.get("scoreDetalle") as Map<*, *>
            assertEquals(esperado.first, detalle["situacionFinanciera"])
            assertEquals(esperado.second, detalle["antiguedad"])
        }
    }
}
