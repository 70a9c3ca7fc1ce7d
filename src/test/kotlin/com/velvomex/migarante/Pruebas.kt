package com.velvomex.migarante

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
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
    escenario.onActivity { actividad ->
        val campo = MainActivity::class.java.getDeclaredField("navController").apply { isAccessible = true }
        (campo.get(actividad) as NavController).navigate(ruta)
    }
    esperarMain()
    return escenario
}

// Entrega al selector de fotos del sistema (GetContent) un archivo de la caché de la app
fun elegirFoto(escenario: ActivityScenario<MainActivity>) {
    escenario.onActivity { actividad ->
        val archivo = File(actividad.cacheDir, "foto.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val sombra = shadowOf(actividad)
        val pedido = sombra.peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        sombra.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
    }
    esperarMain()
}
