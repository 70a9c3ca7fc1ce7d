// Part of the Cloud Firestore stand-in, written for this app (not Google's code): how values are
// stored, read by dotted field path, merged, compared and copied.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** Marks a field that does not exist (a stored null is a value). */
internal object Missing

/**
 * The stored form of a value, as Firestore keeps it: Int/Short/Byte become Long, Float becomes
 * Double, maps and lists are copied, so later changes by the caller do not reach the database.
 * A FieldValue is kept as it is, to be applied when written; inside an array it is refused.
 */
internal fun toStored(value: Any?, inArray: Boolean = false): Any? = when (value) {
    null, is Boolean, is String, is Long, is Double, is Timestamp -> value
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> storedMap(value, inArray)
    is List<*> -> value.map { toStored(it, inArray = true) }
    is Array<*> -> value.map { toStored(it, inArray = true) }
    is FieldValue -> {
        require(!inArray) { "Invalid data. FieldValue.arrayUnion() is not supported inside arrays" }
        value
    }
    else -> throw IllegalArgumentException(
        "Invalid data. Unsupported type: ${value.javaClass.name}")
}

internal fun storedMap(map: Map<*, *>, inArray: Boolean = false): Map<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    for ((k, v) in map) {
        require(k is String) { "Invalid data. Map keys must be strings" }
        out[k] = toStored(v, inArray)
    }
    return out
}

/** New fields of a document after writing [new] over [old]; with [merge], nested maps are merged. */
@Suppress("UNCHECKED_CAST")
internal fun applyFields(old: Map<String, Any?>?, new: Map<String, Any?>, merge: Boolean): Map<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    if (merge && old != null) out.putAll(old)
    for ((key, value) in new) out[key] = applyValue(if (merge) old?.get(key) else null, value, merge)
    return out
}

@Suppress("UNCHECKED_CAST")
private fun applyValue(old: Any?, new: Any?, merge: Boolean): Any? = when {
    new is FieldValue -> new.applyTo(old)
    new is Map<*, *> -> {
        val oldMap = if (merge && new.isNotEmpty()) old as? Map<String, Any?> else null
        applyFields(oldMap, new as Map<String, Any?>, merge && oldMap != null)
    }
    else -> new
}

internal fun splitFieldPath(path: String): List<String> {
    val segments = path.split('.')
    require(segments.all { it.isNotEmpty() }) { "Invalid field path ($path)." }
    return segments
}

/** [doc] with the field at [segments] set to [value]; missing or non-map parents become maps. */
@Suppress("UNCHECKED_CAST")
internal fun writePath(doc: Map<String, Any?>, segments: List<String>, value: Any?): Map<String, Any?> {
    val out = LinkedHashMap(doc)
    val key = segments.first()
    out[key] = if (segments.size == 1) {
        applyValue(doc[key], value, merge = false)
    } else {
        writePath(doc[key] as? Map<String, Any?> ?: emptyMap(), segments.drop(1), value)
    }
    return out
}

/** The value at a dotted field path ("documentos.dniFrente"), or [Missing]. */
internal fun readPath(fields: Map<String, Any?>, path: String): Any? {
    var current: Any? = fields
    for (segment in path.split('.')) {
        val map = current as? Map<*, *> ?: return Missing
        if (!map.containsKey(segment)) return Missing
        current = map[segment]
    }
    return current
}

/** Equality as Firestore queries see it: numbers by value, whatever their type (1 == 1.0). */
internal fun valuesEqual(a: Any?, b: Any?): Boolean = when {
    a is Long && b is Long -> a == b
    a is Number && b is Number -> a.toDouble() == b.toDouble()
    a is Map<*, *> && b is Map<*, *> ->
        a.size == b.size && a.all { (k, v) -> b.containsKey(k) && valuesEqual(v, b[k]) }
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { valuesEqual(a[it], b[it]) }
    else -> a == b
}

/** Order as Firestore sorts values: null, booleans, numbers, timestamps, strings, arrays, maps. */
internal fun compareStored(a: Any?, b: Any?): Int {
    val rank = typeRank(a).compareTo(typeRank(b))
    if (rank != 0) return rank
    return when {
        a is Boolean && b is Boolean -> a.compareTo(b)
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        a is String && b is String -> a.compareTo(b)
        a is List<*> && b is List<*> -> {
            for (i in 0 until minOf(a.size, b.size)) {
                val c = compareStored(a[i], b[i])
                if (c != 0) return c
            }
            a.size.compareTo(b.size)
        }
        a is Map<*, *> && b is Map<*, *> -> {
            val ea = a.entries.sortedBy { it.key as String }
            val eb = b.entries.sortedBy { it.key as String }
            for (i in 0 until minOf(ea.size, eb.size)) {
                val c = (ea[i].key as String).compareTo(eb[i].key as String)
                    .takeIf { it != 0 } ?: compareStored(ea[i].value, eb[i].value)
                if (c != 0) return c
            }
            ea.size.compareTo(eb.size)
        }
        else -> 0
    }
}

private fun typeRank(v: Any?): Int = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is List<*> -> 5
    is Map<*, *> -> 6
    else -> 7
}

/** A fresh copy handed to the app, as Firestore gives new maps and lists on every read. */
internal fun copyValue(v: Any?): Any? = when (v) {
    is Map<*, *> -> HashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k as String] = copyValue(x) } }
    is List<*> -> v.mapTo(ArrayList()) { copyValue(it) }
    else -> v
}
