// Stand-in for Google Sign-In, written for this app (not Google's code): these machines have no
// Google sign-in service. It holds the Google account of the device and hands out an ID token for
// it, which the Firebase Authentication stand-in accepts in signInWithCredential(). The token is
// plain text: "google-standin|<email>|<nombre>|<fotoUrl>", each part URL-encoded.
// For tests: set [GoogleSignInStandIn.cuenta] (null = no Google account on the device).
package com.google.android.gms.auth.api.signin

import java.net.URLDecoder
import java.net.URLEncoder

object GoogleSignInStandIn {

    data class CuentaGoogle(val email: String, val nombre: String, val fotoUrl: String? = null)

    val CUENTA_POR_DEFECTO = CuentaGoogle("usuario.google@gmail.com", "Usuario Google")

    /** The device's Google account; null when there is none. */
    @Volatile
    var cuenta: CuentaGoogle? = CUENTA_POR_DEFECTO

    /** An ID token for [cuenta], or null when the device has no Google account. */
    fun obtenerIdToken(): String? = cuenta?.let {
        listOf(PREFIX, it.email, it.nombre, it.fotoUrl ?: "").joinToString("|") { part -> enc(part) }
    }

    /** The account an ID token made by [obtenerIdToken] stands for, or null for any other string. */
    fun leerIdToken(idToken: String): CuentaGoogle? {
        val parts = idToken.split('|')
        if (parts.size != 4 || parts[0] != PREFIX) return null
        val (email, nombre, foto) = parts.drop(1).map { dec(it) ?: return null }
        if (email.isBlank()) return null
        return CuentaGoogle(email, nombre, foto.ifEmpty { null })
    }

    private const val PREFIX = "google-standin"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun dec(s: String): String? = try { URLDecoder.decode(s, "UTF-8") } catch (_: IllegalArgumentException) { null }
}
