/*
 * Drives MainActivity end to end under Robolectric to check sign-up, email verification and login
 * by email or Google. Tests assert on screen text, on the route reported by ruta and on profile
 * documents read through db(). Each test starts from reiniciarFirebase, and the Google account is
 * reset to CUENTA_POR_DEFECTO afterwards, so a test may change it freely. The helpers find nodes
 * by visible label, scroll them into view and wait for idle, so assertions made after an action
 * see the settled UI. The last test calls AuthViewModel directly to pin its messages and resulting
 * states.
 */
package com.velvomex.migarante

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInStandIn
import com.google.firebase.auth.FirebaseAuth
import com.velvomex.migarante.ui.theme.AuthState
import com.velvomex.migarante.ui.theme.AuthViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Issue #3: registro, verificación del email y login con email y con Google
@RunWith(RobolectricTestRunner::class)
class AccesoTest {
    /**
     * The rule is empty because each test launches its own activity through ActivityScenario, one
     * test launching it twice.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use calls getInstance again instead of holding an instance captured before
     * setup.
     */
    private val auth get() = FirebaseAuth.getInstance()

    @Before fun limpiar() = reiniciarFirebase()
    /**
     * Tests that change GoogleSignInStandIn.cuenta rely on this reset so later tests see the
     * default account.
     */
    @After fun cuentaGoogle() { GoogleSignInStandIn.cuenta = GoogleSignInStandIn.CUENTA_POR_DEFECTO }

    private fun escribir(etiqueta: String, texto: String) =
        compose.onNodeWithText(etiqueta).performScrollTo().performTextInput(texto)

