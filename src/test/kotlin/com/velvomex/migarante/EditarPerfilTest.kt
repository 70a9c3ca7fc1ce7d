/*
 * Drives the profile edit screens for both roles under Robolectric. Each test seeds a signed-in
 * account with a profile map and opens the route with abrirEn. It then types into fields found
 * through campo, saves through pulsar, and checks both the messages on screen and the document
 * read back by uid. The compose rule launches nothing itself, so each test owns the activity
 * opened in its use block. The seed maps stay fixed, and tests derive variants with + or -.
 * elegirDia15 swaps the JVM default time zone and must restore it, since later tests share that
 * global.
 */
package com.velvomex.migarante

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

/**
 * Runs under Robolectric, so the Compose screens and the activity render without a device.
 */
@RunWith(RobolectricTestRunner::class)
class EditarPerfilTest {
    /**
     * Creates no activity by itself. Each test opens one through abrirEn and closes it when its
     * use block ends, so checks on stored data after the block run with the screen gone.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Called before each test, ahead of any seeding done inside the test body.
     */
    @Before fun limpiar() = reiniciarFirebase()

    /**
     * Seed profile for the garante tests, with 1 active tenant out of 3 allowed and a monthly 10%
     * commission. It has no name, email, birth date or address, so the name and email asserted
     * below come from the session setup, and the completeness test adds the last two.
     */
    private val garante = mapOf(
        "dni" to "30111222", "telefono" to "3415550000", "provincia" to "Santa Fe", "ciudad" to "Rosario",
        "ingresos" to "900000", "situacionLaboral" to "Relación de dependencia", "profesion" to "Contador/a",
        "tipoGarantia" to "recibo_sueldo", "aceptaComision" to true, "modalidadComision" to "mensual",
        "comisionPorcentaje" to "10", "inquilinosActivos" to 1L, "capacidadMaxima" to 3L
    )
    /**
     * Seed profile for the inquilino tests. Its address and city values also serve as lookup keys
     * for those fields.
     */
    private val inquilino = mapOf(
        "dni" to "40111222", "fechaNacimiento" to "10/05/1990", "telefono" to "1155550000",
        "provincia" to "Buenos Aires", "ciudad" to "La Plata", "domicilio" to "Calle 7 Nº 100",
        "situacionLaboral" to "Relación de dependencia", "profesion" to "Docente / Profesor/a",
        "fotoPerfilUrl" to "file:///foto.jpg"
    )

    /**
     * Finds a text-editable node whose text equals etiqueta exactly. Compose reports both a
     * field's label and its current value as text, so a field can be found by either; the
     * inquilino tests find the address and city fields by their seeded values.
     */
    private fun campo(etiqueta: String) = compose.onNode(hasSetTextAction() and hasText(etiqueta))

    /**
     * Scrolls first so the field is on screen before input. Replacement overwrites the whole value
     * instead of appending to it.
     */
    private fun escribir(etiqueta: String, texto: String) {
        campo(etiqueta).performScrollTo().performTextReplacement(texto)
        // Waits for recomposition so validation messages triggered by the edit can be asserted
        // right away.
        compose.waitForIdle()
    }

    private fun pulsar(texto: String) {
        compose.onNodeWithText(texto).performScrollTo().performClick()
        compose.waitForIdle()
        // Also waits through esperarMain after the UI settles; the save results asserted after
        // each pulsar depend on both waits.
        esperarMain()
    }

