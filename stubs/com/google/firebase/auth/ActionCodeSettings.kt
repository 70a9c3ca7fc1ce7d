// Part of the Firebase Authentication stand-in, written for this app (not Google's code).
package com.google.firebase.auth

/** Settings of a verification link; kept, but the stand-in's link does not depend on them. */
class ActionCodeSettings private constructor(
    internal val url: String?,
    internal val handleCodeInApp: Boolean,
    internal val androidPackageName: String?
) {
    class Builder internal constructor() {
        private var url: String? = null
        private var handleCodeInApp = false
        private var androidPackageName: String? = null

        fun setUrl(url: String): Builder = apply { this.url = url }

        fun setHandleCodeInApp(status: Boolean): Builder = apply { handleCodeInApp = status }

        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?): Builder =
            apply { androidPackageName = packageName }

        fun build(): ActionCodeSettings = ActionCodeSettings(url, handleCodeInApp, androidPackageName)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
