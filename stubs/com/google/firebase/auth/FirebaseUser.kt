// Part of the Firebase Authentication stand-in, written for this app (not Google's code).
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * The signed-in user. Like Firebase's, it keeps the account's profile and verified flag as they
 * were at sign-in or at the last reload(); a verification done meanwhile shows after reload().
 */
class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {

    @Volatile var email: String? = null
        private set
    @Volatile var displayName: String? = null
        private set
    @Volatile private var photo: String? = null
    @Volatile var isEmailVerified: Boolean = false
        private set

    val photoUrl: Uri? get() = photo?.let { Uri.parse(it) }

    internal fun refreshFrom(account: FirebaseAuth.Account) {
        email = account.email
        displayName = account.displayName
        photo = account.photoUrl
        isEmailVerified = account.emailVerified
    }

    fun reload(): Task<Void> {
        val account = auth.account(uid) ?: return FirebaseAuth.fail(FirebaseAuth.USER_NOT_FOUND)
        refreshFrom(account)
        return Tasks.forResult(null)
    }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        if (auth.account(uid) == null) FirebaseAuth.fail(FirebaseAuth.USER_NOT_FOUND)
        else Tasks.forResult(GetTokenResult("standin-id-token.$uid"))

    /** Puts a verification message for this user's address into FirebaseAuth.outbox. */
    fun sendEmailVerification(): Task<Void> = auth.sendVerification(uid)

    /** Same as sendEmailVerification(); the settings do not change the stand-in's link. */
    fun sendEmailVerification(actionCodeSettings: ActionCodeSettings): Task<Void> = auth.sendVerification(uid)

    /** Deletes this user's account; a signed-in user is signed out. */
    fun delete(): Task<Void> = auth.deleteAccount(uid)
}
