// Part of the Firebase Authentication stand-in, written for this app (not Google's code).
package com.google.firebase.auth

/** Failure of an Auth call: a Firebase-style error code ("ERROR_WRONG_PASSWORD") and English message. */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
