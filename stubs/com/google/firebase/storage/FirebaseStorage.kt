// Stand-in for Cloud Storage for Firebase, written for this app (not Google's code): uploaded
// bytes are kept in a folder of the app's own, <filesDir>/storage-standin/<path>, and a
// download URL is the file: URI of the stored file (Coil can show it). Tasks are already complete.
package com.google.firebase.storage

import android.app.Application
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class FirebaseStorage private constructor() {

    /** The root of the bucket; use child(path) to name a file. */
    val reference: StorageReference get() = StorageReference("")

    companion object {
        private val single by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = single

        // The stand-in has no Context of its own: the running Application is found through
        // ActivityThread (it works on a device and under Robolectric).
        internal fun application(): Application =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
                ?: throw IllegalStateException("No running Application")

        internal fun fileFor(path: String): File = File(File(application().filesDir, "storage-standin"), path)
    }
}

class StorageReference internal constructor(private val path: String) {

    fun child(pathString: String): StorageReference =
        StorageReference("$path/$pathString".split('/').filter { it.isNotEmpty() && it != "." && it != ".." }.joinToString("/"))

    /** Uploads the content behind [uri], read through the app's ContentResolver. */
    fun putFile(uri: Uri): UploadTask = upload {
        FirebaseStorage.application().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw StorageException("Could not read $uri")
    }

    fun putBytes(bytes: ByteArray): UploadTask {
        val copy = bytes.copyOf()
        return upload { copy }
    }

    /** The file: URI of the stored object; fails if nothing was uploaded at this path. */
    val downloadUrl: Task<Uri>
        get() {
            val file = if (path.isEmpty()) null else FirebaseStorage.fileFor(path)
            return if (file != null && file.isFile) Tasks.forResult(Uri.fromFile(file))
            else Tasks.forException(StorageException("Object does not exist at location."))
        }

    private fun upload(read: () -> ByteArray): UploadTask {
        val task = UploadTask()
        try {
            require(path.isNotEmpty()) { "Cannot upload to the root reference" }
            task.store(read(), FirebaseStorage.fileFor(path))
        } catch (e: Exception) {
            task.fail(e as? StorageException ?: StorageException(e.message ?: "An unknown error occurred", e))
        }
        return task
    }
}

/** Failure of a Storage call. */
class StorageException internal constructor(message: String, cause: Throwable? = null) : Exception(message, cause)
