/*
 * Renders a VAST video ad as a banner. A video player fills the view first, and an MRAID web view
 * holding the companion HTML stays hidden until playback completes, then takes its place. The
 * player calls back here for readiness, progress, completion and errors. Those calls become
 * impression, quartile and completion tracking through a lazily built VastTracker, and events for
 * the AdListener. URLs from the ad pass through a UrlParser before they are sent, and taps on a
 * static companion send a click-through plus its click tracking URLs.
 */
package io.liftoff.liftoffads.banner

import android.app.Activity
import android.net.Uri
import android.view.View
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.descriptors.models.VastAd.CompanionAd.CompanionType
import io.liftoff.descriptors.models.VastAd.CompanionAd.CompanionTrackingEvent.CompanionEventType
import io.liftoff.descriptors.models.VastAd.CreativeAd.CreativeTrackingEvent.CreativeEventType
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdErrors
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdFailedEvent
import io.liftoff.liftoffads.AdListener
import io.liftoff.liftoffads.ClickThroughEvent
import io.liftoff.liftoffads.Logger
import io.liftoff.liftoffads.TrackingUrlEvent
import io.liftoff.liftoffads.tracking.MraidWebView
import io.liftoff.liftoffads.tracking.UrlParser
import io.liftoff.liftoffads.tracking.VastErrorListener
import io.liftoff.liftoffads.tracking.VastTracker
import io.liftoff.liftoffads.tracking.VideoPlayerView
import kotlin.math.max
import kotlin.math.min

internal class VastBannerView(
    activity: Activity,
    ad: Ad,
    listener: AdListener
) : BaseAdView(activity, ad, listener), VideoPlayerView.Listener, VastErrorListener {
    override val TAG = "VASTBannerView"

    private val videoView: VideoPlayerView = VideoPlayerView(activity, this)
    private val companionView: MraidWebView = MraidWebView(activity, this)
    private val urlParser: UrlParser
    /**
     * Built on first use with no locking; the callbacks that use it are delivered by the video
     * player on the main thread.
     */
    private val vastTracking by lazy(LazyThreadSafetyMode.NONE) {
        VastTracker(super.ad.vast, this)
    }

    init {
        // Any event the parser emits is forwarded unchanged to the ad's listener.
        urlParser = UrlParser { event ->
            listener.onAdEvent(event)
        }

        videoView.load(Uri.parse(ad.vast.creative.url))
        addView(videoView)

        // The companion is loaded up front but kept invisible, while still taking layout space,
        // until onComplete swaps it in.
        companionView.visibility = View.INVISIBLE
        val companion = ad.vast.companion
        companionView.loadHtml(companion.html)
        addView(companionView)
    }

    /**
     * Runs once the player has prepared the media. It starts playback, sends each impression URL
     * that parses (null results are skipped), then the IMPRESSION event, then creative-view
     * tracking.
     */
    override fun onReady() {
        Logger.log(TAG, "onReady")
        videoView.play()

        ad.vast.impressionUrlsList.forEach {
            val impressionUrl = urlParser.parseUrl(it, ErrorCode.VAST_INVALID_IMPRESSION_URL)
            if (impressionUrl != null) {
                listener.onAdEvent(TrackingUrlEvent(impressionUrl))
            }
        }
        listener.onAdEvent(AdEvent(type = AdEvent.Type.IMPRESSION))
        vastTracking.trackCreativeEvent(CreativeEventType.CREATIVE_VIEW)
    }

    override fun onError() {
        Logger.log(TAG, "onFailure")
        listener.onAdEvent(AdFailedEvent(
            AdErrors.create(ErrorCode.VIDEO_FAILED_TO_PLAY, "Video player in error state")
        ))
    }

    override fun onProgress(position: Long, duration: Long) {
        // Fraction watched, held to 0..1. For example, 3000 of 10000 ms gives 0.3, which maps to
        // FIRST_QUARTILE. A zero duration yields NaN or infinity here, and both end in
        // UNKNOWN_TYPE, as does exactly 0 or 1.
        val clampedProgress = min(1.0f, max(0.0f, position / duration.toFloat()))
        val event = when {
            clampedProgress > 0 && clampedProgress < 0.25 -> {
                CreativeEventType.START
            }
            clampedProgress >= 0.25 && clampedProgress < 0.5 -> {
                CreativeEventType.FIRST_QUARTILE
            }
            clampedProgress >= 0.5 && clampedProgress < 0.75 -> {
                CreativeEventType.MIDPOINT
            }
            clampedProgress >= 0.75 && clampedProgress < 1 -> {
                CreativeEventType.THIRD_QUARTILE
            }
            else -> CreativeEventType.UNKNOWN_TYPE
        }
        // The tracker is called on every progress tick, so the same quartile event reaches it many
        // times while playback stays in that range.
        if (event != CreativeEventType.UNKNOWN_TYPE) {
            vastTracking.trackCreativeEvent(event)
        }
    }

    override fun onComplete() {
        Logger.log(TAG, "onComplete")
        videoView.visibility = View.INVISIBLE
        companionView.visibility = View.VISIBLE
        companionView.setMRAIDViewable(true)

        vastTracking.trackCreativeEvent(CreativeEventType.COMPLETE)
        vastTracking.trackCompanionEvent(CompanionEventType.CREATIVE_VIEW)
    }

    /**
     * Only a static companion reacts. The click-through is sent before the click tracking URLs,
     * and URLs that fail to parse are skipped.
     */
    override fun onTap() {
        val companion = ad.vast.companion
        if (companion.type != CompanionType.STATIC) {
            return
        }

        val clickThroughUrl = urlParser.parseUrl(
            companion.clickThroughUrl, ErrorCode.COMPANION_INVALID_CLICKTHROUGH_URL
        )
        if (clickThroughUrl != null) {
            listener.onAdEvent(ClickThroughEvent(
                clickThroughUrl,
                AdEvent.Destination.PLAY_STORE
            ))
        }

        companion.clickTrackingUrlsList.forEach {
            val clickTrackingUrl = urlParser.parseUrl(
                it, ErrorCode.COMPANION_INVALID_CLICK_TRACKING_URL
            )
            if (clickTrackingUrl != null) {
                listener.onAdEvent(TrackingUrlEvent(clickTrackingUrl))
            }
        }
    }

    /**
     * Errors from the tracker are forwarded as AdErrorEvent, while the video player's onError
     * overload sends AdFailedEvent.
     */
    override fun onError(error: AdError) {
        listener.onAdEvent(AdErrorEvent(error))
    }
}
