// Stand-in for Firebase Authentication, written for this app (not Google's code): accounts kept
// in memory for the process; Tasks are already complete, failures are exceptions set on them.
//
// E-mail verification: sendEmailVerification() (and the "enviarEmailVerificacion" callable of the
// Functions stand-in) put a message into [FirebaseAuth.outbox], with a link
// "migarante://email-verified?oobCode=<code>". Nothing verifies an address by itself: only
// applyActionCode(code), which stands for the person opening that link, marks the account
// verified; the signed-in user then sees it after reload(), as with Firebase.
//
// Google sign-in: signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)) accepts
// the ID tokens made by com.google.android.gms.auth.api.signin.GoogleSignInStandIn.
//
// For tests: resetForTests() removes every account, the outbox and pending codes, and signs out.
package com.google.firebase.auth

import com.google.android.gms.auth.api.signin.GoogleSignInStandIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    /** One message of the outbox: the address it was sent to and its verification link. */
    data class VerificationEmail(val email: String, val link: String)

    internal class Account(
        val uid: String,
        val email: String,
        var password: String?,          // null for an account made through Google
        var displayName: String?,
        var photoUrl: String?,
        var emailVerified: Boolean
    )

    private val accounts = LinkedHashMap<String, Account>()        // by uid
    private val pendingCodes = HashMap<String, String>()           // oobCode -> uid
    private val sentMessages = CopyOnWriteArrayList<VerificationEmail>()

    /** Verification messages sent so far, oldest first. */
    val outbox: List<VerificationEmail> get() = sentMessages.toList()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        synchronized(this) {
            val address = email.lowercase()
            if (!EMAIL.matches(address)) return fail(INVALID_EMAIL)
            if (findByEmail(address) != null) return fail(EMAIL_IN_USE)
            if (password.length < 6) return fail(WEAK_PASSWORD)
            val account = Account(newId(28), address, password, null, null, emailVerified = false)
            accounts[account.uid] = account
            return Tasks.forResult(AuthResult(signIn(account)))
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        synchronized(this) {
            val address = email.lowercase()
            if (!EMAIL.matches(address)) return fail(INVALID_EMAIL)
            val account = findByEmail(address) ?: return fail(USER_NOT_FOUND)
            if (account.password == null || account.password != password) return fail(WRONG_PASSWORD)
            return Tasks.forResult(AuthResult(signIn(account)))
        }
    }

    /** Signs in with a Google ID token; the first sign-in creates the account, already verified. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val google = credential.idToken?.let { GoogleSignInStandIn.leerIdToken(it) }
            ?: return fail(INVALID_CREDENTIAL)
        synchronized(this) {
            val address = google.email.lowercase()
            val account = findByEmail(address)
                ?: Account(newId(28), address, null, google.nombre, google.fotoUrl, true)
                    .also { accounts[it.uid] = it }
            account.emailVerified = true
            if (account.displayName == null) account.displayName = google.nombre
            if (account.photoUrl == null) account.photoUrl = google.fotoUrl
            return Tasks.forResult(AuthResult(signIn(account)))
        }
    }

    fun signOut() {
        currentUser = null
    }

    /** Applies the code of a verification link: the account's address becomes verified. */
    fun applyActionCode(code: String): Task<Void> {
        synchronized(this) {
            val account = pendingCodes.remove(code)?.let { accounts[it] } ?: return fail(INVALID_ACTION_CODE)
            account.emailVerified = true
        }
        return Tasks.forResult(null)
    }

    /** For tests: removes every account, the outbox and pending codes, and signs out. */
    fun resetForTests() {
        synchronized(this) {
            accounts.clear()
            pendingCodes.clear()
            sentMessages.clear()
            currentUser = null
        }
    }

    // ── Used by FirebaseUser and the Functions stand-in ─────────────────────

    internal fun account(uid: String): Account? = synchronized(this) { accounts[uid] }

    internal fun sendVerification(uid: String): Task<Void> {
        synchronized(this) {
            val account = accounts[uid] ?: return fail(USER_NOT_FOUND)
            val code = newId(32)
            pendingCodes[code] = uid
            sentMessages += VerificationEmail(account.email, "migarante://email-verified?oobCode=$code")
        }
        return Tasks.forResult(null)
    }

    internal fun deleteAccount(uid: String): Task<Void> {
        synchronized(this) {
            accounts.remove(uid) ?: return fail(USER_NOT_FOUND)
            if (currentUser?.uid == uid) currentUser = null
        }
        return Tasks.forResult(null)
    }

    private fun signIn(account: Account): FirebaseUser =
        FirebaseUser(this, account.uid).also { it.refreshFrom(account); currentUser = it }

    private fun findByEmail(address: String): Account? = accounts.values.firstOrNull { it.email == address }

    companion object {
        private val single by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = single

        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        // Error codes and English messages in Firebase's style. AuthViewModel matches on parts of
        // them: "already in use", "badly formatted", "password is invalid", "no user record",
        // "weak-password".
        private val EMAIL_IN_USE = "ERROR_EMAIL_ALREADY_IN_USE" to
            "The email address is already in use by another account."
        private val INVALID_EMAIL = "ERROR_INVALID_EMAIL" to
            "The email address is badly formatted."
        private val WEAK_PASSWORD = "ERROR_WEAK_PASSWORD" to
            "Password should be at least 6 characters (auth/weak-password)."
        private val WRONG_PASSWORD = "ERROR_WRONG_PASSWORD" to
            "The password is invalid or the user does not have a password."
        internal val USER_NOT_FOUND = "ERROR_USER_NOT_FOUND" to
            "There is no user record corresponding to this identifier. The user may have been deleted."
        private val INVALID_CREDENTIAL = "ERROR_INVALID_CREDENTIAL" to
            "The supplied auth credential is malformed or has expired."
        private val INVALID_ACTION_CODE = "ERROR_INVALID_OOB_CODE" to
            "The action code is invalid. This can happen if the code is malformed, expired, or has already been used."

        internal fun <T> fail(error: Pair<String, String>): Task<T> =
            Tasks.forException(FirebaseAuthException(error.first, error.second))

        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()

        private fun newId(length: Int): String =
            String(CharArray(length) { ID_CHARS[random.nextInt(ID_CHARS.length)] })
    }
}
