// Part of the Cloud Storage for Firebase stand-in, written for this app (not Google's code).
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.util.concurrent.Executor

/** Receives the progress of an upload. */
fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

/**
 * An upload, already finished when the app gets it. The progress it went through is kept, and a
 * listener added with addOnProgressListener gets it at once, ending at the full size.
 */
class UploadTask internal constructor() : Task<UploadTask.TaskSnapshot>() {

    /**
     * Holds only the two byte counts, unlike Firebase's snapshot, which also gives the metadata
     * and upload session URI.
     */
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    private val source = TaskCompletionSource<TaskSnapshot>()
    private val task: Task<TaskSnapshot> get() = source.task
    private val progress = ArrayList<TaskSnapshot>()

    internal fun store(bytes: ByteArray, target: File) {
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, target.name + ".part")
        val total = bytes.size.toLong()
        progress += TaskSnapshot(0, total)
        temp.outputStream().use { out ->
            var done = 0
            while (done < bytes.size) {
                val n = minOf(CHUNK, bytes.size - done)
                out.write(bytes, done, n)
                done += n
                progress += TaskSnapshot(done.toLong(), total)
            }
        }
        if (!temp.renameTo(target)) {
            target.delete()
            if (!temp.renameTo(target)) throw StorageException("Could not store ${target.name}")
        }
        source.setResult(progress.last())
    }

    internal fun fail(e: Exception) {
        source.setException(e)
    }

    /**
     * Replays the recorded snapshots at once on the calling thread and keeps no listener;
     * Firebase's UploadTask instead reports progress while the upload runs, on the main thread by
     * default.
     */
    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>): UploadTask {
        progress.forEach { listener.onProgress(it) }
        return this
    }

    // Task: everything goes to the inner task of the TaskCompletionSource.
    override fun isComplete(): Boolean = task.isComplete
    override fun isSuccessful(): Boolean = task.isSuccessful
    /**
     * Stays false: this stub has no cancel(), pause() or resume(), which Firebase's UploadTask
     * offers.
     */
    override fun isCanceled(): Boolean = task.isCanceled
    override fun getResult(): TaskSnapshot = task.result
    override fun <X : Throwable?> getResult(exceptionType: Class<X>): TaskSnapshot = task.getResult(exceptionType)
    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(activity, listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(executor, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(activity, listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(executor, listener) }

    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnCompleteListener { listener.onComplete(this) } }
    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnCompleteListener(activity) { listener.onComplete(this) } }
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnCompleteListener(executor) { listener.onComplete(this) } }

    private companion object {
        const val CHUNK = 64 * 1024
    }
}
