// Stand-in for Compose's Android-only LocalContext and LocalConfiguration.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext not provided") }
val LocalConfiguration = staticCompositionLocalOf<Configuration> { error("LocalConfiguration not provided") }
