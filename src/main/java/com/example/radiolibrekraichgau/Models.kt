/*
 * Value types for a track and a repertoire entry, plus the two stream states; TrackInfo() is all
 * empty strings.
 */
package com.example.radiolibrekraichgau

data class TrackInfo(
    val artist: String = "",
    val title: String = "",
    val license: String = "",
    val coverUrl: String = ""
)

data class RepertoireItem(
    val artist: String,
    val title: String,
    val album: String,
    val genre: String,
    val license: String,
    val infoLink: String
)

enum class StreamStatus { BUFFERING, PLAYING }
