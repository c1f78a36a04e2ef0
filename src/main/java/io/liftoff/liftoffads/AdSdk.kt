package io.liftoff.liftoffads

import android.content.Context
import io.liftoff.liftoffads.tracking.RequestMetadata

/**
 * The SDK's start. A host app calls [start] once, before it loads a banner.
 */
object AdSdk {
    /**
     * Keeps [apiKey], makes the client for the ad server at [serverUrl] and starts the refresh of the
     * advertising info and disk space sent with each request.
     */
    fun start(context: Context, apiKey: String, serverUrl: String) {
        Logger.key = apiKey
        Logger.client = AdServerClient(serverUrl)
        RequestMetadata.scheduleRefresh(context.applicationContext)
    }
}
