// The README's example: a host app under Robolectric loads a banner from the ad-server stand-in and
// prints the callbacks it hears and what the stand-in received.
package example

import adserver.AdServerStandIn
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Runs under Robolectric, so the SDK's Activity, looper and WebView work without a device, and
 * time on the main looper only moves when the test idles it.
 */
@RunWith(RobolectricTestRunner::class)
class BannerExample {
    @Test
    fun run() {
        // use closes the server when the block ends, even when an idleUntil times out and throws.
        AdServerStandIn(File("example/ads")).use { server ->
            val host = Host.launch(server.url, "banner-html")
            // Waits for the first listener callback, which the SDK delivers on the main looper.
            Host.idleUntil { host.callbacks.isNotEmpty() }
            // The impression timer polls every 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // The impression's tracking request runs on another thread, so the test waits until
            // the server has recorded a URL.
            Host.idleUntil { server.trackedUrls.isNotEmpty() }

            // single throws unless exactly one ad request reached the server, so a second load
            // would end the example.
            val request = server.adRequests.single()
            val params = request.params
            println("server: ad request for ${request.adUnitId}, size ${request.size.width}x${request.size.height}")
            println("server: device ${params.device.deviceType} ${params.device.manufacturer} ${params.device.model}, " +
                    "os ${params.device.os} ${params.device.osVersion}, screen ${params.device.screenWidth}x${params.device.screenHeight}, " +
                    "connection ${params.device.connectionType}, ad sizes ${params.device.adSizesList}")
            // hasDefaultFlag tells an unset default flag from one set to false, which reading
            // value alone would not.
            println("server: consent flag ${params.consent.flagValue}, ad show enabled ${params.adShow.enabled}, " +
                    "default flag ${if (params.adShow.hasDefaultFlag()) params.adShow.defaultFlag.value else "unset"}")
            println("server: tracked ${server.trackedUrls}")
        }
    }
}
