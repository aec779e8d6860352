// Stand-in for androidx.activity.compose.setContent (Android-only): keeps the content, wrapped
// with the Android composition locals, in the activity for the screen that shows it. Like Android's,
// its UriHandler throws IllegalArgumentException for a URI that no installed app opens.
package androidx.activity.compose

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val uriHandler = object : UriHandler {
        override fun openUri(uri: String) = try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            throw IllegalArgumentException("Can't open $uri.", e)
        }
    }
    // Only stores the wrapped content; unlike AndroidX, no view is put into the window here.
    this.content = {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalConfiguration provides resources.configuration,
            LocalUriHandler provides uriHandler,
            content = content
        )
    }
}
