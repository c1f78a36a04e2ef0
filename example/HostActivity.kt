// The README's example host app: an Activity that starts the SDK with the ad server's address given
// to it, puts a phone banner in its layout and loads it (from the server, or from a bid payload when
// one is given), printing each BannerListener callback.
package example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.liftoff.liftoffads.AdSdk
import io.liftoff.liftoffads.banner.BannerAdView
import io.liftoff.liftoffads.tracking.BannerSize
import java.util.concurrent.CopyOnWriteArrayList

class HostActivity : Activity(), BannerAdView.BannerListener {
    val callbacks = CopyOnWriteArrayList<String>()
    lateinit var banner: BannerAdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra(EXTRA_SERVER)?.let { AdSdk.start(this, API_KEY, it) }
        banner = BannerAdView(this, intent.getStringExtra(EXTRA_AD_UNIT)!!, BannerSize.PHONE_BANNER, this)
        setContentView(FrameLayout(this).apply { addView(banner) })
        banner.load(intent.getStringExtra(EXTRA_PAYLOAD))
    }

    override fun onBannerLoaded(banner: BannerAdView) = record("onBannerLoaded")

    override fun onBannerImpression(banner: BannerAdView) = record("onBannerImpression")

    override fun onBannerClicked(banner: BannerAdView) = record("onBannerClicked")

    override fun onBannerFailed(banner: BannerAdView, cause: String?) = record("onBannerFailed: $cause")

    override fun onBannerDisplayFailed(banner: BannerAdView, cause: String?) = record("onBannerDisplayFailed: $cause")

    private fun record(callback: String) {
        println("host: $callback")
        callbacks += callback
    }

    companion object {
        const val API_KEY = "example-api-key"
        const val EXTRA_SERVER = "server"
        const val EXTRA_AD_UNIT = "adUnit"
        const val EXTRA_PAYLOAD = "payload"
    }
}
