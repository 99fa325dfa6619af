package com.prilebex.shoptracker.agent

import android.content.Context
import android.os.Looper
import androidx.activity.compose.HostedContent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.v2.runComposeUiTest
import org.robolectric.RuntimeEnvironment
import backend.Backend
import com.prilebex.shoptracker.agent.ui.ShellActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Starts the backend stand-in for each test and drives ShellActivity's content by its text. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("store", Context.MODE_PRIVATE)

    @Before fun startBackend() {
        backend = Backend()
        backend.start()
        prefs.edit().putString("server", backend.baseUrl).commit()
    }

    @After fun stopBackend() = backend.stop()

    /** Signs in on the backend directly and keeps the token, as a session saved by an earlier run. */
    fun savedSession(email: String) {
        val c = URL(backend.baseUrl + "/signin").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("email", email).put("password", "counter1").toString().toByteArray()) }
        prefs.edit().putString("token", JSONObject(c.inputStream.reader().readText()).getString("token")).commit()
    }

    /** Launches the app as the launcher does and runs [block] on its content. */
    fun app(onlyCreated: Boolean = false, block: ComposeUiTest.(ShellActivity) -> Unit) {
        val controller = Robolectric.buildActivity(ShellActivity::class.java)
        val activity = (if (onlyCreated) controller.create() else controller.setup()).get()
        runComposeUiTest {
            setContent { activity.HostedContent() }
            block(activity)
        }
    }
}

/** Lets the Store's answers reach the main thread until [text] shows. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.see(text: String, substring: Boolean = false) {
    val end = System.currentTimeMillis() + 10_000
    while (onAllNodesCount(text, substring) == 0) {
        check(System.currentTimeMillis() < end) { "\"$text\" never showed in " + onRoot().printToString() }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
        waitForIdle()
    }
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.onAllNodesCount(text: String, substring: Boolean) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String) { see(text); onNodeWithText(text).performClick(); waitForIdle() }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(label: String, value: String) { see(label); onNodeWithText(label).performTextInput(value) }
