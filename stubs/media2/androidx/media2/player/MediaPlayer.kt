// Stand-in for androidx.media2 (not served): the player members that VideoPlayerView calls, playing
// through android.media.MediaPlayer. Registered callbacks run on their executor.
package androidx.media2.player

import android.content.Context
import android.media.AudioAttributes
import android.view.Surface
import androidx.concurrent.futures.ResolvableFuture
import androidx.media.AudioAttributesCompat
import androidx.media2.common.SessionPlayer
import androidx.media2.common.UriMediaItem
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

class MediaPlayer(private val context: Context) : SessionPlayer() {
    private val player = android.media.MediaPlayer()
    private val callbacks = mutableListOf<Pair<Executor, PlayerCallback>>()
    private var playbackParams: PlaybackParams? = null

    override var playerState = PLAYER_STATE_IDLE
        private set

    val duration: Long get() = player.duration.toLong()

    val currentPosition: Long get() = player.currentPosition.toLong()

    init {
        // In this stub an error only sets PLAYER_STATE_ERROR, unlike media2, which also calls its
        // player callback's onError.
        player.setOnErrorListener { _, _, _ ->
            setState(PLAYER_STATE_ERROR)
            true
        }
        player.setOnCompletionListener { notifyCallbacks { it.onPlaybackCompleted(this) } }
        player.setOnSeekCompleteListener { notifyCallbacks { it.onSeekCompleted(this, currentPosition) } }
    }

    fun setMediaItem(item: UriMediaItem) {
        player.setDataSource(context, item.uri)
    }

    fun setAudioAttributes(attributes: AudioAttributesCompat) {
        player.setAudioAttributes(attributes.unwrap() as AudioAttributes)
    }

    /**
     * Applied when playback starts: on android.media's player they would start it.
     */
    fun setPlaybackParams(params: PlaybackParams) {
        playbackParams = params
    }

    /**
     * Done, and paused at the start, once the media is prepared.
     */
    fun prepare(): ListenableFuture<Int> {
        val future = ResolvableFuture.create<Int>()
        player.setOnPreparedListener {
            setState(PLAYER_STATE_PAUSED)
            future.set(PLAYER_STATE_PAUSED)
        }
        player.prepareAsync()
        return future
    }

    fun registerPlayerCallback(executor: Executor, callback: PlayerCallback) {
        callbacks += executor to callback
    }

    /**
     * Returns nothing in this stub, unlike media2, whose play returns a ListenableFuture of
     * PlayerResult.
     */
    fun play() {
        playbackParams?.let { player.playbackParams = it.params }
        player.start()
        setState(PLAYER_STATE_PLAYING)
    }

    fun pause() {
        player.pause()
        setState(PLAYER_STATE_PAUSED)
    }

    fun seekTo(position: Long, mode: Int) {
        player.seekTo(position, mode)
    }

    fun close() {
        player.release()
    }

    internal fun setSurface(surface: Surface?) {
        player.setSurface(surface)
    }

    private fun setState(state: Int) {
        playerState = state
        notifyCallbacks { it.onPlayerStateChanged(this, state) }
    }

    private fun notifyCallbacks(call: (PlayerCallback) -> Unit) {
        callbacks.forEach { (executor, callback) -> executor.execute { call(callback) } }
    }

    abstract class PlayerCallback : SessionPlayer.PlayerCallback()

    companion object {
        const val SEEK_CLOSEST = android.media.MediaPlayer.SEEK_CLOSEST
    }
}
