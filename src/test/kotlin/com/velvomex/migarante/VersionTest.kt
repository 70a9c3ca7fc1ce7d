/*
 * Checks that esVersionMenor compares dotted versions part by part as numbers. It also checks that
 * UpdateViewModel only reports an update when the version in "configuracion/version_app" is newer
 * than the installed one and an APK URL is set.
 */
package com.velvomex.migarante

import com.velvomex.migarante.ui.theme.UpdateViewModel
import com.velvomex.migarante.ui.theme.esVersionMenor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionTest {
    @Before fun limpiar() = reiniciarFirebase()

    @Test fun esVersionMenorComparaPorNumeros() {
        // Compared as numbers, 9 < 10. Plain text ordering would give the opposite result.
        assertTrue(esVersionMenor("1.9", "1.10"))
        assertFalse(esVersionMenor("1.10", "1.9"))
        // A missing trailing part counts as zero, so "1.2" equals "1.2.0" and is not smaller.
        assertFalse(esVersionMenor("1.2", "1.2.0"))
        assertTrue(esVersionMenor("1.0-beta", "1.0.1"))
    }

    /**
     * Stores the published version, runs verificar with the installed one, waits, and then reads
     * hayActualizacion.
     */
    private fun hayActualizacion(publicada: String, instalada: String, urlApk: String? = "https://descargas.invalid/app.apk"): Boolean {
        db().collection("configuracion").document("version_app")
            .set(mapOf("versionActual" to publicada, "urlApk" to urlApk))
        val vm = UpdateViewModel()
        vm.verificar(instalada)
        esperarMain()
        return vm.hayActualizacion.value
    }

    @Test fun updateViewModelSoloOfreceVersionesMasNuevas() {
        assertTrue(hayActualizacion("1.10", "1.9"))
        assertFalse(hayActualizacion("1.0.0", "1.0"))
        assertFalse(hayActualizacion("0.9", "1.0"))
        // Even a newer version is not offered when urlApk is null.
        assertFalse(hayActualizacion("2.0", "1.0", urlApk = null))
    }
}
