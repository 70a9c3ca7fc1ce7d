// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    /** A reference with a new automatic id (20 random letters and digits); nothing is written. */
    fun document(): DocumentReference = document(FirebaseFirestore.autoId())

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, collectionPath + "/" + FirebaseFirestore.cleanPath(documentPath))

    /** Writes a new document with an automatic id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }
}
