/*
 * Downloads an app update over HTTP into a temporary ".part" file next to the path that
 * Updater.apkFile gives, and moves it onto that path only once an optional SHA-256 check passes.
 * start puts url, sha256 and name into the input data, and doWork reads them back. start queues
 * the work under one unique name with REPLACE, so a new call cancels any download still running.
 * Failures that doWork handles end as a failure result with a readable message under "error".
 * Success returns the final path under "path".
 */
package com.prilebex.shoptracker.agent.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prilebex.shoptracker.agent.data.Updater
import com.prilebex.shoptracker.agent.data.sha256Hex
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads an update of the app in the background, to where [Updater] looks for it.
 * Reports "progress" (0..1) while it runs; ends with "path" on success or "error" on failure.
 */
class UpdateDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val url = inputData.getString("url") ?: return failed("There is no address to download the update from.")
        val sha256 = inputData.getString("sha256")
        // A missing name falls back to "update", so the download still has a place to land.
        val dest = Updater.apkFile(applicationContext, inputData.getString("name") ?: "update")
        // The directory must exist before createTempFile, which throws if its directory is
        // missing.
        dest.parentFile!!.mkdirs()
        // The temporary file sits in the same directory as dest, so the later renameTo only moves
        // it within that directory.
        val part = File.createTempFile("download", ".part", dest.parentFile)
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            if (c.responseCode !in 200..299) return failed("The update is not there to download. Try again later.")
            // This is -1 when the server sends no length, and then no progress is reported.
            val total = c.contentLengthLong
            c.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        // This lets a REPLACE or cancel stop the loop between chunks. The
                        // CancellationException it throws is not an IOException, so it passes the
                        // catch, and the finally block still removes the partial file.
                        currentCoroutineContext().ensureActive()
                        // For example, 32768 of 131072 bytes gives a progress of 0.25.
                        if (total > 0) setProgress(workDataOf("progress" to downloaded.toFloat() / total))
                    }
                }
            }
            c.disconnect()
            // Upper- and lower-case hex both match. With no hash given, the file is kept
            // unchecked.
            if (sha256 != null && !sha256Hex(part).equals(sha256, ignoreCase = true)) {
                return failed("The download did not match. Try again.")
            }
            // Any earlier file at dest is removed first, because File.renameTo onto an existing
            // file fails on some platforms.
            dest.delete()
            if (!part.renameTo(dest)) return failed("The update could not be kept on the phone. Try again.")
            return Result.success(workDataOf("path" to dest.absolutePath))
        } catch (e: IOException) {
            return failed("The download stopped. Check the connection and try again.")
        } finally {
            // After a successful rename this path no longer exists, so this only clears a file
            // left behind by a failure or cancellation.
            part.delete()
        }
    }

    private fun failed(why: String) = Result.failure(workDataOf("error" to why))

    companion object {
        const val UNIQUE = "update-download"

        /** Starts downloading the update [name] from [url], in place of any download still running. */
        fun start(context: Context, url: String, sha256: String?, name: String) {
            val request = OneTimeWorkRequestBuilder<UpdateDownloadWorker>()
                .setInputData(workDataOf("url" to url, "sha256" to sha256, "name" to name))
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