    /**
     * Checks that the form is pre-filled from the stored profile, then edits two fields and saves.
     */
    @Test fun garanteVeSuPerfilLoEditaYLoGuarda() {
        val uid = sesionVerificada("garante", "gabi@correo.com", garante)
        abrirEn("editar_perfil_garante").use {
            compose.waitForIdle()
            // The name is not in the garante map, so this value comes from the session setup.
            campo("Nombre").assert(hasText("Prueba"))
            campo("Porcentaje de comisión").assert(hasText("10"))
            // Counter line built from the seeded inquilinosActivos and capacidadMaxima: 1 and 3.
            compose.onNodeWithText("Inquilinos activos: 1 / 3").assertExists()
            escribir("Teléfono", "3416667777")
            escribir("Alias", "gabi.garante")
            pulsar("Guardar cambios")
            compose.onNodeWithText("Cambios guardados correctamente").assertExists()
        }
        // Read back after the screen has closed.
        val doc = db().collection("garantes").document(uid).get().result
        assertEquals("3416667777", doc.getString("telefono"))
        assertEquals("gabi.garante", doc.getString("alias"))
        // Untouched fields keep their seeded values after the save.
        assertEquals("10", doc.getString("comisionPorcentaje"))
        assertEquals("gabi@correo.com", doc.getString("email"))  // merge: lo demás queda
    }

    /**
     * Every rejected save must leave the stored profile untouched. The phone typed first is only
     * persisted by the final, valid save.
     */
    @Test fun garanteValidaFechaCiudadYComisionSoloMensual() {
        val uid = sesionVerificada("garante", "gabi@correo.com", garante)
        // Reads the stored phone anew on every call, so it reflects the latest write.
        fun telefonoGuardado() = db().collection("garantes").document(uid).get().result.getString("telefono")
        abrirEn("editar_perfil_garante").use {
            compose.waitForIdle()
            // A one-digit phone passes validation: the final assertion finds it stored.
            escribir("Teléfono", "1")
            // A birth date that makes the user a minor.
            escribir("Fecha de nacimiento", "01/01/2015")
            pulsar("Guardar cambios")
            compose.onNodeWithText("Debés ser mayor de 18 años").assertExists()

            escribir("Fecha de nacimiento", "01/01/1980")
            // A city made only of digits is rejected.
            escribir("Ciudad", "4321")
            pulsar("Guardar cambios")
            compose.onNodeWithText("Ingresá un nombre de ciudad válido").assertExists()
            escribir("Ciudad", "Rosario")

            // Mensual exige porcentaje
            escribir("Porcentaje de comisión", "")
            pulsar("Guardar cambios")
            // Monthly mode requires a percentage, and the prompt shows up as text of the
            // percentage field.
            campo("Porcentaje de comisión").assert(hasText("Seleccioná un porcentaje"))
            // Still the seeded phone, because none of the three rejected saves wrote anything.
            assertEquals("3415550000", telefonoGuardado())

            // Anual: el porcentaje no se pide ni se guarda
            escribir("Modalidad de comisión", "anual")
            // Switching the mode to annual removes the percentage field from the form.
            campo("Porcentaje de comisión").assertDoesNotExist()
            pulsar("Guardar cambios")
            compose.onNodeWithText("Cambios guardados correctamente").assertExists()
        }
        // Final state after the one successful save: new phone and date, annual mode, and the
        // percentage cleared.
        val doc = db().collection("garantes").document(uid).get().result
        assertEquals("1", doc.getString("telefono"))
        assertEquals("01/01/1980", doc.getString("fechaNacimiento"))
        assertEquals("anual", doc.getString("modalidadComision"))
        assertEquals("", doc.getString("comisionPorcentaje"))
    }

    /**
     * The base map lacks a birth date and an address, so this test adds both for the meter to read
     * complete.
     */
    @Test fun garanteConTodoCargadoVeElPerfilCompleto() {
        sesionVerificada("garante", "gabi@correo.com", garante + mapOf("fechaNacimiento" to "10/05/1980", "direccion" to "Mitre 123"))
        abrirEn("editar_perfil_garante").use {
            compose.waitForIdle()
            compose.onNodeWithText("Tu perfil está completo en un 100 %").assertExists()
        }
    }

