package com.velvomex.migarante

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.navigation.NavHostController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.velvomex.migarante.ui.theme.RemoteConfig
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File

// Estado limpio entre pruebas: la base en memoria, las cuentas y la configuración remota
fun reiniciarFirebase() {
    RemoteConfig.detener()
    FirebaseFirestore.getInstance().clearPersistence()
    FirebaseAuth.getInstance().resetForTests()
    shadowOf(Looper.getMainLooper()).idle()
}

fun db(): FirebaseFirestore = FirebaseFirestore.getInstance()

fun esperarMain() = shadowOf(Looper.getMainLooper()).idle()

// Crea una cuenta con el correo verificado (abriendo el enlace del correo, como haría la persona),
// guarda su perfil en garantes/ o inquilinos/ y deja la sesión iniciada. Devuelve el uid.
fun sesionVerificada(rol: String, email: String, perfil: Map<String, Any?> = emptyMap()): String {
    val auth = FirebaseAuth.getInstance()
    val user = auth.createUserWithEmailAndPassword(email, "secreta1").result.user!!
    user.sendEmailVerification()
    auth.applyActionCode(auth.outbox.last().link.substringAfter("oobCode="))
    user.reload()
    val coleccion = if (rol == "garante") "garantes" else "inquilinos"
    db().collection(coleccion).document(user.uid)
        .set(mapOf("nombre" to "Prueba", "apellido" to rol.replaceFirstChar { it.uppercase() }, "email" to email, "emailVerificado" to true) + perfil)
    return user.uid
}

// Abre la app y navega a la ruta, como lo hace el botón de la pantalla que lleva a ella
fun abrirEn(ruta: String): ActivityScenario<MainActivity> {
    val escenario = ActivityScenario.launch(MainActivity::class.java)
    esperarMain()
    nav(escenario).navigate(ruta)
    esperarMain()
    return escenario
}

// El controlador de navegación de la app, el mismo que mueven sus botones
fun nav(escenario: ActivityScenario<MainActivity>): NavHostController {
    var nav: NavHostController? = null
    escenario.onActivity { nav = MainActivity::class.java.getDeclaredField("navController").apply { isAccessible = true }.get(it) as NavHostController }
    return nav!!
}

fun ruta(escenario: ActivityScenario<MainActivity>): String? = nav(escenario).currentDestination?.route

// Entrega al selector de archivos del sistema (GetContent) el archivo elegido
fun elegirArchivo(escenario: ActivityScenario<MainActivity>, uri: Uri) {
    escenario.onActivity { actividad ->
        val pedido = shadowOf(actividad).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        shadowOf(actividad).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    esperarMain()
}

// Un archivo de la caché de la app, con el contenido dado
fun archivoEnCache(nombre: String, bytes: ByteArray = ByteArray(2048) { it.toByte() }): Uri =
    Uri.fromFile(File(ApplicationProvider.getApplicationContext<Application>().cacheDir, nombre).apply { writeBytes(bytes) })

fun elegirFoto(escenario: ActivityScenario<MainActivity>) = elegirArchivo(escenario, archivoEnCache("foto.jpg"))
