// Stand-in for Compose's Android-only AndroidView: makes the view, where Android would, on a thread
// with a Looper, and puts it into the activity's content while it is composed; draws nothing itself.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val activity = LocalContext.current as Activity
    val view = remember {
        if (Looper.myLooper() == null) Looper.prepare()
        factory(activity)
    }
    DisposableEffect(view) {
        // Fills the whole content (-1 is MATCH_PARENT), not this Box's bounds as on Android.
        activity.runOnUiThread { activity.addContentView(view, ViewGroup.LayoutParams(-1, -1)) }
        onDispose { activity.runOnUiThread { (view.parent as? ViewGroup)?.removeView(view) } }
    }
    Box(modifier)
}
