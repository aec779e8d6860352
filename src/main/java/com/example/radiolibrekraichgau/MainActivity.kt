/*
 * Builds a radio player's Compose UI with three pages switched by horizontal swipes: a player in
 * the middle, a web calendar to its left and a searchable repertoire list to its right. RadioApp
 * runs a three-second polling loop. Each pass reads network state and the RadioService's stream
 * status, fetches the now-playing track, passes track changes to the service and records
 * timestamps that decide when a searching-stream status appears. The play toggle on the cover
 * changes state in RadioApp, and a keyed effect forwards it to the service. Loaders parse JSON on
 * the IO dispatcher, and the repertoire is fetched again each time its page is composed.
 */
package com.example.radiolibrekraichgau

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * Endpoints read by the repertoire loader and the calendar WebView; the now-playing address is
 * written inline in loadNowPlaying.
 */
const val REPERTOIRE_URL = "https://sender.example/radioboss_proxy.php"
const val CALENDAR_URL = "https://sender.example/kalender/kalender.php"
const val STREAM_URL = "https://stream.sender.example/stream.aac"

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the playback service before the UI is set; the UI reaches it only through
        // RadioService.getInstance(), and every such call is skipped while that returns null.
        startForegroundService(Intent(this, RadioService::class.java))
        setContent { RadioApp() }
    }
}