    // Con el reloj en Buenos Aires (al oeste de UTC) abre el calendario y elige el día 15
    private fun elegirDia15(calendario: SemanticsNodeInteraction) {
        // Keeps the current default zone so it can be restored whatever happens.
        val zona = TimeZone.getDefault()
        // Uses a zone west of UTC. A picker value at UTC midnight, read with this zone, would fall
        // on the previous day, so the callers' checks for the 15th catch that shift.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"))
        try {
            compose.waitForIdle()
            // Opens the calendar through whichever node the caller passes: the icon on the garante
            // form, or the date text on the inquilino form.
            calendario.performScrollTo().performClick()
            compose.waitForIdle()
            // Picks the clickable day whose text contains " 15, ", which days such as 5 or 25 do
            // not match.
            compose.onNode(hasText(" 15, ", substring = true) and hasClickAction()).performClick()
            compose.waitForIdle()
            // Confirms the picked day in the dialog.
            compose.onNodeWithText("Aceptar").performClick()
            compose.waitForIdle()
        } finally {
            // Restores the zone so later tests in the same JVM do not run with it.
            TimeZone.setDefault(zona)
        }
    }

    /**
     * Checks only that the value starts with the 15th.
     */
    @Test fun laFechaElegidaEnElCalendarioEsElDiaTocado() {
        sesionVerificada("garante", "gabi@correo.com", garante)
        abrirEn("editar_perfil_garante").use {
            elegirDia15(compose.onNodeWithContentDescription("Elegir fecha"))
            campo("Fecha de nacimiento").assert(hasText("15/", substring = true))
        }
    }

    /**
     * The account has a session but no garantes document, so the upload has no profile to write
     * to. The error must show, and the avatar must stay empty.
     */
    @Test fun siLaFotoNoSePuedeGuardarElGaranteLoVe() {
        // Cuenta sin perfil en garantes/: la foto se sube pero no hay documento que actualizar
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("gabi@correo.com", "secreta1")
        // The scenario is handed to elegirFoto to complete the image pick.
        abrirEn("editar_perfil_garante").use { escenario ->
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Sin foto").performClick()
            elegirFoto(escenario)
            compose.onNodeWithText("No se pudo subir la foto").assertExists()
            // The placeholder still shows, so the failed upload did not replace the avatar.
            compose.onNodeWithContentDescription("Sin foto").assertExists()
        }
    }

    /**
     * The birth date shows as plain text, and the address field is found by its seeded value.
     */
    @Test fun inquilinoVeSuPerfilLoEditaYLoGuarda() {
        val uid = sesionVerificada("inquilino", "ines@correo.com", inquilino)
        abrirEn("editar_perfil_inquilino").use {
            compose.waitForIdle()
            campo("Calle 7 Nº 100").assertExists()
            compose.onNodeWithText("10/05/1990").assertExists()
            escribir("Calle 7 Nº 100", "Calle 50 Nº 321")
            pulsar("Guardar cambios")
            compose.onNodeWithText("¡Perfil actualizado!").assertExists()
            // Leaving through the success dialog pops the edit screen, so its title is gone.
            compose.onNodeWithText("Volver al panel").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Editar perfil").assertDoesNotExist()
        }
        // Only the address changed; profession and email keep their values.
        val doc = db().collection("inquilinos").document(uid).get().result
        assertEquals("Calle 50 Nº 321", doc.getString("domicilio"))
        assertEquals("Docente / Profesor/a", doc.getString("profesion"))
        assertEquals("ines@correo.com", doc.getString("email"))
    }

