/*
 * Drives sign-up and sign-in for two kinds of users, garantes and inquilinos, using Firebase
 * Authentication and Firestore, and reports every outcome through one StateFlow of AuthState
 * values. Email sign-up creates the Auth account, writes a profile document keyed by the uid into
 * the matching collection, then sends the verification mail. Email login reloads the user, then
 * looks for the uid first in garantes and then in inquilinos to pick the role. Google sign-in
 * either finds an existing profile or hands the UI a NuevoUsuarioGoogle state, after which
 * completarRegistroGoogle creates the profile. Failures are turned into Spanish user messages by
 * traducirError.
 */
package com.velvomex.migarante.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Keeps no profile data itself; the only state held between calls is _authState plus the
 * FirebaseAuth current user, which reenviarVerificacion and chequearVerificacion read.
 */
class AuthViewModel : ViewModel() {

    /**
     * Shared FirebaseAuth instance; its currentUser after a create or sign-in call is the account
     * the verification helpers act on.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Starts at Idle; every public action writes here, and the UI sees it only through the
     * read-only authState below.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState

    // ─────────────────────────────────────────
    // Enviar mail de verificación
    // ─────────────────────────────────────────
    private suspend fun enviarMailVerificacion(uid: String, email: String, nombre: String) {
        // Firebase Auth ya envía su mail de verificación estándar
        auth.currentUser?.sendEmailVerification()?.await()
    }

    // ─────────────────────────────────────────
    // Registro de GARANTE con Email
    // ─────────────────────────────────────────
    fun registrarConEmail(
        nombre: String,
        apellido: String,
        dni: String,
        cuil: String,
        email: String,
        password: String,
        telefono: String,
        provincia: String,
        ciudad: String,
        direccion: String,
        ingresos: String,
        situacionLaboral: String,
        profesion: String,
        tipoGarantia: String,
        modalidadComision: String,
        comisionPorcentaje: String
    ) {
        // Loading is set synchronously, before the coroutine starts, so the UI reacts before any
        // network call.
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            try {
                // Only the email is trimmed; the password is passed as typed. A taken email or a
                // short password fails here and lands in the outer catch.
                val result = auth.createUserWithEmailAndPassword(email.trim(), password).await()
                val uid = result.user?.uid ?: throw Exception("No se pudo obtener el UID")

                // Starts from the shared garante defaults (every score 5.0, capacidadMaxima 1,
                // inquilinosActivos 0, rol garante, terms accepted with version 1.0) and adds the
                // form fields; the map is mutable, so these puts work.
                val garante = camposGaranteBase(uid, nombre, apellido, email)
                garante["dni"] = dni
                garante["cuil"] = cuil
                garante["telefono"] = telefono
                garante["provincia"] = provincia
                garante["ciudad"] = ciudad
                garante["direccion"] = direccion
                garante["ingresos"] = ingresos
                garante["situacionLaboral"] = situacionLaboral
                garante["profesion"] = profesion
                garante["tipoGarantia"] = tipoGarantia
                garante["aceptaComision"] = true
                garante["modalidadComision"] = modalidadComision
                garante["comisionPorcentaje"] = comisionPorcentaje
                // Starts false and is switched to true by loginConEmail or chequearVerificacion
                // once Auth reports the address verified.
                garante["emailVerificado"] = false
                garante["perfilCompleto"] = true

                try {
                    db.collection("garantes").document(uid).set(garante).await()
                } catch (e: Exception) {
                    // An account left without its profile could neither register again nor log in
                    result.user?.delete()?.await()
                    // If the delete itself throws, that exception reaches the outer catch instead
                    // of the Firestore one.
                    throw e
                }

                // Runs only after the profile exists; the mail goes to auth.currentUser, which is
                // the account just created.
                enviarMailVerificacion(uid, email.trim(), nombre)
                _authState.value = AuthState.EmailVerificationSent

            } catch (e: Exception) {
                // A null message becomes "Error desconocido", which matches no pattern in
                // traducirError and so shows the generic retry text.
                _authState.value = AuthState.Error(traducirError(e.message ?: "Error desconocido"))
            }
        }
    }

    // ─────────────────────────────────────────
    // Registro de INQUILINO con Email
    // ─────────────────────────────────────────
    fun registrarInquilino(
        nombre: String,
        apellido: String,
        dni: String,
        email: String,
        password: String,
        telefono: String,
        provincia: String,
        ciudad: String,
        ingresos: String,
        situacionLaboral: String,
        profesion: String = "",
        fechaNacimiento: String = "",
        estadoCivil: String = ""
    ) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            try {
                val result = auth.createUserWithEmailAndPassword(email.trim(), password).await()
                val uid = result.user?.uid ?: throw Exception("No se pudo obtener el UID")

                // Same layout as the garante document but with its own scoring keys. profesion,
                // fechaNacimiento and estadoCivil are empty strings when the caller omits them.
                // antiguedad and fechaAceptacionTerminos are both epoch milliseconds taken at
                // write time.
                val inquilino = hashMapOf(
                    "uid" to uid,
                    "nombre" to nombre,
                    "apellido" to apellido,
                    "dni" to dni,
                    "email" to email,
                    "telefono" to telefono,
                    "provincia" to provincia,
                    "ciudad" to ciudad,
                    "ingresos" to ingresos,
                    "situacionLaboral" to situacionLaboral,
                    "profesion" to profesion,
                    "fechaNacimiento" to fechaNacimiento,
                    "estadoCivil" to estadoCivil,
                    "emailVerificado" to false,
                    "perfilCompleto" to true,
                    "scoreGeneral" to 5.0,
                    "scoring" to mapOf(
                        "pagoPuntual" to 5.0,
                        "referencias" to 5.0,
                        "documentacion" to 5.0,
                        "antiguedad" to 5.0
                    ),
                    "rol" to "inquilino",
                    "antiguedad" to System.currentTimeMillis(),
                    "terminosAceptados" to true,
                    "fechaAceptacionTerminos" to System.currentTimeMillis(),
                    "versionTerminos" to "1.0"
                )

                try {
                    db.collection("inquilinos").document(uid).set(inquilino).await()
                } catch (e: Exception) {
                    // An account left without its profile could neither register again nor log in
                    result.user?.delete()?.await()
                    throw e
                }

                enviarMailVerificacion(uid, email.trim(), nombre)
                _authState.value = AuthState.EmailVerificationSent

            } catch (e: Exception) {
                _authState.value = AuthState.Error(traducirError(e.message ?: "Error desconocido"))
            }
        }
    }

    // ─────────────────────────────────────────
    // Login con Email
    // ─────────────────────────────────────────
    fun loginConEmail(email: String, password: String) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            try {
                // Wrong credentials throw here, and traducirError maps the resulting message.
                val result = auth.signInWithEmailAndPassword(email.trim(), password).await()
                val user = result.user ?: throw Exception("Usuario no encontrado")

                // Verificar si el mail está confirmado
                user.reload().await()
                // The reload just above refreshes isEmailVerified, so a link clicked after the
                // user was cached is seen. An unverified user stays signed in to Auth but gets
                // UnverifiedEmail and no profile lookup.
                if (!user.isEmailVerified) {
                    _authState.value = AuthState.UnverifiedEmail
                    return@launch
                }

                val uid = user.uid
                // garantes is checked first, so a uid with documents in both collections is
                // reported as garante.
                val docGarante = db.collection("garantes").document(uid).get().await()
                if (docGarante.exists()) {
                    // Writes only when the stored flag is not already true, for example false or
                    // missing, so later logins skip the write.
                    if (docGarante.getBoolean("emailVerificado") != true)
                        db.collection("garantes").document(uid).update("emailVerificado", true).await()
                    _authState.value = AuthState.AuthenticatedWithRole("garante")
                    return@launch
                }
                val docInquilino = db.collection("inquilinos").document(uid).get().await()
                if (docInquilino.exists()) {
                    if (docInquilino.getBoolean("emailVerificado") != true)
                        db.collection("inquilinos").document(uid).update("emailVerificado", true).await()
                    _authState.value = AuthState.AuthenticatedWithRole("inquilino")
                    return@launch
                }
                // Reached when Auth accepts the credentials but neither collection has a document
                // for the uid; the Auth session stays signed in.
                _authState.value = AuthState.Error("No se encontró el perfil del usuario.")

            } catch (e: Exception) {
                _authState.value = AuthState.Error(traducirError(e.message ?: "Error desconocido"))
            }
        }
    }

    // ─────────────────────────────────────────
    // Login con Google
    // ─────────────────────────────────────────
    fun loginConGoogle(idToken: String) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            try {
                // Only the ID token is used; the access token argument is null.
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                val result = auth.signInWithCredential(credential).await()
                val user = result.user ?: throw Exception("No se pudo autenticar con Google")
                val uid = user.uid

                // No email-verification check is made on this path; an existing profile in either
                // collection is enough to finish sign-in.
                val docGarante = db.collection("garantes").document(uid).get().await()
                if (docGarante.exists()) {
                    _authState.value = AuthState.AuthenticatedWithRole("garante")
                    return@launch
                }
                val docInquilino = db.collection("inquilinos").document(uid).get().await()
                if (docInquilino.exists()) {
                    _authState.value = AuthState.AuthenticatedWithRole("inquilino")
                    return@launch
                }

                // Primer login con Google → mostrar selector de rol
                val nombre = user.displayName?.split(" ")?.firstOrNull() ?: ""
                // The display name is split on single spaces: "Ana María López" gives nombre "Ana"
                // and apellido "María López". A one-word name leaves apellido empty, and a null
                // display name leaves both empty.
                val apellido = user.displayName?.split(" ")?.drop(1)?.joinToString(" ") ?: ""
                // No profile is written here; the uid and name parts travel in the state so they
                // can be passed back to completarRegistroGoogle.
                _authState.value = AuthState.NuevoUsuarioGoogle(
                    uid = uid,
                    nombre = nombre,
                    apellido = apellido,
                    email = user.email ?: "",
                    fotoUrl = user.photoUrl?.toString() ?: ""
                )

            } catch (e: Exception) {
                _authState.value = AuthState.Error(traducirError(e.message ?: "Error desconocido"))
            }
        }
    }

    // ─────────────────────────────────────────
    // Completar registro Google (elegir rol)
    // ─────────────────────────────────────────
    fun completarRegistroGoogle(
        uid: String,
        nombre: String,
        apellido: String,
        email: String,
        fotoUrl: String,
        rol: String,
        aceptaTerminos: Boolean
    ) {
        // Checked before Loading is set, so a refusal goes straight to Error without launching any
        // Firestore work.
        if (!aceptaTerminos) {
            _authState.value = AuthState.Error("Debés aceptar los Términos y Condiciones para continuar")
            return
        }
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            try {
                // Any rol other than "garante" creates an inquilino document, while the final
                // state carries rol exactly as passed.
                if (rol == "garante") {
                    val garante = camposGaranteBase(uid, nombre, apellido, email)
                    garante["fotoPerfilUrl"] = fotoUrl
                    garante["emailVerificado"] = true // Google ya verifica el email
                    // perfilCompleto is false because this path has only name, email and photo,
                    // not the fields the email form adds.
                    garante["perfilCompleto"] = false
                    db.collection("garantes").document(uid).set(garante).await()
                } else {
                    val inquilino = hashMapOf(
                        "uid" to uid,
                        "nombre" to nombre,
                        "apellido" to apellido,
                        "email" to email,
                        "fotoPerfilUrl" to fotoUrl,
                        "emailVerificado" to true,
                        "perfilCompleto" to false,
                        "scoreGeneral" to 5.0,
                        "scoring" to mapOf(
                            "pagoPuntual" to 5.0,
                            "referencias" to 5.0,
                            "documentacion" to 5.0,
                            "antiguedad" to 5.0
                        ),
                        "rol" to "inquilino",
                        "antiguedad" to System.currentTimeMillis(),
                        "terminosAceptados" to true,
                        "fechaAceptacionTerminos" to System.currentTimeMillis(),
                        "versionTerminos" to "1.0"
                    )
                    db.collection("inquilinos").document(uid).set(inquilino).await()
                }
                _authState.value = AuthState.AuthenticatedWithRole(rol)
            } catch (e: Exception) {
                _authState.value = AuthState.Error(traducirError(e.message ?: "Error desconocido"))
            }
        }
    }

    // ─────────────────────────────────────────
    // Reenviar mail de verificación
    // ─────────────────────────────────────────
    fun reenviarVerificacion() {
        // Sets neither Loading nor Error; a missing user or email ends the call quietly, and
        // failures are swallowed.
        viewModelScope.launch {
            try {
                val user = auth.currentUser ?: return@launch
                val email = user.email ?: return@launch
                val nombre = user.displayName ?: email.substringBefore("@")
                enviarMailVerificacion(user.uid, email, nombre)
            } catch (e: Exception) { /* silencioso */ }
        }
    }

    // ─────────────────────────────────────────
    // Verificar si ya confirmó el mail
    // ─────────────────────────────────────────
    fun chequearVerificacion() {
        viewModelScope.launch {
            try {
                // Reloaded first because isEmailVerified otherwise holds the value cached at
                // sign-in.
                auth.currentUser?.reload()?.await()
                val user = auth.currentUser ?: return@launch
                if (user.isEmailVerified) {
                    val uid = auth.currentUser?.uid ?: return@launch
                    // Actualizar Firestore
                    val docGarante = db.collection("garantes").document(uid).get().await()
                    // Here the flag is written every time, with no check of its stored value. If
                    // the user is still unverified or has no profile in either collection,
                    // authState is left unchanged.
                    if (docGarante.exists()) {
                        db.collection("garantes").document(uid)
                            .update("emailVerificado", true).await()
                        _authState.value = AuthState.AuthenticatedWithRole("garante")
                        return@launch
                    }
                    val docInquilino = db.collection("inquilinos").document(uid).get().await()
                    if (docInquilino.exists()) {
                        db.collection("inquilinos").document(uid)
                            .update("emailVerificado", true).await()
                        _authState.value = AuthState.AuthenticatedWithRole("inquilino")
                    }
                }
            } catch (e: Exception) { /* silencioso */ }
        }
    }

    /**
     * signOut is synchronous, so Idle is published only after Auth has no current user.
     */
    fun cerrarSesion() {
        auth.signOut()
        _authState.value = AuthState.Idle
    }

    /**
     * Returns to Idle without signing out, for example to clear an Error or EmailVerificationSent
     * once the UI has handled it.
     */
    fun resetState() { _authState.value = AuthState.Idle }

    // ─────────────────────────────────────────
    // Helpers privados
    // ─────────────────────────────────────────

    private fun camposGaranteBase(uid: String, nombre: String, apellido: String, email: String) =
        hashMapOf<String, Any>(
            "uid" to uid,
            "nombre" to nombre,
            "apellido" to apellido,
            "email" to email,
            "scoreGeneral" to 5.0,
            "scoring" to mapOf(
                "cumplimiento" to 5.0,
                "documentacion" to 5.0,
                "calificaciones" to 5.0,
                "respuesta" to 5.0,
                "antiguedad" to 5.0
            ),
            "nivelCapacidad" to "basico",
            "inquilinosActivos" to 0,
            "capacidadMaxima" to 1,
            "rol" to "garante",
            "disponible" to true,
            "verificado" to false,
            "antiguedad" to System.currentTimeMillis(),
            "terminosAceptados" to true,
            "fechaAceptacionTerminos" to System.currentTimeMillis(),
            "versionTerminos" to "1.0"
        )

    /**
     * Matches substrings of the exception message in order and returns the first hit, so a message
     * containing both "network" and "password is invalid" gets the password text. Anything
     * unmatched gets the generic retry message.
     */
    private fun traducirError(error: String): String = when {
        error.contains("email address is already in use") -> "Este email ya está registrado."
        error.contains("badly formatted") -> "El email ingresado no es válido."
        error.contains("weak-password") || error.contains("at least 6 characters") ->
            "La contraseña debe tener al menos 6 caracteres."
        // The wrong-password and unknown-user cases both map to the same text, so the screen does
        // not show which one happened.
        error.contains("password is invalid") -> "Email o contraseña incorrectos."
        error.contains("no user record") -> "Email o contraseña incorrectos."
        error.contains("network") -> "Sin conexión. Revisá tu internet."
        error.contains("too-many-requests") -> "Demasiados intentos. Intentá más tarde."
        else -> "Ocurrió un error. Intentá de nuevo."
    }
}
