// Stand-in for Firebase Cloud Messaging's message, written for this app (not Google's code):
// the data payload and the optional notification title and body.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
