/*
 * Runs MainActivity under Robolectric and checks what the start screen shows for the Firestore
 * state written before each launch: the three entry options, a maintenance cover driven by
 * remote_config/app, an update prompt driven by configuracion/version_app, and a token document in
 * fcm_tokens written only once a user is signed in. One test skips the activity and calls
 * MiGaranteMessagingService directly, then reads the posted notification back through
 * Robolectric's NotificationManager shadow. Every test first runs reiniciarFirebase through the
 * @Before method.
 */
package com.velvomex.migarante

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.velvomex.migarante.ui.theme.MiGaranteMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    /**
     * createEmptyComposeRule launches no activity itself; each test opens MainActivity through
     * ActivityScenario, and the rule then queries whatever Compose content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun limpiar() = reiniciarFirebase()

    @Test fun inicioOfreceLasTresOpciones() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Quiero ser garante").assertIsDisplayed()
            compose.onNodeWithText("Busco un garante").assertIsDisplayed()
            compose.onNodeWithText("Ya tengo cuenta: iniciar sesión").assertIsDisplayed()
        }
    }

    @Test fun mantenimientoTapaLaApp() {
        // The config document is written before the activity is launched, so the maintenance
        // screen is checked without relying on a later update reaching the screen.
        db().collection("remote_config").document("app")
            .set(mapOf("mantenimiento_activo" to true, "mantenimiento_mensaje" to "Volvemos a las 10"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("App en mantenimiento").assertIsDisplayed()
            compose.onNodeWithText("Volvemos a las 10").assertIsDisplayed()
            // assertDoesNotExist rather than a visibility check: the maintenance screen must
            // replace the start options, not sit on top of them.
            compose.onNodeWithText("Quiero ser garante").assertDoesNotExist()
        }
    }

    @Test fun unaBanderaGuardadaComoTextoTomaSuValorPorDefecto() {
        // The flag is stored as the string "false", not a Boolean; the test expects a value of the
        // wrong type to be ignored and the default (no maintenance) used, so the normal options
        // still appear.
        db().collection("remote_config").document("app").set(mapOf("mantenimiento_activo" to "false"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Quiero ser garante").assertIsDisplayed()
            compose.onNodeWithText("App en mantenimiento").assertDoesNotExist()
        }
    }

    @Test fun versionNuevaPideActualizar() {
        // The test expects versionActual "1.10" to count as newer than the running app, so the
        // update prompt appears together with the novedades text.
        db().collection("configuracion").document("version_app")
            .set(mapOf("versionActual" to "1.10", "urlApk" to "https://descargas.invalid/app.apk", "novedades" to "Pagos más rápidos"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Actualización requerida").assertExists()
            compose.onNodeWithText("Pagos más rápidos").assertExists()
        }
    }

    @Test fun unMensajeSeMuestraComoNotificacion() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Channels are created first because notifications on API 26 and later need an existing
        // channel; a message of tipo pago_vencido is then expected on CANAL_PAGOS.
        MiGaranteMessagingService.crearCanales(context)
        val servicio = Robolectric.buildService(MiGaranteMessagingService::class.java).create().get()
        servicio.onMessageReceived(
            RemoteMessage(mapOf("tipo" to "pago_vencido"), RemoteMessage.Notification("Pago pendiente", "Tu cuota vence mañana"))
        )
        val manager = context.getSystemService(NotificationManager::class.java)
        // single() fails if no notification or more than one was posted, so one message must
        // produce exactly one notification.
        val notificacion = shadowOf(manager).allNotifications.single()
        assertEquals("Pago pendiente", shadowOf(notificacion).contentTitle)
        assertEquals("Tu cuota vence mañana", shadowOf(notificacion).contentText)
        assertEquals(MiGaranteMessagingService.CANAL_PAGOS, notificacion.channelId)
    }

    @Test fun elTokenSeGuardaSoloConSesion() {
        // The first launch runs with no session, and fcm_tokens must still be empty afterwards.
        ActivityScenario.launch(MainActivity::class.java).use { esperarMain() }
        assertFalse(db().collection("fcm_tokens").get().result.documents.any())

        // createUserWithEmailAndPassword also signs the new user in, so the second launch runs
        // with a session and must write fcm_tokens/<uid> holding the current messaging token and
        // platform "android".
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@correo.com", "secreta1").result.user!!.uid
        ActivityScenario.launch(MainActivity::class.java).use { esperarMain() }
        val doc = db().collection("fcm_tokens").document(uid).get().result
        assertEquals(FirebaseMessaging.getInstance().token.result, doc.getString("token"))
        assertEquals("android", doc.getString("platform"))
    }
}
