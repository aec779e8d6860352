// Stand-in for the phone, run by the README's start command: MainActivity launched under Robolectric
// with the station stand-in serving a data folder, the stream handed to ShadowMediaPlayer and a network
// with internet, its content shown in a desktop window while the main looper runs.
package phone

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.awt.ComposePanel
import com.example.radiolibrekraichgau.MainActivity
import com.example.radiolibrekraichgau.RadioService
import com.example.radiolibrekraichgau.STREAM_URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import station.Station
import java.io.File
import java.time.Duration
import javax.swing.JFrame
import javax.swing.SwingUtilities

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun run() {
        System.setProperty("java.awt.headless", "false")
        System.setProperty("compose.swing.render.on.graphics", "true")
        val station = Station(File(System.getProperty("station.data") ?: "stubs/station-data"))
        val activity = launch()
        val frame = JFrame("Welle Musterland")
        SwingUtilities.invokeAndWait {
            frame.contentPane.add(ComposePanel().apply { setContent { activity.content() } })
            frame.setSize(540, 1000)
            frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            frame.isVisible = true
        }
        while (frame.isDisplayable) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        station.stop()
    }
}

// The host's part of a start: the stream and the network as the phone has them, MainActivity
// launched, and the service that it started created as Android would.
fun launch(
    stream: ShadowMediaPlayer.MediaInfo = ShadowMediaPlayer.MediaInfo(86_400_000, 0),
    network: Boolean = true
): MainActivity {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), stream)
    val app = RuntimeEnvironment.getApplication()
    if (network) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    Robolectric.buildService(RadioService::class.java, shadowOf(app).nextStartedService).create()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}
