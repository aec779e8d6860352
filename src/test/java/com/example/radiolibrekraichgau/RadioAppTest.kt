/*
 * Robolectric Compose tests that start MainActivity through launch() and show(), then check the
 * screen's texts, RadioService's stream status, posted notifications, started intents and the
 * requests a local Station received. Tests that need station data call startStation, which writes
 * library.json into a temporary folder and starts a Station serving it; stopStation shuts it after
 * every test. Timing tests turn off the Compose clock's auto-advance and mix real sleeps with
 * clock advances, while ShadowMediaPlayer.MediaInfo preparation delays decide when the stream
 * plays.
 */
package com.example.radiolibrekraichgau

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import phone.launch
import station.Station
import java.io.File
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RadioAppTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var station: Station? = null

    @After
    fun stopStation() {
        station?.stop()
    }

    // A library of artist, title, genre and infolink; the first entry is on air.
    private fun startStation() {
        val library = JSONArray()
        // Each entry lasts 600 s, so Zora's Beta stays on air for the first ten minutes after the
        // Station starts; the news entry and the two artists that differ only in case feed the
        // repertoire tests.
        listOf(
            listOf("Zora", "Beta", "Pop", "https://z.example/beta"),
            listOf("anna", "Lied", "Folk", ""),
            listOf("Anna", "Alpha", "Rock", "https://a.example/alpha"),
            listOf("Redaktion", "News", "Sprachbeitrag", "")
        ).forEach { (artist, title, genre, link) ->
            library.put(
                JSONObject().put("artist", artist).put("title", title).put("genre", genre).put("duration", 600)
                    .put("custom_fields", JSONObject().put("lizens", "CC BY").put("infolink", link))
            )
        }
        File(folder.root, "library.json").writeText(library.toString())
        station = Station(folder.root)
    }

    /**
     * launch() defaults to a network with internet and a stream that prepares without delay; the
     * content the activity stored through setContent is then composed in the test.
     */
    private fun ComposeUiTest.show(activity: MainActivity = launch()) = activity.also { setContent { it.content() } }

    /**
     * Polls real time for up to ten seconds; substring matching lets a prefix such as "Fehler beim
     * Laden: " match whatever follows it.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.openRepertoire() {
        onRoot().performTouchInput { swipeLeft() }
        // Three, not four: the news entry is expected to stay out of the list.
        waitForText("3 Einträge")
    }

    /**
     * An empty part matches any cover request for Zora's Beta; "reload=" matches only requests
     * carrying that text.
     */
    private fun requested(part: String) = station!!.requests.any { it.startsWith("/cover.php?track=Zora__Beta") && part in it }

    @Test
    fun launchShowsPlayerAndPlaysStream() = runComposeUiTest {
        show()
        onNodeWithText("Welle Musterland").assertExists()
        onNodeWithText("🔴 Live On Air").assertExists()
        assertEquals(StreamStatus.PLAYING, RadioService.getInstance()!!.getStreamStatus())
    }

    @Test
    fun coverClickPausesAndResumesStream() = runComposeUiTest {
        show()
        onNodeWithContentDescription("Welle Musterland Logo").performClick()
        onNodeWithText("⏸ Stream pausiert").assertExists()
        assertEquals(StreamStatus.BUFFERING, RadioService.getInstance()!!.getStreamStatus())
        onNodeWithContentDescription("Welle Musterland Logo").performClick()
        onNodeWithText("🔴 Live On Air").assertExists()
        assertEquals(StreamStatus.PLAYING, RadioService.getInstance()!!.getStreamStatus())
    }

    @Test
    fun withoutNetworkSearchesNetwork() = runComposeUiTest {
        show(launch(network = false))
        onNodeWithText("⚪ Suche Netz").assertExists()
    }

    @Test
    fun swipesBetweenCalendarPlayerAndRepertoire() = runComposeUiTest {
        val activity = show()
        onRoot().performTouchInput { swipeRight() }
        onNodeWithText(">> Zurück zum Player >>").assertExists()
        // Runs the posted work that adds the calendar's view, which the test then expects as the
        // first child of the content frame.
        shadowOf(Looper.getMainLooper()).idle()
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(CALENDAR_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.domStorageEnabled)
        assertEquals(android.graphics.Color.BLACK, shadowOf(web).backgroundColor)
        onRoot().performTouchInput { swipeLeft() }
        onNodeWithText("Welle Musterland").assertExists()
        onRoot().performTouchInput { swipeLeft() }
        onNodeWithText("Repertoire").assertExists()
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsCoverBesideText() = runComposeUiTest {
        show()
        val cover = onNodeWithContentDescription("Welle Musterland Logo").getBoundsInRoot()
        assertTrue(cover.right <= onNodeWithText("🔴 Live On Air").getBoundsInRoot().left)
    }

    @Test
    fun nowPlayingShowsTrackInPlayerAndNotification() = runComposeUiTest {
        startStation()
        show()
        waitForText("Beta")
        onNodeWithText("Zora").assertExists()
        onNodeWithText("CC BY").assertExists()
        val service = RadioService.getInstance()!!
        val extras = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.last().extras
        assertEquals("Beta", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Zora", extras.getString(Notification.EXTRA_TEXT))
        waitUntil(timeoutMillis = 10_000) { requested("") }
    }

    @Test
    fun repertoireListsSortedSearchableEntries() = runComposeUiTest {
        startStation()
        show()
        openRepertoire()
        onNodeWithText("Redaktion").assertDoesNotExist()
        // The library lists Zora, anna, Anna, yet the screen must show Alpha, Lied, Beta from top
        // to bottom, so the artists that differ only in case sit together ahead of Zora.
        val tops = listOf("Alpha", "Lied", "Beta").map { onNodeWithText(it).getBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
        // Typed in capitals, "FOLK" still finds the one entry whose genre is Folk.
        onNode(hasSetTextAction()).performTextInput("FOLK")
        onNodeWithText("1 Einträge").assertExists()
        onNodeWithText("Lied").assertExists()
        onNode(hasSetTextAction()).performTextReplacement("zzz")
        onNodeWithText("Keine Einträge gefunden").assertExists()
    }

    @Test
    fun repertoireShowsLoadError() = runComposeUiTest {
        // No Station is started here, so loading the repertoire fails.
        show()
        onRoot().performTouchInput { swipeLeft() }
        waitForText("Fehler beim Laden: ")
    }

    @Test
    fun rowClickOpensInfoLink() = runComposeUiTest {
        startStation()
        val activity = show()
        openRepertoire()
        onNodeWithText("Alpha").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://a.example/alpha", intent.dataString)
        onNodeWithText("Lied").performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        // From here a start that no app handles throws ActivityNotFoundException, which the
        // setContent stub turns into IllegalArgumentException; no activity may start and the list
        // must still be shown.
        shadowOf(activity.application).checkActivities(true)
        onNodeWithText("Alpha").performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        onNodeWithText("3 Einträge").assertExists()
    }

    @Test
    fun streamProblemShowsSearchingAfterTenSecondsOutsideTrackChangeGrace() = runComposeUiTest {
        // The Compose clock now moves only by advanceTimeBy, while Thread.sleep lets real time
        // pass for checks that measure it.
        mainClock.autoAdvance = false
        // A one-hour preparation delay keeps the stream from ever playing during the test.
        show(launch(MediaInfo(86_400_000, 3_600_000)))
        onNodeWithText("🔴 Live On Air").assertExists()
        Thread.sleep(10_500)
        mainClock.advanceTimeBy(3000)
        onNodeWithText("⚪ Suche Stream").assertExists()
        startStation()
        mainClock.advanceTimeBy(3000)
        // After the station starts, its track change must bring back Live On Air and keep it
        // through another 10.5 s of real time, though the stream still never plays.
        waitForText("🔴 Live On Air")
        mainClock.advanceTimeBy(3000)
        Thread.sleep(10_500)
        mainClock.advanceTimeBy(3000)
        onNodeWithText("🔴 Live On Air").assertExists()
    }

    @Test
    fun coverReloadsWhenStreamPlaysAgain() = runComposeUiTest {
        startStation()
        mainClock.autoAdvance = false
        // The stream prepares after 5 s, so the first cover request comes before playback and must
        // lack reload=.
        show(launch(MediaInfo(86_400_000, 5_000)))
        waitUntil(timeoutMillis = 10_000) { requested("") }
        assertTrue(!requested("reload="))
        // Moves the main looper's clock past the preparation delay, so the player starts and the
        // cover must be asked for again with reload=.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        mainClock.advanceTimeBy(3000)
        waitUntil(timeoutMillis = 10_000) { requested("reload=") }
    }
}
