package id.valdemex.dbeacon

import android.widget.ProgressBar
import android.widget.TextView
import id.valdemex.dbeacon.presentation.BeaconActivity
import id.valdemex.dbeacon.presentation.BlankActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BlankActivityTest {
    @Test
    fun launcherOpensWithItsViews() {
        Phone.start()
        val activity = Robolectric.buildActivity(BlankActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<TextView>(R.id.textView3))
        assertNotNull(activity.findViewById<ProgressBar>(R.id.progressBar))
    }

    @Test
    fun aSplashRecreatedWhileDownloadingStillOpensTheMainScreen() {
        Phone.start()
        // A server that takes the download request and does not answer while the screen turns.
        val server = ServerSocket(ApiStub.PORT, 50, InetAddress.getLoopbackAddress())
        val held = CopyOnWriteArrayList<Socket>()
        thread { runCatching { while (true) held += server.accept() } }
        val splash = Robolectric.buildActivity(BlankActivity::class.java).setup()
        // The test waits for the status text to start with that prefix, so the recreate happens
        // while the download is in progress.
        Phone.runUntil(10) { splash.get().findViewById<TextView>(R.id.textView3).text.takeIf { it.startsWith("Mengunduh") } }
        splash.recreate()
        // Closing the server and the held sockets ends the hanging request with an error. The
        // recreated splash must still move on from there.
        server.close()
        held.forEach { it.close() }
        // After recreate, splash.get() returns the new instance, so the started activity is read
        // from the recreated splash.
        val next = Phone.runUntil(30) { shadowOf(splash.get()).nextStartedActivity }
        assertEquals(BeaconActivity::class.java.name, next?.component?.className)
    }
}