    /**
     * Opens a dropdown through its "Abrir <campo>" content description, then picks the option by
     * its text. Waiting for idle lets the menu close before the next field is touched.
     */
    private fun elegir(campo: String, opcion: String) {
        compose.onNodeWithContentDescription("Abrir $campo").performScrollTo().performClick()
        compose.onNodeWithText(opcion).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun clic(texto: String) {
        val nodo = compose.onNodeWithText(texto)
        runCatching { nodo.performScrollTo() } // fuera de una pantalla desplazable no hace falta
        nodo.performClick()
        compose.waitForIdle()
    }

    /**
     * Reads the signed-in user's document by uid and takes .result at once. currentUser!! throws
     * if nobody is signed in.
     */
    private fun perfil(coleccion: String) = db().collection(coleccion).document(auth.currentUser!!.uid).get().result

    @Test fun registroGaranteVerificaYEntraAlPanel() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            clic("Quiero ser garante")
            escribir("Nombre", "Ana"); escribir("Apellido", "Gómez")
            escribir("DNI", "30111222"); escribir("CUIL", "27301112224")
            escribir("Email", "ana@correo.com"); escribir("Teléfono / WhatsApp", "1155556666")
            elegir("Provincia", "Córdoba"); escribir("Ciudad", "Villa María"); escribir("Dirección", "San Martín 100")
            elegir("Situación laboral", "Empleado público"); escribir("Ingresos mensuales ($)", "900000")
            elegir("Tipo de garantía", "Escritura / Título de propiedad")
            compose.onNodeWithText("Seguridad").performScrollTo() // la fila de porcentajes se desplaza aparte
            // Selects the commission chip, stored below as the string "10".
            clic("10%")
            escribir("Contraseña", "secreta1"); escribir("Confirmar contraseña", "secreta1")
            clic("Acepto los términos y condiciones")
            clic("Registrarme como Garante")

            compose.onNodeWithText("Verificá tu email").assertExists()
            val doc = perfil("garantes")
            // Choices are stored as codes. "Escritura / Título de propiedad" becomes "escritura"
            // and "10%" becomes "10". modalidadComision is "mensual" without being chosen, and
            // emailVerificado starts false.
            assertEquals(listOf("escritura", "mensual", "10", false),
                listOf(doc.getString("tipoGarantia"), doc.getString("modalidadComision"), doc.getString("comisionPorcentaje"), doc.getBoolean("emailVerificado")))
            // single() also checks that registration sent exactly one message.
            assertEquals("ana@correo.com", auth.outbox.single().email)

            // Sin abrir el link, "ya verifiqué" no lleva a ningún lado
            clic("Ya verifiqué mi email")
            assertEquals("verificacion", ruta(app))
            // Applying the oobCode from the link verifies the email, so the second click reaches
            // the panel and the profile flag turns true.
            auth.applyActionCode(auth.outbox.single().link.substringAfter("oobCode="))
            clic("Ya verifiqué mi email")
            assertEquals("panel_garante", ruta(app))
            assertEquals(true, perfil("garantes").getBoolean("emailVerificado"))
        }
    }

    @Test fun registroInquilinoYElLinkDelCorreoAbrenElPanel() {
        ActivityScenario.launch(MainActivity::class.java).use {
            clic("Busco un garante")
            escribir("Nombre", "Iván"); escribir("Apellido", "Ruiz"); escribir("DNI", "40111222")
            escribir("Email", "ivan@correo.com"); escribir("Teléfono / WhatsApp", "1144443333")
            elegir("Provincia", "Salta"); escribir("Ciudad", "Cafayate")
            elegir("Situación laboral", "Autónomo / Monotributista"); escribir("Ingresos mensuales ($)", "500000")
            escribir("Contraseña", "secreta1"); escribir("Confirmar contraseña", "secreta1")
            // onNode fails if more than one node matches, so this relies on the terms checkbox
            // being the only toggleable node on the form.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            clic("Registrarme como Inquilino")

            clic("Reenviar email")
            compose.onNodeWithText("Te enviamos un nuevo link de verificación").assertExists()
            // Two messages for this address: one from registration and one from "Reenviar email".
            assertEquals(2, auth.outbox.count { it.email == "ivan@correo.com" })
        }
        // La persona abre el link del correo: el teléfono abre la app con él
        val link = auth.outbox.last().link
        // Verification is done before the relaunch, so the new activity starts with a verified
        // user.
        auth.applyActionCode(link.substringAfter("oobCode="))
        // setClass targets MainActivity directly, while the data Uri carries the mailed link as a
        // deep link would.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { app ->
            esperarMain()
            assertEquals("panel_inquilino", ruta(app))
            assertEquals(true, perfil("inquilinos").getBoolean("emailVerificado"))
        }
    }

    @Test fun cuentaSinVerificarVaAVerificacionYPuedeCambiarEmail() {
        // The account is created but never verified, given a profile, then signed out so that
        // login goes through the UI.
        val user = auth.createUserWithEmailAndPassword("leo@correo.com", "secreta1").result.user!!
        db().collection("inquilinos").document(user.uid).set(mapOf("nombre" to "Leo"))
        auth.signOut()
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            clic("Ya tengo cuenta: iniciar sesión")
            escribir("Email", "leo@correo.com"); escribir("Contraseña", "secreta1")
            clic("Iniciar sesión")
            assertEquals("verificacion", ruta(app))
            clic("Cambiar email")
            // "Cambiar email" signs the user out and returns to inicio, as the null currentUser
            // confirms.
            assertEquals("inicio", ruta(app))
            assertNull(auth.currentUser)
        }
    }

    @Test fun loginConEmailMuestraLosErroresYEntraAlPanel() {
        sesionVerificada("garante", "gabi@correo.com")
        auth.signOut()
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            clic("Ya tengo cuenta: iniciar sesión")
            // Submitting empty fields yields the generic error, not the wrong-credentials one.
            clic("Iniciar sesión")
            compose.onNodeWithText("Ocurrió un error. Intentá de nuevo.").assertExists()
            escribir("Email", "gabi@correo.com"); escribir("Contraseña", "otra123")
            clic("Iniciar sesión")
            compose.onNodeWithText("Email o contraseña incorrectos.").assertExists()
            // The wrong password is cleared first, since performTextInput appends to existing
            // text.
            compose.onNodeWithText("Contraseña").performTextClearance()
            escribir("Contraseña", "secreta1")
            clic("Iniciar sesión")
            assertEquals("panel_garante", ruta(app))
        }
    }

    @Test fun primerIngresoConGoogleEligeRolYAceptaTerminos() {
        // With no account, the screen must show the no-account message instead of signing in.
        GoogleSignInStandIn.cuenta = null
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            clic("Ya tengo cuenta: iniciar sesión")
            clic("Continuar con Google")
            compose.onNodeWithText("No hay una cuenta de Google en este dispositivo").assertExists()

            // The full name "Sofía Paz Díaz" is stored as nombre "Sofía" and apellido "Paz Díaz",
            // as asserted below.
            GoogleSignInStandIn.cuenta = GoogleSignInStandIn.CuentaGoogle("sofia.g@gmail.com", "Sofía Paz Díaz", "https://fotos.invalid/s.jpg")
            clic("Continuar con Google")
            compose.onNodeWithText("Hola, Sofía").assertExists()
            clic("Busco un garante")
            clic("Continuar")
            compose.onNodeWithText("Debés aceptar los Términos y Condiciones para continuar").assertExists()
            // No profile is written until the terms are accepted.
            assertFalse(db().collection("inquilinos").document(auth.currentUser!!.uid).get().result.exists())
            clic("Acepto los términos y condiciones")
            clic("Continuar")
            assertEquals("panel_inquilino", ruta(app))
            val doc = perfil("inquilinos")
            assertEquals(listOf("Sofía", "Paz Díaz", "sofia.g@gmail.com", "https://fotos.invalid/s.jpg", true),
                listOf(doc.getString("nombre"), doc.getString("apellido"), doc.getString("email"), doc.getString("fotoPerfilUrl"), doc.getBoolean("emailVerificado")))
        }
    }

    @Test fun reglasDelAuthViewModel() {
        // Builds a fresh AuthViewModel, runs one action on it, calls esperarMain and returns the
        // resulting authState.
        fun estado(accion: AuthViewModel.() -> Unit) = AuthViewModel().apply(accion).also { esperarMain() }.authState.value

        // "abc" has three characters, below the six-character minimum named in the message.
        assertEquals(AuthState.Error("La contraseña debe tener al menos 6 caracteres."),
            estado { registrarInquilino("Eva", "Sol", "1234567", "eva@correo.com", "abc", "11", "Salta", "Salta", "1", "Jubilado / Pensionado") })
        sesionVerificada("inquilino", "eva@correo.com")
        assertEquals(AuthState.Error("Este email ya está registrado."),
            estado { registrarInquilino("Eva", "Sol", "1234567", "eva@correo.com", "secreta1", "11", "Salta", "Salta", "1", "Jubilado / Pensionado") })
        assertEquals(AuthState.Error("Email o contraseña incorrectos."), estado { loginConEmail("nadie@correo.com", "secreta1") })
        assertEquals(AuthState.AuthenticatedWithRole("inquilino"), estado { loginConEmail("eva@correo.com", "secreta1") })

        // Created without verification, so a correct login yields UnverifiedEmail instead of a
        // role.
        auth.createUserWithEmailAndPassword("sinverificar@correo.com", "secreta1")
        assertEquals(AuthState.UnverifiedEmail, estado { loginConEmail("sinverificar@correo.com", "secreta1") })

        // Quien ya tiene perfil entra con Google directo a su rol; sin términos no se guarda perfil
        val uid = sesionVerificada("garante", GoogleSignInStandIn.CUENTA_POR_DEFECTO.email)
        // An existing garante profile for the default Google email sends loginConGoogle straight
        // to that role.
        assertEquals(AuthState.AuthenticatedWithRole("garante"), estado { loginConGoogle(GoogleSignInStandIn.obtenerIdToken()!!) })
        assertEquals(AuthState.Error("Debés aceptar los Términos y Condiciones para continuar"),
            estado { completarRegistroGoogle("nuevo", "N", "G", "n@gmail.com", "", "garante", aceptaTerminos = false) })
        // The rejected registration leaves no "nuevo" document, and the next line shows the
        // existing profile for uid is untouched.
        assertFalse(db().collection("garantes").document("nuevo").get().result.exists())
        assertEquals("Prueba", db().collection("garantes").document(uid).get().result.getString("nombre"))
    }
}
