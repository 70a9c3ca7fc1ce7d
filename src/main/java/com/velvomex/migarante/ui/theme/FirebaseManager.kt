/*
 * Wraps one shared FirebaseAuth and Firestore instance for guarantor sign-up, sign-in, sign-out
 * and current-user lookup. Sign-up creates an email/password account, writes a profile document
 * keyed by the new uid in the garantes collection, and then requests a verification email. Sign-in
 * reports success only when the refreshed account shows a verified email. Results arrive
 * asynchronously through the onSuccess and onError callbacks, not as return values.
 */
package com.velvomex.migarante.ui.theme

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore

object FirebaseManager {
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun registrarGarante(
        nombre: String, apellido: String, dni: String, cuil: String,
        email: String, password: String, telefono: String,
        provincia: String, ciudad: String,
        direccion: String, ingresos: String, situacionLaboral: String, profesion: String,
        aceptaComision: Boolean, comisionPorcentaje: String,
        onSuccess: () -> Unit, onError: (String) -> Unit
    ) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Read after a successful create, while the new account is the signed-in user,
                    // so its uid also names the profile document.
                    val userId = auth.currentUser!!.uid
                    // Besides the form values, the profile starts with fixed values: email not
                    // verified, rating 5.0, zero reviews, role garante, and the creation time in
                    // epoch milliseconds under antiguedad.
                    val garante = hashMapOf(
                        "uid" to userId,
                        "nombre" to nombre,
                        "apellido" to apellido,
                        "dni" to dni,
                        "cuil" to cuil,
                        "email" to email,
                        "telefono" to telefono,
                        "provincia" to provincia,
                        "ciudad" to ciudad,
                        "direccion" to direccion,
                        "ingresos" to ingresos,
                        "situacionLaboral" to situacionLaboral,
                        "profesion" to profesion,
                        "aceptaComision" to aceptaComision,
                        "comisionPorcentaje" to comisionPorcentaje,
                        "emailVerificado" to false,
                        "perfilCompleto" to true,
                        "rating" to 5.0,
                        "cantidadResenas" to 0,
                        "rol" to "garante",
                        "antiguedad" to System.currentTimeMillis()
                    )
                    db.collection("garantes").document(userId)
                        .set(garante)
                        .addOnSuccessListener {
                            // The verification request is not awaited, so onSuccess runs before
                            // the email is known to have been sent.
                            auth.currentUser?.sendEmailVerification()
                            onSuccess()
                        }
                        .addOnFailureListener { onError("Error al guardar datos") }
                } else {
                    // Firebase's own message is passed on when present; the fixed text covers an
                    // exception that has none.
                    onError(task.exception?.message ?: "Error en el registro")
                }
            }
    }

    fun loginGarante(
        email: String, password: String,
        onSuccess: () -> Unit, onError: (String) -> Unit
    ) {
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    // Reload refreshes the cached user so that a verification done after the last
                    // sign-in is seen; the listener checks the flag whether or not the reload
                    // itself succeeded.
                    user?.reload()?.addOnCompleteListener {
                        if (user.isEmailVerified) {
                            onSuccess()
                        } else {
                            onError("Verificá tu email antes de ingresar")
                        }
                    }
                } else {
                    onError(task.exception?.message ?: "Email o contraseña incorrectos")
                }
            }
    }

    fun cerrarSesion() {
        auth.signOut()
    }

    fun usuarioActual(): FirebaseUser? = auth.currentUser
}
