package com.velvomex.migarante

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.velvomex.migarante.ui.theme.RemoteConfig
import org.robolectric.Shadows.shadowOf

// Estado limpio entre pruebas: la base en memoria, las cuentas y la configuración remota
fun reiniciarFirebase() {
    RemoteConfig.detener()
    FirebaseFirestore.getInstance().clearPersistence()
    FirebaseAuth.getInstance().resetForTests()
    shadowOf(Looper.getMainLooper()).idle()
}

fun db(): FirebaseFirestore = FirebaseFirestore.getInstance()

fun esperarMain() = shadowOf(Looper.getMainLooper()).idle()
