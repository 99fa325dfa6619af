package com.prilebex.shoptracker.agent

import android.content.Context
import android.os.Looper
import androidx.activity.compose.HostedContent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.android.controller.ActivityController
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
        prefs.edit().putString("token", api("/signin", JSONObject().put("email", email).put("password", "counter1")).getString("token")).commit()
    }

    /** Posts [body] to the backend as another device would. */
    fun api(path: String, body: JSONObject, token: String? = null): JSONObject {
        val c = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.reader().readText())
    }

    /** Launches the app as the launcher does and runs [block] on its content. */
    fun app(onlyCreated: Boolean = false, block: ComposeUiTest.(ActivityController<ShellActivity>) -> Unit) {
        val controller = Robolectric.buildActivity(ShellActivity::class.java)
        val activity = (if (onlyCreated) controller.create() else controller.setup()).get()
        runComposeUiTest {
            setContent { activity.HostedContent() }
            block(controller)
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
        // A lazy list holds only what is on screen: bring the text into view when a list has it.
        onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach {
            runCatching { onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(hasText(text, substring = substring)) }
        }
        Thread.sleep(20)
        waitForIdle()
    }
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.onAllNodesCount(text: String, substring: Boolean) =
    onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring)).fetchSemanticsNodes().size

/** Clicks the clickable thing that shows [text]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String) {
    see(text)
    val node = onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction()).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Types into the field that [label] names: the nearest one at or below it, starting at its left. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(label: String, value: String) {
    see(label)
    val at = onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().fetchSemanticsNode().positionInRoot
    val fields = onAllNodes(hasSetTextAction())
    val i = fields.fetchSemanticsNodes().withIndex()
        .filter { (_, f) -> f.positionInRoot.y >= at.y - 1 && f.positionInRoot.x <= at.x + 1 && f.positionInRoot.x + f.size.width > at.x }
        .minByOrNull { it.value.positionInRoot.y }?.index ?: error("no field under \"$label\" in " + onRoot().printToString())
    fields[i].performTextReplacement(value)
    waitForIdle()
}
