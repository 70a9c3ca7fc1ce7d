// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The documents of one collection that pass every filter, in order, up to the limit. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    internal val filters: List<Filter> = emptyList(),
    internal val orders: List<Pair<String, Direction>> = emptyList(),
    internal val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    /** The field must exist and hold one of [values] (numbers compare by value: 1 == 1.0). */
    internal class Filter(private val field: String, private val values: List<Any?>) {
        fun matches(fields: Map<String, Any?>): Boolean {
            val v = readPath(fields, field)
            return v !== Missing && values.any { valuesEqual(it, v) }
        }
    }

    private fun copy(
        filters: List<Filter> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit
    ) = Query(firestore, collectionPath, filters, orders, limit)

    fun whereEqualTo(field: String, value: Any?): Query {
        splitFieldPath(field)
        return copy(filters = filters + Filter(field, listOf(toStored(value))))
    }

    /**
     * In this stub any number of values is accepted, unlike Firestore, which also rejects an 'in'
     * list longer than its allowed maximum.
     */
    fun whereIn(field: String, values: List<Any?>): Query {
        splitFieldPath(field)
        require(values.isNotEmpty()) { "Invalid Query. A non-empty array is required for 'in' filters." }
        return copy(filters = filters + Filter(field, values.map { toStored(it) }))
    }

    fun orderBy(field: String, direction: Direction): Query {
        splitFieldPath(field)
        return copy(orders = orders + (field to direction))
    }

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return copy(limit = limit)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.runQuery(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ firestore.runQuery(this) }, { snap -> snap.documents.map { it.id to it.fields } }, listener)
}
