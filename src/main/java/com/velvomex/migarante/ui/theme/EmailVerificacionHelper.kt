package com.velvomex.migarante.ui.theme

import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await

object EmailVerificacionHelper {

    private val auth      = FirebaseAuth.getInstance()
    /**
     * The region must match where the callable function is deployed, or the call fails.
     */
    private val functions = FirebaseFunctions.getInstance("southamerica-east1")

    /**
     * Llama a la Cloud Function enviarEmailVerificacion.
     * Si no hay usuario autenticado, no hace nada.
     */
    suspend fun enviarEmailVerificacion() {
        val user = auth.currentUser ?: return

        // ActionCodeSettings le indica a Firebase a dónde redirigir
        // después de verificar el link del email
        val actionCodeSettings = ActionCodeSettings.newBuilder()
            .setUrl("https://panel-app.example/verify-email")
            .setHandleCodeInApp(false)           // el link abre el navegador, no la app
            .setAndroidPackageName(
                "com.velvomex.migarante",
                true,     // instalar app si no está
                null
            )
            .build()

        // Firebase manda su email de verificación estándar al usuario
        auth.currentUser!!.getIdToken(false).await()
        // If the standard email fails, await throws and the Cloud Function below is never called.
        FirebaseAuth.getInstance().currentUser!!
            .sendEmailVerification(actionCodeSettings)
            .await()

        // También llamar a Cloud Function para enviar email personalizado
        val nombre = user.displayName
            ?: user.email?.substringBefore("@")
            ?: "Usuario"

        functions.getHttpsCallable("enviarEmailVerificacion")
            .call(hashMapOf(
                "uid"    to user.uid,
                "email"  to (user.email ?: ""),
                "nombre" to nombre
            ))
            .await()
    }

    /**
     * Verifica el estado actual del usuario (recarga desde Firebase).
     */
    suspend fun refrescarEstadoVerificacion(): Boolean {
        val user = auth.currentUser ?: return false
        user.reload().await()
        // The value is read after reload and returns false if the user signed out meanwhile.
        return auth.currentUser?.isEmailVerified ?: false
    }
}
