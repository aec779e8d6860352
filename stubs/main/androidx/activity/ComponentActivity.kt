// Stand-in for androidx.activity.ComponentActivity (Android-only): an Activity that keeps the
// Compose content given to setContent for the screen that shows it.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: @Composable () -> Unit = {}
}
