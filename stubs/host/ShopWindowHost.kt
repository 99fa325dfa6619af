// The launcher: does the host's part and no more. It starts the backend stand-in on a free localhost
// port, points the Store's server setting at it, builds ShellActivity with Robolectric and shows its
// content in a window until the window is closed. Run with the pom's `start` profile.
package host

import android.content.Context
import androidx.activity.compose.HostedContent
import androidx.compose.ui.awt.ComposeWindow
import org.robolectric.RuntimeEnvironment
import backend.Backend
import com.prilebex.shoptracker.agent.ui.ShellActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

@RunWith(RobolectricTestRunner::class)
class ShopWindowHost {
    @Test
    fun run() {
        // RobolectricTestRunner sets java.awt.headless=true; undo it before anything asks AWT.
        System.setProperty("java.awt.headless", "false")
        val backend = Backend()
        backend.start()
        RuntimeEnvironment.getApplication().getSharedPreferences("store", Context.MODE_PRIVATE)
            .edit().putString("server", backend.baseUrl).commit()
        val activity = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        val closed = CountDownLatch(1)
        SwingUtilities.invokeAndWait {
            val w = ComposeWindow()
            w.title = "Horizon"
            w.setContent { activity.HostedContent() }
            w.setSize(420, 820)
            w.addWindowListener(object : java.awt.event.WindowAdapter() {
                override fun windowClosed(e: java.awt.event.WindowEvent) = closed.countDown()
            })
            w.defaultCloseOperation = javax.swing.WindowConstants.DISPOSE_ON_CLOSE
            w.isVisible = true
        }
        // The Store answers on Android's main thread, which is this one: keep it running.
        while (!closed.await(20, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        backend.stop()
    }
}