@Composable
fun RadioApp() {
    val context = LocalContext.current

    // Page index used by the swipe handler and the page switch below: -1 is the calendar, 0 the
    // player and 1 the repertoire.
    var page by remember { mutableIntStateOf(0) }
    var track by remember {
        mutableStateOf(
            TrackInfo()
        )
    }

    // Starts as true, so the keyed effect further down tells the service to play on first
    // composition.
    var isPlaying by remember { mutableStateOf(true) }
    var hasNetwork by remember { mutableStateOf(isNetworkAvailable(context)) }
    var streamStatus by remember {
        // Takes the service's current status if an instance exists, otherwise assumes BUFFERING
        // until the polling loop reads a real value.
        mutableStateOf(RadioService.getInstance()?.getStreamStatus() ?: StreamStatus.BUFFERING)
    }
    // Zero means no reload yet, and buildReloadCoverUrl then leaves the cover URL unchanged; any
    // other value is the time the stream last switched to PLAYING.
    var coverReload by remember { mutableLongStateOf(0L) }
    // Starts at BUFFERING, so the first poll that sees PLAYING counts as a transition and bumps
    // coverReload.
    var lastStreamStatus by remember { mutableStateOf(StreamStatus.BUFFERING) }
    // Time at which a wanted but not playing stream was first seen in the current stretch, or 0
    // when there is no problem.
    var streamProblemSince by remember { mutableLongStateOf(0L) }
    var lastTrackKey by remember { mutableStateOf("") }
    // Zero means no track change has been seen yet, which keeps the grace-time check below
    // inactive.
    var lastTrackChangeAt by remember { mutableLongStateOf(0L) }
    // Refreshed only by the polling loop, so the time-based flags derived below change at most
    // once per three-second pass.
    var nowForStatus by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, so a single loop runs for as long as RadioApp stays in composition and is
    // cancelled with it at a delay or suspending call.
    LaunchedEffect(Unit) {
        while (true) {
            nowForStatus = System.currentTimeMillis()
            val networkNow = isNetworkAvailable(context)
            hasNetwork = networkNow

            RadioService.getInstance()?.let { service ->
                streamStatus = service.getStreamStatus()
            }

            // Fires only on the pass where the status changes to PLAYING, so the cover is
            // re-requested once per reconnect and not on every pass.
            if (lastStreamStatus != StreamStatus.PLAYING && streamStatus == StreamStatus.PLAYING) {
                coverReload = System.currentTimeMillis()
            }

            lastStreamStatus = streamStatus

            // The problem timer runs only while the user wants playback and the network is up;
            // pausing or losing the network resets it, so those cases get their own status text
            // instead.
            if (isPlaying && networkNow && streamStatus != StreamStatus.PLAYING) {
                // Keeps the first detection time, so the timer is not pushed forward on later
                // passes of the same stretch.
                if (streamProblemSince == 0L) {
                    streamProblemSince = System.currentTimeMillis()
                }
            } else {
                streamProblemSince = 0L
            }

            if (networkNow) {
                try {
                    // A failing request or JSON error is caught below and ignored, leaving the
                    // current track in place until a later pass succeeds.
                    val newTrack = loadNowPlaying()

                    // Responses with a blank title are skipped entirely, including the status
                    // re-read.
                    if (newTrack.title.isNotBlank()) {
                        // Artist and title joined with the same separator loadNowPlaying uses for
                        // its cover key, e.g. artist "A" and title "B" give "A__B".
                        val newTrackKey = "${newTrack.artist}__${newTrack.title}"

                        // Only a new artist/title pair replaces the track and notifies the
                        // service, so repeated answers for the same song cause no recomposition or
                        // service update.
                        if (newTrackKey != lastTrackKey) {
                            lastTrackKey = newTrackKey
                            lastTrackChangeAt = System.currentTimeMillis()
                            // A new title restarts the problem timer, so a stall has to last 10
                            // seconds from this point before it shows.
                            streamProblemSince = 0L
                            track = newTrack
                            RadioService.getInstance()?.updateTrack(track)
                        }

                        // Reads the status again after the network call, which may have taken a
                        // while, so the displayed status is not stale.
                        RadioService.getInstance()?.let { service ->
                            streamStatus = service.getStreamStatus()
                        }
                    }
                } catch (_: Exception) {
                }
            }

            delay(3000)
        }
    }

    // Runs on first composition and whenever isPlaying changes, forwarding the toggle to the
    // service if one exists.
    LaunchedEffect(isPlaying) {
        RadioService.getInstance()?.setRadioPlaying(isPlaying)
    }

    // Only the displayed copy gets the reload parameter; track itself keeps the plain URL, so the
    // parameter is never appended twice.
    val displayTrack = track.copy(
        coverUrl = buildReloadCoverUrl(track.coverUrl, coverReload)
    )

    // True for 20 s after a title change. Example: a change at t=100000 keeps it active until
    // nowForStatus reaches 120000.
    val titleChangeGraceTimeActive =
        lastTrackChangeAt > 0L && nowForStatus - lastTrackChangeAt < 20000L
    // Shows the searching-stream status only after more than 10 s of a wanted, networked,
    // non-playing stream outside the grace time. Example: problem since t=50000, last title change
    // at t=20000, now t=61000 gives 11000 > 10000 and grace inactive, so true.
    val showSearchingStream = isPlaying &&
            hasNetwork &&
            streamStatus != StreamStatus.PLAYING &&
            streamProblemSince > 0L &&
            !titleChangeGraceTimeActive &&
            nowForStatus - streamProblemSince > 10000L

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // Local to the gesture coroutine and cleared on each drag start, so one drag can
                // change the page at most once.
                var swipeDone = false

                // dragAmount is the movement of a single drag event, not the total drag, so a
                // swipe triggers only when one event moves more than 40 px.
                detectHorizontalDragGestures(
                    onDragStart = { swipeDone = false },
                    onHorizontalDrag = { _, dragAmount ->
                        // Nach links wischen: Player -> Repertoire, Kalender -> Player
                        if (!swipeDone && dragAmount < -40f) {
                            // Left swipe: calendar goes to player, player to repertoire, and the
                            // repertoire stays where it is.
                            page = when (page) {
                                -1 -> 0
                                0 -> 1
                                else -> 1
                            }
                            swipeDone = true
                        }

                        // Nach rechts wischen: Player -> Kalender, Repertoire -> Player
                        if (!swipeDone && dragAmount > 40f) {
                            // Right swipe: player goes to calendar, repertoire to player, and the
                            // calendar stays where it is.
                            page = when (page) {
                                0 -> -1
                                1 -> 0
                                else -> -1
                            }
                            swipeDone = true
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        when (page) {
            -1 -> CalendarScreen()
            0 -> PlayerScreen(
                track = displayTrack,
                isPlaying = isPlaying,
                hasNetwork = hasNetwork,
                showSearchingStream = showSearchingStream,
                onToggle = { isPlaying = !isPlaying }
            )
            1 -> RepertoireScreen()
        }
    }
}

/**
 * Appends a reload query parameter so a reconnect gives the cover a different URL and it is
 * requested again.
 */
fun buildReloadCoverUrl(url: String, reload: Long): String {
    // A blank URL stays blank, so CoverImage shows only the logo.
    if (url.isBlank()) return ""
    if (reload == 0L) return url

    // Picks the separator from an existing query. Example: "a?b=1" with reload 7 gives
    // "a?b=1&reload=7", while "a" gives "a?reload=7".
    return if (url.contains("?")) {
        url + "&reload=" + reload
    } else {
        url + "?reload=" + reload
    }
}


@Composable
fun CalendarScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The factory runs only when the view is first created, so the page is loaded once each
        // time the calendar page enters composition, not on every recomposition.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Setting a WebViewClient keeps link navigation inside this view instead of
                    // handing it to a browser.
                    webViewClient = WebViewClient()
                    settings.domStorageEnabled = true
                    setBackgroundColor(android.graphics.Color.BLACK)
                    loadUrl(CALENDAR_URL)
                }
            },
            modifier = Modifier
                .padding(top = 30.dp)
                .weight(1f)
                .fillMaxWidth()
        )

        // Plain text only; returning to the player happens through the swipe handler in RadioApp.
        Text(
            text = ">> Zurück zum Player >>",
            color = Color.Yellow,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(12.dp)
        )
    }
}

