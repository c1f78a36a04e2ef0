/*
 * Shows the ad's markup in an MraidWebView that calls back into this view, and marks the page
 * MRAID-viewable once it has loaded.
 */
package io.liftoff.liftoffads.banner

import android.app.Activity
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdListener
import io.liftoff.liftoffads.Logger
import io.liftoff.liftoffads.tracking.MraidWebView

/**
 * Banner view that shows an HTML creative in an MRAID web view.
 */
internal class HtmlBannerView(
        activity: Activity,
        ad: Ad,
        listener: AdListener
    ) : BaseAdView(activity, ad, listener) {

    override val TAG: String
        get() = "HTMLBannerView"
    private val htmlView = MraidWebView(activity, this)

    init {
        htmlView.loadHtml(ad.markup)
        addView(htmlView)
    }

    override fun onPageLoaded() {
        Logger.debug(TAG, "onPageLoaded")
        // Viewability is set only here, after the page loads, not when init hands the HTML to the
        // web view.
        htmlView.setMRAIDViewable(true)
    }
}
