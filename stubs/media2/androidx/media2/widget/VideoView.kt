// Stand-in for androidx.media2 (not served): a view that shows its player's video on a SurfaceView.
// It draws no controls; mediaControlView only holds their place.
package androidx.media2.widget

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.media2.player.MediaPlayer

open class VideoView(context: Context) : FrameLayout(context) {
    private val surfaceView = SurfaceView(context)
    private var player: MediaPlayer? = null

    val mediaControlView: View = View(context)

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(mediaControlView)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                player?.setSurface(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                player?.setSurface(null)
            }
        })
    }

    /**
     * The player gets the surface once the view is attached and the surface exists.
     */
    fun setPlayer(player: MediaPlayer) {
        this.player = player
    }
}
