// Stand-in for Firebase Cloud Messaging, written for this app (not Google's code): these machines
// have no Google servers or Play services. The device token is made on the device and kept for the
// process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val tokenDelDispositivo = UUID.randomUUID().toString().replace("-", "")

    val token: Task<String> get() = Tasks.forResult(tokenDelDispositivo)

    companion object {
        private val instancia = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instancia
    }
}