@Composable
fun PlayerScreen(
    track: TrackInfo,
    isPlaying: Boolean,
    hasNetwork: Boolean,
    showSearchingStream: Boolean,
    onToggle: () -> Unit
) {
    val config = LocalConfiguration.current

    // Both layouts take the same arguments and differ only in arrangement and sizes.
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        LandscapeLayout(track, isPlaying, hasNetwork, showSearchingStream, onToggle)
    } else {
        PortraitLayout(track, isPlaying, hasNetwork, showSearchingStream, onToggle)
    }
}
@Composable
fun RepertoireScreen() {
    // Kept with remember inside this screen, so the list is discarded when the user swipes away
    // and fetched again on return.
    var items by remember { mutableStateOf<List<RepertoireItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf("") }
    var searchText by remember { mutableStateOf("") }

    // Loads once per composition of this screen. On failure the exception message is shown and the
    // list is cleared, and in both cases the loading flag ends.
    LaunchedEffect(Unit) {
        try {
            items = loadRepertoire()
            errorText = ""
        } catch (e: Exception) {
            errorText = "Fehler beim Laden: ${e.message}"
            items = emptyList()
        }
        isLoading = false
    }

    // Case-insensitive substring search over five fields joined by spaces, so a query can span
    // fields. Example: "abc xyz" matches artist "ABC" with title "XYZ". An empty query matches
    // every item.
    val filteredItems = items.filter { item ->
        val searchableText = listOf(
            item.artist,
            item.title,
            item.album,
            item.genre,
            item.license
        ).joinToString(" ").lowercase()

        searchableText.contains(searchText.lowercase())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(start = 18.dp, end = 18.dp, top = 40.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Repertoire",
            color = Color.Yellow,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(12.dp))

        TextField(
            value = searchText,
            onValueChange = { searchText = it },
            placeholder = { Text("Suchen...") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.Yellow,
                unfocusedTextColor = Color.Yellow,
                focusedContainerColor = Color(0xFF222222),
                unfocusedContainerColor = Color(0xFF222222),
                cursorColor = Color.Yellow
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Checked in order: loading first, then an error, then an empty result, and only then the
        // count and list.
        if (isLoading) {
            Text(text = "Lade Repertoire...", color = Color.White, fontSize = 22.sp)
        } else if (errorText.isNotBlank()) {
            Text(text = errorText, color = Color.Red, fontSize = 18.sp)
        } else if (filteredItems.isEmpty()) {
            Text(text = "Keine Einträge gefunden", color = Color.White, fontSize = 20.sp)
        } else {
            Text(
                text = "${filteredItems.size} Einträge",
                color = Color.Gray,
                fontSize = 16.sp
            )

            Spacer(modifier = Modifier.height(8.dp))

            // weight(1f) gives the list the height left over, so the text below stays on screen.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                items(filteredItems) { item ->
                    RepertoireRow(item)
                }
            }

            Text(
                text = "<< Zurück zum Player <<",
                color = Color.Yellow,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

@Composable
fun RepertoireRow(song: RepertoireItem) {
    // Opens the item's link when the row is tapped.
    val uriHandler = LocalUriHandler.current

    // Modifier order matters: the outer vertical padding leaves gaps between cards, the background
    // and click area cover the card, and the inner 12 dp padding sits inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(Color(0xFF1A1A1A), RoundedCornerShape(10.dp))
            .clickable {
                // Rows without a link ignore taps, and an IllegalArgumentException from opening
                // the link is caught so the tap does nothing.
                if (song.infoLink.isNotBlank()) {
                    try {
                        uriHandler.openUri(song.infoLink)
                    } catch (_: IllegalArgumentException) {
                    }
                }
            }
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Blank artist and title show "-" so every card keeps its first two lines; album, genre
        // and license lines appear only when set.
        Text(
            text = if (song.artist.isBlank()) "-" else song.artist,
            color = Color.Yellow,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = if (song.title.isBlank()) "-" else song.title,
            color = Color.Red,
            fontSize = 18.sp
        )

        if (song.album.isNotBlank()) {
            Text(
                text = "Album: ${song.album}",
                color = Color.LightGray,
                fontSize = 16.sp
            )
        }

        if (song.genre.isNotBlank()) {
            Text(
                text = "Genre: ${song.genre}",
                color = Color.LightGray,
                fontSize = 16.sp
            )
        }

        if (song.license.isNotBlank()) {
            Text(
                text = "Lizenz: ${song.license}",
                color = Color.Cyan,
                fontSize = 16.sp
            )
        }
    }
}

@Composable
fun LandscapeLayout(
    track: TrackInfo,
    isPlaying: Boolean,
    hasNetwork: Boolean,
    showSearchingStream: Boolean,
    onToggle: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = "Welle Musterland",
            color = Color.Yellow,
            fontSize = 58.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(24.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The landscape sizes are larger than the portrait ones: a 220 dp cover and a 360 dp
            // wide text column.
            CoverImage(track.coverUrl, 220, onToggle)
            Spacer(modifier = Modifier.width(20.dp))
            TrackText(track, 360, isPlaying, hasNetwork, showSearchingStream)
        }
    }
}
@Composable
fun PortraitLayout(
    track: TrackInfo,
    isPlaying: Boolean,
    hasNetwork: Boolean,
    showSearchingStream: Boolean,
    onToggle: () -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Welle Musterland",
            color = Color.Yellow,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(24.dp))

        CoverImage(track.coverUrl, 210, onToggle)

        Spacer(modifier = Modifier.height(28.dp))

        TrackText(track, 340, isPlaying, hasNetwork, showSearchingStream)
    }
}
@Composable
fun CoverImage(url: String, size: Int, onToggle: () -> Unit) {
    val context = LocalContext.current
    // The artwork takes 88 % of the box. Example: 220 gives 193.6 dp and 210 gives 184.8 dp,
    // leaving a border of the logo showing around it.
    val artSize = (size * 0.88).dp

    // The whole box, logo included, is the play/pause control.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(20.dp))
            .clickable { onToggle() },
        contentAlignment = Alignment.Center
    ) {
        // The logo is always drawn underneath, so it shows while the cover loads, when it fails or
        // when there is no URL.
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = "Welle Musterland Logo",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )

        if (url.isNotBlank()) {
            val model = ImageRequest.Builder(context)
                .data(url)
                .crossfade(true)
                .build()

            AsyncImage(
                model = model,
                contentDescription = "Cover",
                modifier = Modifier
                    .size(artSize)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
fun TrackText(
    track: TrackInfo,
    width: Int,
    isPlaying: Boolean,
    hasNetwork: Boolean,
    showSearchingStream: Boolean
) {
    // Status precedence: no network beats searching, which beats playing and then paused. Example:
    // a stalled stream with no network shows the network text.
    val statusText = when {
        !hasNetwork -> "⚪ Suche Netz"
        showSearchingStream -> "⚪ Suche Stream"
        isPlaying -> "🔴 Live On Air"
        else -> "⏸ Stream pausiert"
    }

    Column(
        modifier = Modifier.width(width.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title and artist each stay on one line, with the font shrinking in steps from 28 sp down
        // to 16 sp to fit the given width.
        Text(
            text = track.title,
            color = Color.Red,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            autoSize = TextAutoSize.StepBased(16.sp, 28.sp),
            maxLines = 1
        )

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = track.artist,
            color = Color.Yellow,
            fontSize = 28.sp,
            autoSize = TextAutoSize.StepBased(16.sp, 28.sp),
            maxLines = 1
        )

        if (track.license.isNotBlank()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = track.license,
                color = Color.Blue,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }

        Spacer(modifier = Modifier.height(34.dp))

        Text(
            text = statusText,
            color = when {
                // Uses the same precedence as statusText, so each text keeps its matching color.
                !hasNetwork -> Color.White
                showSearchingStream -> Color.White
                isPlaying -> Color.Red
                else -> Color.Gray
            },
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = "Wischen zur:",
            color = Color.Yellow,
            fontSize = 24.sp
        )
        Text(
            text = ">> Repertoireliste >>",
            color = Color.Yellow,
            fontSize = 24.sp
        )
        Text(
            text = "<< Programm <<",
            color = Color.Yellow,
            fontSize = 24.sp
        )


        Text(
            text = "V1.08 © 2026 by Max Mustermann",
            color = Color.Gray,
            fontSize = 20.sp
        )

        Text(
            text = "E-Mail: kontakt@sender.example",
            color = Color.Gray,
            fontSize = 18.sp
        )
    }
}
/**
 * Counts only the active network and whether it declares internet capability; a missing network or
 * missing capabilities both give false.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork ?: return false
    val cap = cm.getNetworkCapabilities(network) ?: return false
    return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Runs the blocking read on the IO dispatcher. A missing "current" object makes getJSONObject
 * throw, which the polling loop catches.
 */
suspend fun loadNowPlaying(): TrackInfo = withContext(Dispatchers.IO) {
    val url = URL("https://sender.example/nowplaying.php")
    val json = JSONObject(url.readText())
    val current = json.getJSONObject("current")
    val artist = current.optString("artist", "Welle Musterland")
    val title = current.optString("title", "Live Stream")
    val license = current.optString("license", "")
    val coverKey = "${artist}__$title"
    // The cover key is form-encoded. Example: artist "A B" with title "C" gives key "A B__C",
    // encoded as "A+B__C".
    val cover = "https://sender.example/cover.php?track=" + URLEncoder.encode(coverKey, "UTF-8")

    TrackInfo(artist, title, license, cover)
}
/**
 * Reads a JSON array of entries on the IO dispatcher. Parsing or network errors propagate to
 * RepertoireScreen, which shows them.
 */
suspend fun loadRepertoire(): List<RepertoireItem> = withContext(Dispatchers.IO) {
    val url = URL(REPERTOIRE_URL)
    val json = JSONArray(url.readText())
    val list = mutableListOf<RepertoireItem>()

    for (i in 0 until json.length()) {
        val obj = json.getJSONObject(i)

        val genre = obj.optString("genre", "")
        // Compares in lower case, so any capitalization of the genre is filtered out, while the
        // original spelling is kept for display.
        val genreNormalized = genre.lowercase()

        // Sprachbeiträge ausfiltern
        if (genreNormalized == "sprachbeitrag") {
            continue
        }

        // A missing custom_fields object is replaced by an empty one, so license and link simply
        // default to empty strings.
        val custom = obj.optJSONObject("custom_fields") ?: JSONObject()

        val artist = obj.optString("artist", "")
        val title = obj.optString("title", "")
        val album = obj.optString("album", "")
        val license = custom.optString("lizens", "")
        val infolink = custom.optString("infolink", "")

        list.add(
            RepertoireItem(
                artist = artist,
                title = title,
                album = album,
                genre = genre,
                license = license,
                infoLink = infolink
            )
        )
    }

    // Sorts case-insensitively by artist, then by title; the sorted copy is what withContext
    // returns.
    list.sortedWith(
        compareBy(
            { it.artist.lowercase() },
            { it.title.lowercase() }
        )
    )
}
