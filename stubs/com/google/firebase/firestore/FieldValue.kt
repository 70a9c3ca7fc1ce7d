// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

/** A value that is worked out from the field's current value when the write is applied. */
abstract class FieldValue internal constructor() {

    internal abstract fun applyTo(current: Any?): Any?

    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        // Adds each element that the array does not hold yet; a field that is not an array
        // becomes an array of the elements.
        override fun applyTo(current: Any?): Any? {
            val out = ArrayList((current as? List<*>) ?: emptyList<Any?>())
            for (e in elements) if (out.none { valuesEqual(it, e) }) out += e
            return out
        }
    }

    companion object {
        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue =
            ArrayUnion(elements.map { toStored(it, inArray = true) })
    }
}
