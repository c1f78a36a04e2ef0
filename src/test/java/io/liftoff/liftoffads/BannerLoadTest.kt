/*
 * Tests banner loading from end to end. A host Activity requests an ad from the server, and each
 * test checks the listener callbacks, the banner's child view and the fields of the recorded
 * request. The tests also cover consent flags carried into later requests, each way a load can
 * fail, and that repeated loads on one banner make no new request.
 */
package io.liftoff.liftoffads

import example.Host
import example.HostActivity
import io.liftoff.liftoffads.advertising.AdFlags
import io.liftoff.liftoffads.banner.HtmlBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerLoadTest {
    @get:Rule
    val standIn = StandInRule()

    private val html = """
        id: "ad-1"
        publisher_creative_type: HTML
        html: "<p>ad</p>"
    """

    @Test
    fun loadsBannerFromServer() {
        val host = standIn.load("unit", html)

        assertEquals(listOf("onBannerLoaded"), host.callbacks)
        assertTrue(host.banner.getChildAt(0) is HtmlBannerView)
        val request = standIn.server.adRequests.single()
        assertEquals("unit", request.adUnitId)
        // 320x50 is what BannerSize.PHONE_BANNER, the size HostActivity uses, puts in the request.
        assertEquals(320, request.size.width)
        assertEquals(50, request.size.height)
        assertEquals(HostActivity.API_KEY, request.params.apiKey)
        assertEquals("android", request.params.device.os)
    }

    @Test
    fun consentFlagsReachTheNextRequest() {
        // The AdFlags setters are global, so a flag set between the two loads shows up only in the
        // second request.
        AdFlags.setFlagValue(true)
        standIn.load("unit", html)
        AdFlags.setDefaultFlag(false)
        standIn.load("unit", html)

        val (first, second) = standIn.server.adRequests.map { it.params }
        assertTrue(first.consent.flagValue)
        assertFalse(first.adShow.hasDefaultFlag())
        assertTrue(second.adShow.hasDefaultFlag())
        assertFalse(second.adShow.defaultFlag.value)
    }

    @Test
    fun loadFailures() {
        // With no client the SDK counts as not started, and a null server makes HostActivity skip
        // AdSdk.start, so the load fails before any request.
        Logger.client = null
        val notStarted = Host.launch(null, "unit")
        assertEquals(listOf("onBannerFailed: SDK was not initialized before requesting ad unit: unit"), notStarted.callbacks)

        val noFill = standIn.load("empty")
        assertEquals(listOf("onBannerFailed: No ads returned for ad unit ID empty"), noFill.callbacks)

        // Once the server is closed, the request fails with an I/O error whose message names the
        // /ads URL.
        standIn.server.close()
        val unreachable = standIn.load("unit", html)
        assertTrue(unreachable.callbacks.single().startsWith("onBannerFailed: Request to ${standIn.server.url}/ads failed"))
    }

    @Test
    fun secondLoadIsIgnored() {
        standIn.ad("unit", html)
        val host = Host.launch(standIn.server.url, "unit")
        // onCreate has already called load, so this call and the one after the callback are both
        // repeats, and only one request may reach the server.
        host.banner.load(null)
        Host.idleUntil { host.callbacks.isNotEmpty() }
        host.banner.load(null)

        assertEquals(1, standIn.server.adRequests.size)
        assertEquals(listOf("onBannerLoaded"), host.callbacks)
    }
}