    /**
     * The seed already holds a minor's birth date, so every save is refused while it stands.
     */
    @Test fun inquilinoMenorDeEdadOCiudadInvalidaNoGuarda() {
        val uid = sesionVerificada("inquilino", "ines@correo.com", inquilino + ("fechaNacimiento" to "01/01/2015"))
        abrirEn("editar_perfil_inquilino").use {
            compose.waitForIdle()
            escribir("Calle 7 Nº 100", "Otra calle 1")
            pulsar("Guardar cambios")
            // Two messages appear: the age rule and a prompt to fix the date.
            compose.onNodeWithText("Debés ser mayor de 18 años para registrarte").assertExists()
            compose.onNodeWithText("Corregí la fecha de nacimiento").assertExists()

            escribir("La Plata", "4321")
            // The city error shows as soon as the text changes, without pressing save, and the
            // date prompt stays.
            compose.onNodeWithText("Ingresá un nombre de ciudad válido").assertExists()
            compose.onNodeWithText("Corregí la fecha de nacimiento").assertExists()
        }
        // The address edit was never saved.
        assertEquals("Calle 7 Nº 100", db().collection("inquilinos").document(uid).get().result.getString("domicilio"))
    }

    /**
     * Covers both roles in one test: the garante through the avatar, then the inquilino through
     * the upload prompt, with a sign-out in between.
     */
    @Test fun laFotoDePerfilSeSubeParaAmbosRoles() {
        val uidG = sesionVerificada("garante", "gabi@correo.com", garante)
        abrirEn("editar_perfil_garante").use { escenario ->
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Sin foto").performClick()
            elegirFoto(escenario)
            compose.onNodeWithContentDescription("Foto de perfil").assertExists()
        }
        val g = db().collection("garantes").document(uidG).get().result
        // The stored URL is a file URL, and documentosEstado marks the photo as uploaded.
        assertTrue(g.getString("fotoPerfilUrl")!!.startsWith("file:"))
        assertEquals("subido", (g.get("documentosEstado") as Map<*, *>)["fotoPerfilUrl"])

        // Ends the garante session before the inquilino one is created.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        val uidI = sesionVerificada("inquilino", "ines@correo.com", inquilino - "fotoPerfilUrl")
        abrirEn("editar_perfil_inquilino").use { escenario ->
            compose.waitForIdle()
            // Without a photo, the inquilino screen asks for one first.
            compose.onNodeWithText("Subí tu foto de perfil primero").assertExists()
            pulsar("Subir foto")
            elegirFoto(escenario)
            // After the upload, the photo shows as under review and the save button becomes
            // available.
            compose.onNodeWithText("⏳ En revisión").assertExists()
            compose.onNodeWithText("Guardar cambios").assertExists()
        }
        val i = db().collection("inquilinos").document(uidI).get().result
        // The stored path ends in fotos_perfil/ followed by the uid, so there is one file per
        // user.
        assertTrue(i.getString("fotoPerfilUrl")!!.endsWith("fotos_perfil/$uidI.jpg"))
        assertEquals("subido", (i.get("documentosEstado") as Map<*, *>)["fotoPerfilUrl"])
    }

    /**
     * Same calendar helper, opened by tapping the seeded date. Only the day changes, while month
     * and year stay.
     */
    @Test fun inquilinoEligeEnElCalendarioElDiaQueToca() {
        sesionVerificada("inquilino", "ines@correo.com", inquilino)
        abrirEn("editar_perfil_inquilino").use {
            elegirDia15(compose.onNodeWithText("10/05/1990"))
            compose.onNodeWithText("15/05/1990").assertExists()
        }
    }

    /**
     * With no inquilinos document, the profile update after the upload fails. The screen must show
     * that error and a retry button.
     */
    @Test fun inquilinoSinPerfilGuardadoVeElErrorDeLaFoto() {
        // Cuenta con sesión pero todavía sin documento en inquilinos/
        val uid = com.google.firebase.auth.FirebaseAuth.getInstance()
            .createUserWithEmailAndPassword("nuevo@correo.com", "secreta1").result.user!!.uid
        abrirEn("editar_perfil_inquilino").use { escenario ->
            compose.waitForIdle()
            pulsar("Subir foto")
            elegirFoto(escenario)
            compose.waitForIdle()
            // The update error from Firestore is shown as is, naming the missing document path.
            compose.onNodeWithText("No document to update: inquilinos/$uid").assertExists()
            compose.onNodeWithText("Reintentar").assertExists()
        }
    }
}
