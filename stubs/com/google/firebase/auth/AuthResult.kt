// Part of the Firebase Authentication stand-in, written for this app (not Google's code).
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
