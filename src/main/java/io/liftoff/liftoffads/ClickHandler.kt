package io.liftoff.liftoffads

import android.app.Activity
import android.content.Intent
import android.net.Uri

object ClickHandler {
    private const val PLAY_STORE_PACKAGE = "com.android.vending"

    /**
     * Opens the click-through in the browser, or in the Play Store app for [AdEvent.Destination.PLAY_STORE],
     * when its host is one of the ad's [validClickHosts]; any other host is logged and not opened.
     */
    fun handleClick(event: ClickThroughEvent, adId: String, validClickHosts: List<String>, activity: Activity) {
        if (event.url.host !in validClickHosts) {
            Logger.logError("ClickHandler", "Ad $adId: click host ${event.url.host} is not valid")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(event.url.toString()))
        if (event.destination == AdEvent.Destination.PLAY_STORE) {
            intent.setPackage(PLAY_STORE_PACKAGE)
        }
        activity.startActivity(intent)
    }
}
