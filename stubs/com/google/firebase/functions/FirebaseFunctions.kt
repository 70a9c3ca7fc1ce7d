// Stand-in for Cloud Functions for Firebase (callable functions), written for this app (not
// Google's code): the app's three callables are answered on the device, at once:
// - "crearPreferenciaPago" (a billing service): a checkout link and a preference id, under the
//   keys "initPoint" and "preferenceId". Nothing is written: no payment is ever reported as made.
// - "analizarDocumento" (document reading by AI): gives no analysis (data null), so the app goes
//   on with its own values.
// - "enviarEmailVerificacion": puts a verification link for the signed-in user into the Auth
//   stand-in's outbox, as FirebaseUser.sendEmailVerification() does.
// Any other name fails with FirebaseFunctionsException code NOT_FOUND.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseFunctions private constructor(internal val region: String) {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions =
            instances.getOrPut(region) { FirebaseFunctions(region) }
    }
}

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(data: Any?): Task<HttpsCallableResult> = when (name) {
        "crearPreferenciaPago" -> {
            val preferenceId = "standin-" + UUID.randomUUID()
            Tasks.forResult(HttpsCallableResult(mapOf(
                "initPoint" to "https://checkout.standin.invalid/pay?pref=$preferenceId",
                "preferenceId" to preferenceId
            )))
        }
        "analizarDocumento" -> Tasks.forResult(HttpsCallableResult(null))
        "enviarEmailVerificacion" -> {
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            if (user == null) {
                Tasks.forException(FirebaseFunctionsException(
                    "The function must be called while authenticated.", FirebaseFunctionsException.Code.UNAUTHENTICATED))
            } else {
                val sent = user.sendEmailVerification()
                if (sent.isSuccessful) Tasks.forResult(HttpsCallableResult(null))
                else Tasks.forException(sent.exception ?: IllegalStateException("Not sent"))
            }
        }
        else -> Tasks.forException(FirebaseFunctionsException(
            "NOT_FOUND: no callable function named \"$name\"", FirebaseFunctionsException.Code.NOT_FOUND))
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException internal constructor(message: String, val code: Code) : Exception(message) {
    /** The status codes a callable reports (the gRPC set). */
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }
}
