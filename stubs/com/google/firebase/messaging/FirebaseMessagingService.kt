// Stand-in for Firebase Cloud Messaging's service, written for this app (not Google's code): a
// plain Service whose onMessageReceived the app overrides; whoever delivers a message calls it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
