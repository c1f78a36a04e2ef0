/*
 * Runs one banner from request to impression. load() asks AdLoader for an ad, either from markup
 * or from the server, and onAdLoaderResult stores the result, starts an expiry timer and an
 * impression poll, and calls showAd to build a creative view by type. Creative callbacks come back
 * through onAdEvent, which dispatches impressions, clicks, failures, errors and tracking URLs.
 * Each failure path goes through failAndClean before the matching listener callback. State only
 * moves from IDLE to LOADING to READY, and to FAILED on any error.
 */
package io.liftoff.liftoffads.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import io.liftoff.descriptors.Descriptors.CreativeType
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdErrors
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdFailedEvent
import io.liftoff.liftoffads.AdState
import io.liftoff.liftoffads.ClickHandler
import io.liftoff.liftoffads.ClickThroughEvent
import io.liftoff.liftoffads.HttpClient
import io.liftoff.liftoffads.Logger
import io.liftoff.liftoffads.TrackingUrlEvent
import io.liftoff.liftoffads.util.DpConverter
import io.liftoff.liftoffads.util.ViewabilityChecker
import io.liftoff.liftoffads.tracking.AdLoader
import io.liftoff.liftoffads.tracking.AdTimingEvent
import io.liftoff.liftoffads.tracking.AdTimingLogger
import io.liftoff.liftoffads.tracking.BannerSize
import io.liftoff.liftoffads.tracking.BatchedEventLogger
import io.liftoff.liftoffads.tracking.Dimensions
import io.liftoff.liftoffads.tracking.PausableTimer
import io.liftoff.liftoffads.tracking.UrlParser

/**
 * Banner ad view for one ad unit. Loads an ad, shows it and reports the outcome to its [BannerListener].
 */
