// Part of the Firebase Authentication stand-in, written for this app (not Google's code).
package com.google.firebase.auth

/** A credential for signInWithCredential; here only Google ID tokens exist. */
class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
