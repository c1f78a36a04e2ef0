/*
 * Turns MraidListener callbacks from a creative into AdEvent objects for the AdListener given at
 * construction, which BannerAdView supplies as its onAdEvent. Subclasses such as HtmlBannerView
 * supply the creative view and a TAG for logging.
 */
package io.liftoff.liftoffads.banner

import android.app.Activity
import android.widget.FrameLayout
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdFailedEvent
import io.liftoff.liftoffads.AdListener
import io.liftoff.liftoffads.ClickThroughEvent
import io.liftoff.liftoffads.TrackingUrlEvent
import io.liftoff.liftoffads.tracking.MraidListener
import java.net.URL

/**
 * Base view for banner creatives. Forwards the creative's callbacks to the [listener] as ad events.
 */
internal abstract class BaseAdView(
        activity: Activity,
        protected val ad: Ad,
        protected val listener: AdListener
) : FrameLayout(activity), MraidListener {

    abstract val TAG: String

    /**
     * An opened URL is reported as a click-through bound for the browser.
     */
    override fun onOpenUrl(url: URL) {
        listener.onAdEvent(ClickThroughEvent(url, AdEvent.Destination.BROWSER))
    }

    override fun onAdFailed(fail: AdFailedEvent) = listener.onAdEvent(fail)

    override fun onAdError(error: AdErrorEvent) = listener.onAdEvent(error)

    override fun onTrackUrl(url: URL) = listener.onAdEvent(TrackingUrlEvent(url))

}
