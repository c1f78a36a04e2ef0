/*
 * Drives the HTML banner's MRAID WebView under Robolectric. RecordingWebView takes the place of
 * WebView's evaluateJavascript, and the page's side is played by posting JSON to the bridge
 * registered as loMRAIDInterface. The tests cover the page load, the impression, click-through
 * gated on a touch and a valid host, and how bridge commands turn into callbacks, tracked URLs and
 * reported errors. They also cover console syntax errors, expiry and unsupported creative types.
 */
package io.liftoff.liftoffads

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebView
import example.Host
import example.HostActivity
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.tracking.MraidBridge
import io.liftoff.liftoffads.tracking.MraidWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Keeps every script the SDK runs in the page.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Robolectric makes one shadow per WebView, so each view keeps its own list; the script never
     * runs and the callback is never called.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class HtmlBannerTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * The ${'$'} escape writes a literal $SERVER into the text, so Kotlin does not read it as a
     * template.
     */
    private fun html(extra: String = "") = """
        id: "html-ad" publisher_creative_type: HTML html: "<p>ad</p>" valid_click_hosts: "example.com"
        impression_url: "${'$'}SERVER/impression" $extra
    """

    /**
     * The banner's first child is a container whose first child is the MraidWebView, and this cast
     * breaks if that nesting changes.
     */
    private fun webView(host: HostActivity) = (host.banner.getChildAt(0) as ViewGroup).getChildAt(0) as MraidWebView

    /**
     * The page's part: a message to the MRAID bridge.
     */
    private fun post(web: MraidWebView, json: String) {
        (shadowOf(web).getJavascriptInterface("loMRAIDInterface") as MraidBridge).postMessage(json)
        // Runs whatever the message queued on the main looper, so its effects are in place before
        // the test checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun wrapperEvent(event: String) = """{"command":"liftoffTrackWrapperEvent","event":$event}"""

    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun pageLoadSendsFeaturesAndViewable() {
        val web = webView(standIn.load("html-page", html()))
        assertEquals("<p>ad</p>", shadowOf(web).lastLoadDataWithBaseURL.data)

        // Robolectric does not render pages, so the test fires onPageFinished by hand; the SDK
        // then runs exactly two scripts, the features first and the viewable state second.
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")

        val scripts = Shadow.extract<RecordingWebView>(web).scripts
        assertEquals(2, scripts.size)
        assertTrue(scripts[0].startsWith("window.loMRAIDAdapter && window.loMRAIDAdapter.setSupportedFeatures({"))
        assertEquals("window.loMRAIDAdapter && window.loMRAIDAdapter.setViewable(true)", scripts[1])
    }

    @Test
    fun viewableBannerMakesOneImpression() {
        val host = standIn.load("html-impression", html())
        // 500 ms of looper time lets the impression timer fire, but the tracking request goes out
        // on another thread, hence the wait that follows.
        idleFor(Duration.ofMillis(500))
        Host.idleUntil { "/impression" in standIn.server.trackedUrls }
        // The expiry timer stopped with the impression.
        idleFor(Duration.ofHours(2))

        // An expiry timer still running during those two hours would have added
        // onBannerDisplayFailed to the list.
        assertEquals(listOf("onBannerLoaded", "onBannerImpression"), host.callbacks)
    }

    @Test
    fun invalidImpressionUrlStillReachesListener() {
        // With an impression URL that will not parse, onBannerImpression still fires, nothing is
        // tracked and AD_RESPONSE_INVALID_IMPRESSION_URL is reported instead.
        val host = standIn.load("html-bad-impression", html().replace("\$SERVER/impression", "not a url"))
        idleFor(Duration.ofMillis(200))

        assertEquals(listOf("onBannerLoaded", "onBannerImpression"), host.callbacks)
        assertTrue(ErrorCode.AD_RESPONSE_INVALID_IMPRESSION_URL in standIn.reportedErrors(ErrorCode.AD_RESPONSE_INVALID_IMPRESSION_URL))
        assertTrue(standIn.server.trackedUrls.isEmpty())
    }

    @Test
    fun openAfterTouchClicksThrough() {
        val host = standIn.load("html-click", html())
        val web = webView(host)
        val open = """{"command":"open","url":"https://example.com/landing"}"""
        post(web, open)
        // No touch has reached the WebView yet, so this open starts no Activity.
        assertNull(shadowOf(host).nextStartedActivity)

        // An ACTION_DOWN at (1, 1) counts as the user interaction that the next open needs.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        post(web, open)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/landing", intent.dataString)
        assertEquals(listOf("onBannerLoaded", "onBannerClicked"), host.callbacks)

        // Even after a touch, an open to a host outside valid_click_hosts starts nothing.
        post(web, """{"command":"open","url":"https://elsewhere.com/landing"}""")
        assertNull(shadowOf(host).nextStartedActivity)
        standIn.reportedErrors(ErrorCode.NAVIGATION_WITHOUT_USER_INTERACTION)
    }

    @Test
    fun bridgeCommandsReachTheirCalls() {
        val host = standIn.load("html-bridge", html())
        val web = webView(host)
        val server = standIn.server.url
        post(web, """{"command":"close"}""")
        post(web, """{"command":"setOrientationProperties","allowOrientationChange":true,"forceOrientation":"sideways"}""")
        post(web, """{"command":"liftoffTrackOpen","url":"$server/open"}""")
        post(web, wrapperEvent(""""metric","metric":1,"valueInt64":5"""))
        post(web, wrapperEvent(""""metric","metric":99,"valueDouble":2.5"""))
        post(web, wrapperEvent(""""loaded""""))
        post(web, wrapperEvent(""""impression""""))
        post(web, wrapperEvent(""""reward""""))
        post(web, wrapperEvent(""""requestTracker","url":"$server/tracker""""))
        post(web, wrapperEvent(""""error","reason":10,"message":"creative error""""))
        post(web, wrapperEvent(""""error","reason":999,"message":"newer reason""""))
        post(web, wrapperEvent(""""surprise""""))
        // The unknown wrapper event "surprise", the unknown expand command and the text that is
        // not JSON should account for the three not-recognized and JSON codes expected below.
        post(web, """{"command":"expand"}""")
        post(web, "{not json")

        Host.idleUntil { standIn.server.trackedUrls.containsAll(listOf("/open", "/tracker")) }
        standIn.reportedErrors(ErrorCode.JS_ERROR, ErrorCode.UNKNOWN_ERROR, ErrorCode.MRAID_TRACK_WRAPPER_EVENT_NOT_RECOGNIZED,
                ErrorCode.MRAID_COMMAND_NOT_RECOGNIZED, ErrorCode.MRAID_JSON_EXCEPTION)
        // None of these messages reaches the listener, close included; only adFailed does, as a
        // display failure carrying its message.
        assertEquals(listOf("onBannerLoaded"), host.callbacks)

        post(web, wrapperEvent(""""adFailed","reason":7,"message":"creative gave up""""))
        assertEquals("onBannerDisplayFailed: creative gave up", host.callbacks.last())
    }

    @Test
    fun syntaxErrorFailsTheAd() {
        val host = standIn.load("html-syntax", html())
        val message = ConsoleMessage("Uncaught SyntaxError: oops", "", 3, ConsoleMessage.MessageLevel.ERROR)
        shadowOf(webView(host)).webChromeClient.onConsoleMessage(message)

        assertEquals("onBannerDisplayFailed: Uncaught SyntaxError: oops (line 3)", host.callbacks.last())
    }

    @Test
    fun adNotDisplayedExpires() {
        // expires_at is set 30 seconds after now, in epoch seconds.
        standIn.ad("html-expiry", html("expires_at { seconds: ${System.currentTimeMillis() / 1000 + 30} }"))
        val host = Host.launch(standIn.server.url, "html-expiry")
        // An invisible banner is never viewable, so no impression stops the expiry timer, and 31
        // seconds of looper time passes the 30-second expiry.
        host.banner.visibility = View.INVISIBLE
        Host.idleUntil { host.callbacks.isNotEmpty() }
        idleFor(Duration.ofSeconds(31))

        assertEquals(listOf("onBannerLoaded", "onBannerDisplayFailed: ad was not displayed before it expired"), host.callbacks)
    }

    @Test
    fun unsupportedCreativeTypeFailsDisplay() {
        // A NATIVE creative still loads, then fails display with the creative type's name as the
        // cause.
        val host = standIn.load("native", "id: \"native-ad\" publisher_creative_type: NATIVE native: \"{}\"")

        assertEquals(listOf("onBannerLoaded", "onBannerDisplayFailed: NATIVE"), host.callbacks)
    }
}
