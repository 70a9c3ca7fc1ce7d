// Part of the Cloud Functions for Firebase stand-in, written for this app (not Google's code).
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

fun Firebase.functions(region: String): FirebaseFunctions = FirebaseFunctions.getInstance(region)
