/*
 * Plays STREAM_URL through one MediaPlayer as a foreground service, with a low-importance
 * notification for the current track. onCreate publishes the service as the companion's instance,
 * posts a notification for an empty track and prepares the stream asynchronously, so the player
 * starts only once preparation ends and only if playback is still wanted then. getInstance() gives
 * null before onCreate and after onDestroy.
 */
package com.example.radiolibrekraichgau

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder

class RadioService : Service() {
    private val player = MediaPlayer()
    private var prepared = false
    /**
     * Kept even before preparation ends, so a pause asked for while buffering stops the prepared
     * listener from starting playback.
     */
    private var playWanted = true

    override fun onCreate() {
        super.onCreate()
        instance = this
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Welle Musterland", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(NOTIFICATION_ID, buildNotification(TrackInfo()))
        player.setOnPreparedListener {
            prepared = true
            if (playWanted) it.start()
        }
        player.setDataSource(STREAM_URL)
        player.prepareAsync()
    }

    override fun onDestroy() {
        instance = null
        player.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Paused and not yet prepared both report BUFFERING; only a running player counts as PLAYING.
     */
    fun getStreamStatus(): StreamStatus =
        if (player.isPlaying) StreamStatus.PLAYING else StreamStatus.BUFFERING

    fun setRadioPlaying(playing: Boolean) {
        playWanted = playing
        if (!prepared) return
        if (playing) player.start() else player.pause()
    }

    fun updateTrack(track: TrackInfo) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(track))
    }

    private fun buildNotification(track: TrackInfo): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(track.title.ifBlank { "Welle Musterland" })
            .setContentText(track.artist)
            .build()

    companion object {
        private const val CHANNEL_ID = "radio"
        private const val NOTIFICATION_ID = 1
        private var instance: RadioService? = null

        fun getInstance(): RadioService? = instance
    }
}
