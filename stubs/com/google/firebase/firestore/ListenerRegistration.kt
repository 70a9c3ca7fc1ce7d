// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

/** Returned by addSnapshotListener; after remove() the listener gets no more calls. */
interface ListenerRegistration {
    fun remove()
}

/** Snapshot listener: gets a value, or (never in this stand-in) an error. */
fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
