package com.velvomex.migarante

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.velvomex.migarante.ui.theme.AppConUpdateChecker
import com.velvomex.migarante.ui.theme.MiGaranteMessagingService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainActivity : ComponentActivity() {

    // Guardamos el navController para poder navegar desde el deep link
    private var navController: NavController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MiGaranteMessagingService.crearCanales(this)

        // --- PERMISOS ANDROID 13 EN ADELANTE ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Registering in onCreate happens before the activity is STARTED, as the result
                // API requires. The request is only launched when the permission is missing.
                registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { /* Notificaciones aceptadas/rechazadas */ }
                    .launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // --- TOKEN FCM PARA USUARIO AUTENTICADO ---
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            val user = FirebaseAuth.getInstance().currentUser
            // The token is stored only when someone is signed in, keyed by uid, and set() replaces
            // the whole document.
            if (user != null) {
                FirebaseFirestore.getInstance()
                    .collection("fcm_tokens")
                    .document(user.uid ?: return@addOnSuccessListener)
                    .set(
                        mapOf(
                            "token" to token,
                            "updatedAt" to System.currentTimeMillis(),
                            "platform" to "android"
                        )
                    )
            }
        }

        setContent {
            val nav = rememberNavController()

            // Guardamos el controller cuando ya está disponible
            LaunchedEffect(nav) {
                navController = nav
                // Procesar el intent que abrió la app (puede ser el deep link de verificación),
                // ya con el controller y el grafo listos para navegar
                handleEmailVerifiedDeepLink(intent)
            }

            // NAVEGACIÓN PRINCIPAL
            AppConUpdateChecker(navControllerCompose = nav)
        }
    }

    // Si la actividad ya estaba abierta, el deep link llega por onNewIntent
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links that arrive while the activity is already running go through the same check as the
        // launch intent.
        handleEmailVerifiedDeepLink(intent)
    }

    // Detector del deep link migarante://email-verified
    private fun handleEmailVerifiedDeepLink(intent: Intent?) {
        val data = intent?.data ?: return

        // Both scheme and host must match; any other link is ignored.
        if (data.scheme != "migarante" || data.host != "email-verified") return

        // lifecycleScope cancels this work if the activity is destroyed mid-request.
        lifecycleScope.launch {
            // Any failure in reload, get or update ends the coroutine with a notice and no
            // navigation.
            try {
                val auth = FirebaseAuth.getInstance()
                val db   = FirebaseFirestore.getInstance()

                // Refresca el estado del usuario para saber si verificó el email
                auth.currentUser?.reload()?.await()

                // This is read after reload, so isEmailVerified reflects the server state rather
                // than the cached user.
                val user = auth.currentUser ?: return@launch
                if (!user.isEmailVerified) return@launch

                val uid = auth.currentUser?.uid ?: return@launch

                // Mira a qué rol pertenece este usuario y marca su email como verificado
                val garanteDoc = db.collection("garantes").document(uid).get().await()
                // Garantes are checked first, so a uid present in both collections only gets its
                // garante document updated.
                if (garanteDoc.exists()) {
                    db.collection("garantes").document(uid)
                        .update("emailVerificado", true).await()
                    // Navega a su panel principal
                    navController?.navigate("panel_garante") {
                        // Limpia el back stack hasta "inicio" incluido
                        popUpTo("inicio") { inclusive = true }
                    }
                    return@launch
                }

                val inquilinoDoc = db.collection("inquilinos").document(uid).get().await()
                if (inquilinoDoc.exists()) {
                    db.collection("inquilinos").document(uid)
                        .update("emailVerificado", true).await()
                    navController?.navigate("panel_inquilino") {
                        popUpTo("inicio") { inclusive = true }
                    }
                    return@launch
                }

                // Si no está en ninguna colección, no hacemos nada

            } catch (e: Exception) {
                // Los errores se avisan sin cerrar la app
                if (e !is CancellationException)
                    Toast.makeText(this@MainActivity, "No se pudo confirmar tu email. Intentá de nuevo.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
