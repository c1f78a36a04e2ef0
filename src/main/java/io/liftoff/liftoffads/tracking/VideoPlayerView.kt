/*
 * Wraps a media2 VideoView and MediaPlayer to play one video without controls and report to a
 * Listener. load sets up the media and calls onReady when preparation finishes. play starts a
 * timer whose task posts position and duration to the UI thread about once per display frame,
 * until pause, an error, completion or release cancels it. Completion sends a final full progress,
 * then onComplete, and marks the view started; after that, play pauses again at once until restart
 * clears the mark.
 */
package io.liftoff.liftoffads.tracking

import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import androidx.media.AudioAttributesCompat
import androidx.media2.common.SessionPlayer
import androidx.media2.common.UriMediaItem
import androidx.media2.player.MediaPlayer
import androidx.media2.player.PlaybackParams
import androidx.media2.widget.VideoView
import io.liftoff.liftoffads.Logger
import io.liftoff.liftoffads.util.BuildVersion
import java.util.Timer
import java.util.TimerTask

class VideoPlayerView(context: Context, private val listener: Listener) : VideoView(context) {
    private val playerCallback = PlayerCallback()
    private val mediaPlayer: MediaPlayer = MediaPlayer(context)
    private val timer: Timer = Timer()
    private var progressTimerTask: TimerTask? = null
    /**
     * Set when playback completes and cleared by restart; while set, play leaves the player paused
     * and does not start the timer.
     */
    private var started = false

    init {
        id = View.generateViewId()
        setPlayer(mediaPlayer)
        // Removes the built-in control view so no playback controls are shown.
        removeView(mediaControlView)
    }

    /**
     * Stops progress reporting, ends the timer thread and closes the player.
     */
    fun release() {
        cancelProgressTimer()
        timer.cancel()
        mediaPlayer.close()
    }

    fun load(uri: Uri) {
        val executor = ContextCompat.getMainExecutor(context)
        val audioAttrs = AudioAttributesCompat.Builder()
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                .build()

        mediaPlayer.apply {
            setPlaybackParams(PlaybackParams.Builder()
                .setAudioFallbackMode(0)
                .setSpeed(1.0f)
                .build())
            setAudioAttributes(audioAttrs)
            setMediaItem(UriMediaItem.Builder(uri).build())
            // onReady runs on the main executor when prepare completes; the state callback is
            // registered only after this call.
            prepare().addListener({
                listener.onReady()
            }, executor)
        }
        mediaPlayer.registerPlayerCallback(executor, playerCallback)
    }

    fun play() {
        mediaPlayer.play()
        // After completion, the player is started and then paused right away, so a seek, which
        // calls play from onSeekCompleted, does not resume the ad.
        if (started) {
            mediaPlayer.pause()
        } else {
            startProgressTimer()
        }
    }

    fun pause() {
        // Returns early when already paused, leaving any timer task as it is.
        if (mediaPlayer.playerState == SessionPlayer.PLAYER_STATE_PAUSED) {
            return
        }
        cancelProgressTimer()
        mediaPlayer.pause()
    }

    fun restart() {
        mediaPlayer.seekTo(0, MediaPlayer.SEEK_CLOSEST)
        // Clearing started lets the play triggered by onSeekCompleted resume playback and restart
        // the progress timer.
        started = false
    }

    fun seekTo(position: Long) {
        mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST)
    }

    fun getDuration(): Long {
        return mediaPlayer.duration
    }

    private fun cancelProgressTimer() {
        progressTimerTask?.cancel()
    }

    private fun startProgressTimer() {
        // Uses the display's refresh rate on Android R and later when the view has a display,
        // otherwise 60 Hz. At 60 Hz the period is 1000/60 ≈ 16.67, truncated to 16 ms; 120 Hz
        // gives 8 ms.
        val refreshRate = if (BuildVersion.isAtLeast(Build.VERSION_CODES.R) && display != null) {
            display.refreshRate
        } else {
            60f
        }
        val period = 1000 / refreshRate

        cancelProgressTimer()
        val task = object : TimerTask() {
            override fun run() {
                // The timer thread only schedules; post moves the player reads and the listener
                // call onto the view's UI thread.
                post {
                    listener.onProgress(
                        position = mediaPlayer.currentPosition,
                        duration = mediaPlayer.duration
                    )
                }
            }
        }
        progressTimerTask = task
        timer.schedule(task, 0, period.toLong())
    }

    inner class PlayerCallback : MediaPlayer.PlayerCallback() {
        override fun onPlayerStateChanged(player: SessionPlayer, playerState: Int) {
            super.onPlayerStateChanged(player, playerState)

            when (playerState) {
                SessionPlayer.PLAYER_STATE_IDLE -> {
                    Logger.log("VideoPlayerView", "state changed to IDLE")
                }
                SessionPlayer.PLAYER_STATE_PAUSED -> {
                    Logger.log("VideoPlayerView", "state changed to PAUSED")
                }
                SessionPlayer.PLAYER_STATE_PLAYING -> {
                    Logger.log("VideoPlayerView", "state changed to PLAYING")
                }
                SessionPlayer.PLAYER_STATE_ERROR -> {
                    Logger.log("VideoPlayerView", "state changed to ERROR")
                    // The progress task is cancelled before the listener hears of the error.
                    cancelProgressTimer()
                    listener.onError()
                }
                else -> {
                }
            }
        }

        /**
         * Every completed seek resumes through play, which pauses again if playback already
         * completed.
         */
        override fun onSeekCompleted(player: SessionPlayer, position: Long) {
            play()
        }

        override fun onPlaybackCompleted(player: SessionPlayer) {
            super.onPlaybackCompleted(player)
            started = true
            cancelProgressTimer()
            // Sends duration/duration so the listener sees the final position even though the
            // timer was already cancelled.
            listener.onProgress(mediaPlayer.duration, mediaPlayer.duration)
            listener.onComplete()
        }
    }

    interface Listener {
        fun onReady()
        fun onProgress(position: Long, duration: Long)
        fun onComplete()
        fun onError()
    }
}
