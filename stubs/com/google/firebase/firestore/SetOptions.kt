// Part of the Cloud Firestore stand-in, written for this app (not Google's code).
package com.google.firebase.firestore

class SetOptions private constructor(internal val isMerge: Boolean) {
    companion object {
        /** set() then merges the given fields (nested maps too) into the existing document. */
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
