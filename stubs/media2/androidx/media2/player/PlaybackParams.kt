// Stand-in for androidx.media2 (not served): playback parameters, kept as android.media's own.
package androidx.media2.player

class PlaybackParams private constructor(internal val params: android.media.PlaybackParams) {
    class Builder {
        private val params = android.media.PlaybackParams()

        fun setAudioFallbackMode(mode: Int) = apply { params.setAudioFallbackMode(mode) }

        fun setSpeed(speed: Float) = apply { params.setSpeed(speed) }

        fun build() = PlaybackParams(params)
    }
}
