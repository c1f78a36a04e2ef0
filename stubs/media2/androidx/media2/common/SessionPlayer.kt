// Stand-in for androidx.media2 (not served): the player states and callbacks that VideoPlayerView
// uses. player.MediaPlayer is the one player.
package androidx.media2.common

abstract class SessionPlayer {
    abstract val playerState: Int

    abstract class PlayerCallback {
        open fun onPlayerStateChanged(player: SessionPlayer, playerState: Int) {}

        open fun onSeekCompleted(player: SessionPlayer, position: Long) {}

        open fun onPlaybackCompleted(player: SessionPlayer) {}
    }

    companion object {
        const val PLAYER_STATE_IDLE = 0
        const val PLAYER_STATE_PAUSED = 1
        const val PLAYER_STATE_PLAYING = 2
        const val PLAYER_STATE_ERROR = 3
    }
}
