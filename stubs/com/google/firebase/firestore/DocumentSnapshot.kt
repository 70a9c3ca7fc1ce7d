// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

/** A document as it was when read; [data] is null when the document does not exist. */
class DocumentSnapshot internal constructor(
    private val ref: DocumentReference,
    internal val fields: Map<String, Any?>?
) {
    val id: String get() = ref.id

    val reference: DocumentReference get() = ref

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any?>? get() = fields?.let { copyValue(it) as Map<String, Any?> }

    fun exists(): Boolean = fields != null

    /** Whether the field (a dotted path reaches into maps) exists. */
    fun contains(field: String): Boolean = fields != null && readPath(fields, field) !== Missing

    fun get(field: String): Any? = copyValue(raw(field))

    fun getString(field: String): String? = typed<String>(field)

    /** A Double is truncated, as Firestore does. */
    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getBoolean(field: String): Boolean? = typed<Boolean>(field)

    private fun raw(field: String): Any? {
        val v = readPath(fields ?: return null, field)
        return if (v === Missing) null else v
    }

    // Like Firestore, a field of another type is an error, not a null.
    private inline fun <reified T> typed(field: String): T? {
        val v = raw(field) ?: return null
        return v as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}
