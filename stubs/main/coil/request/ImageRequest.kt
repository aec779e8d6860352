// Stand-in for Coil 2's ImageRequest (Android-only): hands on to Coil 3's.
package coil.request

import android.content.Context
import coil3.PlatformContext
import coil3.request.crossfade

class ImageRequest(val request: coil3.request.ImageRequest) {
    /**
     * Ignores the context, unlike Coil 2's builder.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private val builder = coil3.request.ImageRequest.Builder(PlatformContext.INSTANCE)

        fun data(data: Any?) = apply { builder.data(data) }

        fun crossfade(enable: Boolean) = apply { builder.crossfade(enable) }

        fun build() = ImageRequest(builder.build())
    }
}
