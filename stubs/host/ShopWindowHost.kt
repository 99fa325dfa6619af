// The launcher: does the host's part and no more. It starts the backend stand-in on a free localhost
// port, points the Store's server setting at it, builds ShellActivity with Robolectric and shows its
// content in a window until the window is closed. A small "Phone" panel beside it does the phone's part:
// switching away and back, the network, the camera, install permission, and what the app opens or prints.
// Run with the pom's `start` profile.
package host

import android.content.Context
import android.os.Handler
import androidx.activity.compose.HostedContent
import androidx.compose.ui.awt.ComposeWindow
import org.robolectric.RuntimeEnvironment
import backend.Backend
import com.prilebex.shoptracker.agent.ui.ShellActivity
import device.BarcodeScanner
import device.ReceiptPrinter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

@RunWith(RobolectricTestRunner::class)
class ShopWindowHost {
    @Test
    fun run() {
        // RobolectricTestRunner sets java.awt.headless=true; undo it before anything asks AWT.
        System.setProperty("java.awt.headless", "false")
        val backend = Backend()
        val port = backend.start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("server", backend.baseUrl).commit()
        val controller = Robolectric.buildActivity(ShellActivity::class.java).setup()
        val activity = controller.get()
        val main = Handler(Looper.getMainLooper())
        var resumed = true
        val closed = CountDownLatch(1)
        val log = JTextArea(12, 28).apply { isEditable = false; lineWrap = true }
        lateinit var panel: JFrame
        SwingUtilities.invokeAndWait {
            val w = ComposeWindow()
            w.title = "Horizon"
            w.setContent { activity.HostedContent() }
            w.setSize(420, 820)
            w.addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) = closed.countDown()
            })
            // Switching to another window pauses the app, as a phone does; coming back resumes it.
            w.addWindowFocusListener(object : WindowAdapter() {
                override fun windowLostFocus(e: WindowEvent) {
                    if (e.oppositeWindow?.owner != w) main.post { if (resumed) { controller.pause(); resumed = false } }
                }
                override fun windowGainedFocus(e: WindowEvent) {
                    main.post { if (!resumed) { controller.resume(); resumed = true } }
                }
            })
            w.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            w.isVisible = true

            val network = JCheckBox("Network", true)
            network.addActionListener { if (network.isSelected) backend.start(port) else backend.stop() }
            val installs = JCheckBox("Allow installs from this app")
            installs.addActionListener {
                val allow = installs.isSelected
                main.post { shadowOf(app.packageManager).setCanRequestPackageInstalls(allow) }
            }
            val code = JTextField(16)
            val show = JButton("Show to the camera").apply { addActionListener { BarcodeScanner.feed(code.text.trim()) } }
            panel = JFrame("Phone").apply {
                contentPane = JPanel().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    listOf(network, installs, JLabel("Camera"), code, show, JLabel("What the app opens and prints"), JScrollPane(log))
                        .forEach { c -> add(c.apply { alignmentX = 0f }) }
                }
                pack()
                setLocation(w.x + w.width, w.y)
                isVisible = true
            }
        }
        // The Store answers on Android's main thread, which is this one: keep it running, and show what
        // the app hands to Android and what the printer gets.
        var receipts = 0
        while (!closed.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            val seen = mutableListOf<String>()
            while (true) {
                val i = shadowOf(app).nextStartedActivity ?: break
                seen += "Opens: ${i.action} ${i.data ?: ""}"
            }
            val printed = ReceiptPrinter.printed
            printed.drop(receipts).forEach { seen += "Printed:\n$it" }
            receipts = printed.size
            if (seen.isNotEmpty()) SwingUtilities.invokeLater { seen.forEach { log.append(it + "\n") } }
        }
        SwingUtilities.invokeAndWait { panel.dispose() }
        backend.stop()
    }
}
