// Stand-in for Coil 2's AsyncImage (Android-only): hands on to Coil 3's.
package coil.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.request.ImageRequest

@Composable
fun AsyncImage(model: ImageRequest, contentDescription: String?, modifier: Modifier, contentScale: ContentScale) {
    coil3.compose.AsyncImage(
        model = model.request,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale
    )
}
