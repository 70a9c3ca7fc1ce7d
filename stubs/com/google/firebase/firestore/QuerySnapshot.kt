// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

/** The result of a query: its documents, in the query's order. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size
}
