// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/** Writes gathered and applied together by commit(): all of them, or none if one fails. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<FirebaseFirestore.Write>()
    private var committed = false

    fun update(documentRef: DocumentReference, field: String, value: Any?): WriteBatch {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        splitFieldPath(field)
        writes += FirebaseFirestore.Write.Update(documentRef.path, mapOf(field to toStored(value)))
        return this
    }

    fun commit(): Task<Void> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        return firestore.commit(writes.toList())
    }
}
