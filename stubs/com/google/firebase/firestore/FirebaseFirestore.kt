// Stand-in for Cloud Firestore, written for this app (not Google's code): an in-memory database
// for the process. Writes apply at once and their Tasks are already complete; snapshot listeners
// get the current state first and then every change, posted to the main thread.
// For tests: clearPersistence() empties the database and drops every listener.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseFirestore private constructor() {

    private val lock = Any()
    // Document path ("solicitudes/abc", "garantes/u1/resenas/r1") -> its fields, in stored form.
    // Stored maps are never changed in place: every write builds new ones.
    private val documents = HashMap<String, Map<String, Any?>>()
    private val registrations = ArrayList<Registration<*>>()
    private val mainThread by lazy { Handler(Looper.getMainLooper()) }

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, cleanPath(collectionPath))

    fun batch(): WriteBatch = WriteBatch(this)

    /**
     * Runs the function with the database held, so no other write comes between its reads and its
     * writes; then applies its writes together. If the function throws, nothing is written.
     */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> =
        synchronized(lock) {
            val transaction = Transaction(this)
            val result = try {
                updateFunction.apply(transaction)
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
            val committed = commit(transaction.writes)
            if (committed.isSuccessful) Tasks.forResult(result) else Tasks.forException(committed.exception!!)
        }

    /** Empties the database and removes every snapshot listener (used by tests between runs). */
    fun clearPersistence(): Task<Void> {
        synchronized(lock) {
            documents.clear()
            registrations.forEach { it.removed = true }
            registrations.clear()
        }
        return Tasks.forResult(null)
    }

    // ── Reads ───────────────────────────────────────────────────────────────

    internal fun read(ref: DocumentReference): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(ref, documents[ref.path]) }

    internal fun runQuery(query: Query): QuerySnapshot = synchronized(lock) {
        val prefix = query.collectionPath + "/"
        var docs = documents.entries
            .filter { it.key.startsWith(prefix) && it.key.indexOf('/', prefix.length) < 0 }
            .map { DocumentSnapshot(DocumentReference(this, it.key), it.value) }
            .filter { doc -> query.filters.all { it.matches(doc.fields!!) } }
        // Like Firestore: ordering by a field leaves out documents without it, and ties (or no
        // ordering at all) go by document id, in the direction of the last ordering.
        docs = docs.filter { doc -> query.orders.all { readPath(doc.fields!!, it.first) !== Missing } }
        val byId = Comparator<DocumentSnapshot> { a, b -> a.id.compareTo(b.id) }
        var comparator: Comparator<DocumentSnapshot>? = null
        for ((field, direction) in query.orders) {
            val one = Comparator<DocumentSnapshot> { a, b ->
                compareStored(readPath(a.fields!!, field), readPath(b.fields!!, field))
            }.let { if (direction == Query.Direction.DESCENDING) it.reversed() else it }
            comparator = comparator?.then(one) ?: one
        }
        val idOrder = if (query.orders.lastOrNull()?.second == Query.Direction.DESCENDING) byId.reversed() else byId
        docs = docs.sortedWith(comparator?.then(idOrder) ?: idOrder)
        query.limit?.let { docs = docs.take(minOf(it, Int.MAX_VALUE.toLong()).toInt()) }
        QuerySnapshot(docs)
    }

    // ── Writes ──────────────────────────────────────────────────────────────

    internal sealed class Write(val path: String) {
        class Set(path: String, val data: Map<String, Any?>, val merge: Boolean) : Write(path)
        class Update(path: String, val fields: Map<String, Any?>) : Write(path)
    }

    /** Applies all writes or none; an update of a missing document fails with NOT_FOUND. */
    internal fun commit(writes: List<Write>): Task<Void> {
        synchronized(lock) {
            val staged = LinkedHashMap<String, Map<String, Any?>>()
            for (w in writes) {
                val current = staged[w.path] ?: documents[w.path]
                staged[w.path] = when (w) {
                    is Write.Set -> applyFields(if (w.merge) current else null, w.data, w.merge)
                    is Write.Update -> {
                        if (current == null) {
                            return Tasks.forException(FirebaseFirestoreException(
                                "No document to update: ${w.path}", FirebaseFirestoreException.Code.NOT_FOUND))
                        }
                        w.fields.entries.fold(current) { doc, (fieldPath, value) ->
                            writePath(doc, splitFieldPath(fieldPath), value)
                        }
                    }
                }
            }
            documents.putAll(staged)
            registrations.forEach { it.refresh() }
        }
        return Tasks.forResult(null)
    }

    // ── Listeners ───────────────────────────────────────────────────────────

    internal fun <T> listen(read: () -> T, content: (T) -> Any?, listener: EventListener<T>): ListenerRegistration {
        val registration = Registration(read, content, listener)
        synchronized(lock) {
            registrations += registration
            registration.refresh()
        }
        return registration
    }

    private inner class Registration<T>(
        private val read: () -> T,
        private val content: (T) -> Any?,
        private val listener: EventListener<T>
    ) : ListenerRegistration {
        @Volatile var removed = false
        private var last: Any? = Missing   // content of the last result handed out

        // Called under the lock, at registration and after every write.
        fun refresh() {
            val value = read()
            val now = content(value)
            if (now == last) return
            last = now
            mainThread.post { if (!removed) listener.onEvent(value, null) }
        }

        override fun remove() {
            removed = true
            synchronized(lock) { registrations.remove(this) }
        }
    }

    companion object {
        private val single by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = single

        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()

        internal fun autoId(): String = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

        internal fun cleanPath(path: String): String {
            val clean = path.split('/').filter { it.isNotEmpty() }.joinToString("/")
            require(clean.isNotEmpty()) { "Invalid path: a collection or document path must not be empty." }
            return clean
        }
    }
}
