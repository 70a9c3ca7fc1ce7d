// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

/** Reads and writes of runTransaction(): the writes are applied together when the function returns. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = ArrayList<FirebaseFirestore.Write>()

    /** The function given to runTransaction(); what it returns is the result of the Task. */
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot {
        check(writes.isEmpty()) { "Firestore transactions require all reads to be executed before all writes." }
        return firestore.read(documentRef)
    }

    /** Keys are field paths; the commit fails with NOT_FOUND if the document is missing. */
    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction {
        data.keys.forEach { splitFieldPath(it) }
        writes += FirebaseFirestore.Write.Update(documentRef.path, storedMap(data))
        return this
    }
}
