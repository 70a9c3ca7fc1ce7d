// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String
) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, path + "/" + FirebaseFirestore.cleanPath(collectionPath))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(this))

    /** Replaces the whole document (creating it if needed). */
    fun set(data: Map<String, Any?>): Task<Void> =
        firestore.commit(listOf(FirebaseFirestore.Write.Set(path, storedMap(data), merge = false)))

    /** With SetOptions.merge(): merges the fields, nested maps included, into the document. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        firestore.commit(listOf(FirebaseFirestore.Write.Set(path, storedMap(data), options.isMerge)))

    /** Keys are field paths ("documentos.dniFrente"); fails with NOT_FOUND if the document is missing. */
    fun update(data: Map<String, Any?>): Task<Void> {
        data.keys.forEach { splitFieldPath(it) }
        return firestore.commit(listOf(FirebaseFirestore.Write.Update(path, storedMap(data))))
    }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ firestore.read(this) }, { it.fields }, listener)

    override fun equals(other: Any?): Boolean =
        other is DocumentReference && other.firestore === firestore && other.path == path

    override fun hashCode(): Int = path.hashCode()
}