class BannerAdView(
        private val activity: Activity,
        private val adUnitID: String,
        private val size: BannerSize,
        private val listener: BannerListener
) : FrameLayout(activity) {

    /**
     * Shared by the timing logger and every error path; it gets the ad's SDK config once a load
     * succeeds.
     */
    private val eventLogger = BatchedEventLogger(activity, adUnitID)
    private val timingLogger = AdTimingLogger(eventLogger)
    /**
     * Set only on a successful load; requireAd treats null here as a fatal data error.
     */
    private var loadedAd: Ad? = null
    private var currentView: View? = null
    /**
     * Gates load(): nothing in this class sets it back to IDLE, so one instance loads at most once
     * and later calls are only logged.
     */
    private var state = AdState.IDLE
    private var expiryTimer: PausableTimer? = null
    private var impressionTimer: PausableTimer? = null
    private val urlParser = UrlParser(this::onAdEvent)

    init {
        // The frame takes its fixed pixel size from the banner's dp size at construction, before
        // any ad is loaded.
        layoutParams = FrameLayout.LayoutParams(
                DpConverter.toPixels(activity, size.width),
                DpConverter.toPixels(activity, size.height)
        )
    }

    /**
     * Load an ad, from [adMarkup] when it is given, else from the ad server. [BannerListener.onBannerLoaded]
     * may be followed by [BannerListener.onBannerDisplayFailed] if showing the ad fails.
     */
    fun load(adMarkup: String?) {

        if (state != AdState.IDLE) {
            Logger.debug("LOBanner", "load() called for banner $adUnitID while in invalid state $state")
            return
        }

        // Reset before REQUEST so that RESPONSE, SHOW, DISPLAY and CLICK are timed from this
        // request.
        timingLogger.reset()
        timingLogger.observe(AdTimingEvent.REQUEST)
        state = AdState.LOADING
        // Null and empty markup both mean a server request, which sends the banner's dp width and
        // height.
        if (adMarkup.isNullOrEmpty()) {
            AdLoader.loadAd(activity, adUnitID, Dimensions(size.width, size.height), this::onAdLoaderResult)
        } else {
            AdLoader.loadFromPayload(adMarkup, this::onAdLoaderResult)
        }
    }

    /**
     * Stops the event logger's work for this banner and the expiry and impression timers.
     */
    fun destroy() {
        eventLogger.enableFlush()
        expiryTimer?.stop()
        impressionTimer?.stop()
    }

    private fun showAd() {
        requireAd("showAd()")?.let { ad ->
            timingLogger.observe(AdTimingEvent.SHOW)
            // Clears any earlier creative before the new one is built, so a failed build leaves
            // the frame empty.
            removeAllViews()
            try {
                currentView = when (ad.creativeType) {
                    CreativeType.HTML,
                    CreativeType.HTML_VIDEO -> HtmlBannerView(activity, ad, this::onAdEvent)
                    CreativeType.VAST_VIDEO -> VastBannerView(activity, ad, this::onAdEvent)
                    else -> {
                        // Only HTML, HTML_VIDEO and VAST_VIDEO have views; any other type fails
                        // the display and returns before addView.
                        onDisplayFailed(AdErrors.create(ErrorCode.AD_RESPONSE_INVALID_CREATIVE_TYPE,
                                ad.creativeType.toString()))
                        return
                    }
                }
                addView(currentView)
            } catch (e: Exception) {
                // Exceptions thrown while building or adding the creative view become a display
                // failure instead of reaching the caller.
                onDisplayFailed(AdErrors.create(ErrorCode.UNEXPECTED_VIEW_ERROR, "Ad show failed", e))
            }
        }
    }

    private fun onAdLoaderResult(result: Result<Ad>) {
        timingLogger.observe(AdTimingEvent.RESPONSE)
        result.onSuccess { ad ->
            eventLogger.setSdkConfig(ad.adResponse)
            loadedAd = ad
            state = AdState.READY

            // Fails the display if no impression happens before the ad expires.
            expiryTimer = PausableTimer(duration = ad.expirySeconds * 1000L, repeat = false) {
                // With expirySeconds of 30 the one-shot timer waits 30 * 1000 = 30000 ms before
                // this fires.
                onDisplayFailed(AdErrors.create(ErrorCode.AD_EXPIRED,
                        "ad was not displayed before it expired"))
            }.apply { start() }

            // Polls the shown view and reports the impression once it is viewable.
            impressionTimer = PausableTimer(duration = 100, repeat = true) {
                // Checked every 100 ms from load onward, so it can run before showAd sets
                // currentView; it stops itself after the first viewable check, so one impression
                // is reported.
                if (ViewabilityChecker.isViewable(currentView)) {
                    onAdEvent(AdEvent(AdEvent.Type.IMPRESSION))
                    impressionTimer?.stop()
                }
            }.apply { start() }
            // Both timers are already running here, so a display failure in showAd is still
            // stopped by failAndClean.
            listener.onBannerLoaded(this)
            showAd()
        }
        result.onFailure {
            // Throwables that are not AdError are wrapped as UNEXPECTED_AD_LOAD_ERROR, so the
            // listener always gets an AdError message.
            when(it) {
                is AdError -> onLoadFailed(it)
                else -> onLoadFailed(AdErrors.create(ErrorCode.UNEXPECTED_AD_LOAD_ERROR, "Ad load failed", it))
            }
        }
    }

    private fun onAdEvent(event: AdEvent) {
        // Each type is cast to its matching event class; types not listed are only queued as
        // INVALID_AD_EVENT errors and do not fail the banner.
        when(event.type) {
            AdEvent.Type.IMPRESSION -> onImpression()
            AdEvent.Type.CLICK -> onClick(event as ClickThroughEvent)
            AdEvent.Type.FAIL -> onFail(event as AdFailedEvent)
            AdEvent.Type.ERROR -> onError(event as AdErrorEvent)
            AdEvent.Type.TRACK -> onTrack(event as TrackingUrlEvent)
            else -> eventLogger.enqueueError(AdErrors.create(ErrorCode.INVALID_AD_EVENT,
                    event.type.toString()))
        }
    }

    private fun onImpression() {
        // Stopped first, even when the ad is missing, so expiry can't fail a banner that already
        // made an impression.
        expiryTimer?.stop()
        requireAd("Impression event")?.let { ad ->
            timingLogger.observe(AdTimingEvent.DISPLAY)
            // A null result skips the tracking request, but the listener still hears of the
            // impression.
            val url = urlParser.parseUrl(ad.impressionUrl, ErrorCode.AD_RESPONSE_INVALID_IMPRESSION_URL)
            if (url != null) {
                HttpClient.Provider.get().track(url)
            }
            listener.onBannerImpression(this)
        }
    }

    private fun onClick(event: ClickThroughEvent) {
        requireAd("Click event")?.let { ad ->
            Logger.debug("LOBanner", "Click received with URL = ${event.url}")
            timingLogger.observe(AdTimingEvent.CLICK)
            ClickHandler.handleClick(event, ad.id, ad.adResponse.validClickHostsList, activity)
            listener.onBannerClicked(this)
        }
    }

    private fun onFail(fail: AdFailedEvent) {
        // A creative failure ends the banner as a display failure, not a load failure.
        onDisplayFailed(fail.error)
    }

    private fun onError(error: AdErrorEvent) {
        // Creative errors are only queued; the banner keeps running.
        eventLogger.enqueueError(error.error)
    }

    private fun onTrack(event: TrackingUrlEvent) {
        HttpClient.Provider.get().track(event.url)
    }

    /**
     * Cleanup runs before the listener callback, so the listener sees the timers stopped and the
     * state FAILED.
     */
    private fun onLoadFailed(error: AdError) = failAndClean(error).also {
        listener.onBannerFailed(this, error.message)
    }

    private fun onDisplayFailed(error: AdError) = failAndClean(error).also {
        listener.onBannerDisplayFailed(this, error.message)
    }

    /**
     * Shared by load and display failures; the toast appears only when debug logging is on.
     */
    private fun failAndClean(error: AdError) {
        expiryTimer?.stop()
        impressionTimer?.stop()
        eventLogger.enqueueError(error)
        state = AdState.FAILED
        if (Logger.isDebugEnabled()) {
            Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns null after it has already reported FATAL_DATA_ERROR, so callers just skip their work
     * through ?.let.
     */
    private fun requireAd(caller: String): Ad? {
        if (loadedAd == null) {
            onDisplayFailed(AdErrors.create(ErrorCode.FATAL_DATA_ERROR,
                    "$caller catastrophic error: null ad"))
        }
        return loadedAd
    }

    /**
     * onBannerFailed reports load failures, while onBannerDisplayFailed reports failures after a
     * load succeeded, including expiry and creative failures.
     */
    interface BannerListener {
        fun onBannerLoaded(banner: BannerAdView)
        fun onBannerImpression(banner: BannerAdView)
        fun onBannerClicked(banner: BannerAdView)
        fun onBannerFailed(banner: BannerAdView, cause: String?)
        fun onBannerDisplayFailed(banner: BannerAdView, cause: String?)
    }
}
