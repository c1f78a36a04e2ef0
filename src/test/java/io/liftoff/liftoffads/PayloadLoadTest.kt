/*
 * Tests loading a banner from an encrypted bid payload that the server builds for a given API key.
 * A good payload shows an HTML banner without any ad request. A payload that cannot be read fails
 * the load, and so does one holding no ads, each with its own message.
 */
package io.liftoff.liftoffads

import example.HostActivity
import io.liftoff.liftoffads.banner.HtmlBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PayloadLoadTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun loadsBannerFromPayload() {
        standIn.ad("bid", "id: \"bid-ad\" publisher_creative_type: HTML html: \"<p>bid</p>\"")
        val host = standIn.load("bid", payload = standIn.server.payload("bid", HostActivity.API_KEY))

        assertEquals(listOf("onBannerLoaded"), host.callbacks)
        assertTrue(standIn.server.adRequests.isEmpty())
        assertTrue(host.banner.getChildAt(0) is HtmlBannerView)
    }

    @Test
    fun badPayloadsFail() {
        standIn.ad("bid", "id: \"bid-ad\" publisher_creative_type: HTML html: \"<p>bid</p>\"")
        val unreadable = "onBannerFailed: Failed to parse encrypted response batch"
        // The three cases are text that is not Base64, a payload under another key that AES-GCM
        // rejects, and 40 bytes counting up from 0 that open under no key.
        for (payload in listOf("not base64 %%%", standIn.server.payload("bid", "another key"),
                Base64.getEncoder().encodeToString(ByteArray(40) { it.toByte() }))) {
            assertEquals(listOf(unreadable), standIn.load("bid", payload = payload).callbacks)
        }
        // This payload decrypts but holds no ads, so the message differs.
        val empty = standIn.load("none", payload = standIn.server.payload("none", HostActivity.API_KEY))
        assertEquals(listOf("onBannerFailed: No ads in encrypted payload"), empty.callbacks)
    }
}
