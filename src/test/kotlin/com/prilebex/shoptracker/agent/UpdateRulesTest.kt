/*
 * Runs UpdateDownloadWorker through WorkManager against the backend's /app/version, then checks
 * the worker's outcome and Updater.alreadyDownloaded. download starts the unique work with the
 * given or served sha256 and waits up to 10 seconds for the first finished WorkInfo on its flow.
 */
package com.prilebex.shoptracker.agent

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.prilebex.shoptracker.agent.data.Updater
import com.prilebex.shoptracker.agent.work.UpdateDownloadWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL
import java.security.MessageDigest

class UpdateRulesTest : AppTest() {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun download(sha256: String?, name: String): WorkInfo = runBlocking {
        val version = JSONObject(URL(backend.baseUrl + "/app/version").readText())
        UpdateDownloadWorker.start(context, version.getString("url"), sha256 ?: version.getString("sha256"), name)
        withTimeout(10_000) {
            WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(UpdateDownloadWorker.UNIQUE)
                .first { it.firstOrNull()?.state?.isFinished == true }.first()
        }
    }

    @Test fun aDownloadThatDoesNotMatchItsSha256FailsAndLeavesNoFile() {
        val info = download("00".repeat(32), "bad")
        assertEquals(WorkInfo.State.FAILED, info.state)
        assertEquals("The download did not match. Try again.", info.outputData.getString("error"))
        // A failed download leaves nothing for alreadyDownloaded to find under that name.
        assertNull(Updater.alreadyDownloaded(context, "bad", null))
    }

    @Test fun aFileAlreadyDownloadedIsFoundOnlyWhileItMatches() {
        val info = download(null, "good")
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        val file = File(info.outputData.getString("path")!!)
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        // The digest is passed uppercased and still matches, so the check ignores case. A
        // different sha256 gives null.
        assertEquals(file, Updater.alreadyDownloaded(context, "good", sha.uppercase()))
        assertNull(Updater.alreadyDownloaded(context, "good", "ab".repeat(32)))
    }
}
