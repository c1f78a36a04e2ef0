/*
 * Checks what the SDK reports to the server and the scheduling around those reports. It covers the
 * timing metrics and error reports from a real banner, AdTimingLogger's order rule, and
 * BatchedEventLogger's requeue after a failed send and its filter on error codes. It also covers
 * timers stopped by destroy, AgentScheduler dropping finished agents, and VideoPlaybackState's
 * Parcel round trip. Tests that use a logger directly call AdSdk.start themselves, so reports have
 * a client and an API key.
 */
package io.liftoff.liftoffads

import android.os.Looper
import android.os.Parcel
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import example.Host
import example.HostActivity
import io.liftoff.descriptors.HawkerOuterClass.SDKMetric
import io.liftoff.descriptors.HawkerOuterClass.SDKMetricType
import io.liftoff.descriptors.api.HttpRequest.FailureReason
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.tracking.AdTimingEvent
import io.liftoff.liftoffads.tracking.AdTimingLogger
import io.liftoff.liftoffads.tracking.Agent
import io.liftoff.liftoffads.tracking.AgentScheduler
import io.liftoff.liftoffads.tracking.BatchedEventLogger
import io.liftoff.liftoffads.tracking.MraidBridge
import io.liftoff.liftoffads.tracking.VideoPlaybackState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @get:Rule
    val standIn = StandInRule()

    private val html = """id: "report-ad" publisher_creative_type: HTML html: "<p>ad</p>" valid_click_hosts: "example.com" """

    @Test
    fun bannerErrorsAndTimingsReachServer() {
        // The invalid impression URL produces an error report, and the touch followed by an open
        // produces the click that the last timing step needs.
        val host = standIn.load("reports", "$html impression_url: \"not a url\"")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val web = (host.banner.getChildAt(0) as ViewGroup).getChildAt(0)
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        (shadowOf(web as android.webkit.WebView).getJavascriptInterface("loMRAIDInterface") as MraidBridge)
                .postMessage("""{"command":"open","url":"https://example.com/landing"}""")
        Host.idleUntil { "onBannerClicked" in host.callbacks }

        // Rereads the server on each poll and keeps only this ad unit's metrics.
        val metrics = { standIn.server.metricBatches.filter { it.adUnitId == "reports" }.flatMap { it.metricsList } }
        // Four metrics, one for each gap between request, response, show, display and click, in
        // that order.
        Host.idleUntil { metrics().size == 4 }
        assertEquals(listOf(SDKMetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS, SDKMetricType.AD_RESPONSE_TO_SHOW_DURATION_MS,
                SDKMetricType.AD_SHOW_TO_DISPLAY_DURATION_MS, SDKMetricType.AD_DISPLAY_TO_CLICK_DURATION_MS),
                metrics().map { it.metric })
        standIn.reportedErrors(ErrorCode.AD_RESPONSE_INVALID_IMPRESSION_URL)
        val errors = standIn.server.errorRequests.single { it.adUnitId == "reports" }
        assertEquals(HostActivity.API_KEY, errors.metadata.apiKey)
        assertEquals("report-ad", errors.sdkConfig.id)
    }

    @Test
    fun timingEventsOutOfOrderAreIgnored() {
        AdSdk.start(RuntimeEnvironment.getApplication(), "key", standIn.server.url)
        val logger = BatchedEventLogger(RuntimeEnvironment.getApplication(), "timing")
        val timing = AdTimingLogger(logger)
        // Starting from code 0, RESPONSE (2) is refused, REQUEST (1) is taken, SHOW (3) is
        // refused, RESPONSE (2) is taken and gives the one metric, and DISPLAY (4) is refused.
        timing.observe(AdTimingEvent.RESPONSE)
        timing.observe(AdTimingEvent.REQUEST)
        timing.observe(AdTimingEvent.SHOW)
        timing.observe(AdTimingEvent.RESPONSE)
        timing.observe(AdTimingEvent.DISPLAY)
        logger.update()

        val batches = { standIn.server.metricBatches.filter { it.adUnitId == "timing" } }
        Host.idleUntil { batches().isNotEmpty() }
        assertEquals(listOf(SDKMetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS), batches().single().metricsList.map { it.metric })
    }

    @Test
    fun failedSendsAreQueuedAgainAndSomeErrorsAreNotSent() {
        AdSdk.start(RuntimeEnvironment.getApplication(), "key", standIn.server.url)
        val logger = BatchedEventLogger(RuntimeEnvironment.getApplication(), "rules")
        // Of the three errors queued here, the final assert expects only JS_ERROR ever to reach
        // the server.
        logger.enqueueError(AdErrors.create(ErrorCode.AD_RESPONSE_NO_FILL, "no fill"))
        logger.enqueueError(AdError.Failure(FailureReason.RESPONSE_NON_200_STATUS_CODE, "HTTP 500"))
        logger.enqueueError(AdErrors.create(ErrorCode.JS_ERROR, "js"))
        logger.enqueueMetric(SDKMetric.newBuilder().setMetric(SDKMetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS).setValueInt64(5).build())
        logger.enableFlush()
        val errors = { standIn.server.errorRequests.filter { it.adUnitId == "rules" } }
        val metrics = { standIn.server.metricBatches.filter { it.adUnitId == "rules" } }
        // With reports answering 500, the first sends are recorded by the server but count as
        // failures on the SDK's side.
        standIn.server.reportStatus = 500
        logger.update()
        // Done once both queues are empty; a failed send fills them again.
        Host.idleUntil { errors().isNotEmpty() && metrics().isNotEmpty() && !logger.isDone() }

        // Back at 200, the requeued items go out again, so at least two of each kind arrive and
        // both queues empty.
        standIn.server.reportStatus = 200
        logger.update()
        Host.idleUntil { errors().size >= 2 && metrics().size >= 2 && logger.isDone() }
        assertEquals(setOf(ErrorCode.JS_ERROR), errors().flatMap { it.errorsList }.map { it.errorCode }.toSet())
    }

    @Test
    fun destroyStopsTheTimers() {
        standIn.ad("destroyed", "$html expires_at { seconds: ${System.currentTimeMillis() / 1000 + 30} }")
        val host = Host.launch(standIn.server.url, "destroyed")
        host.banner.visibility = View.INVISIBLE
        Host.idleUntil { host.callbacks.isNotEmpty() }
        // destroy must stop the expiry and impression timers, or making the banner visible and
        // idling 31 seconds would add callbacks.
        host.banner.destroy()
        host.banner.visibility = View.VISIBLE
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))

        assertEquals(listOf("onBannerLoaded"), host.callbacks)
    }

    @Test
    fun schedulerDropsAgentsThatAreDone() {
        var updates = 0
        val agent = object : Agent {
            override fun update() {
                updates++
            }

            override fun isDone() = updates >= 2
        }
        // If the agent were not dropped, it would be updated many times in the 100 ms that follow;
        // the count staying at 2 shows it was removed once isDone turned true.
        AgentScheduler(0, 10, TimeUnit.MILLISECONDS).addAgent(agent)
        Host.idleUntil { updates >= 2 }
        Thread.sleep(100)

        assertEquals(2, updates)
    }

    @Test
    fun videoPlaybackStateSurvivesParcel() {
        val parcel = Parcel.obtain()
        VideoPlaybackState(watchedOnce = true, videoComplete = false, currentPosition = 1234L).writeToParcel(parcel, 0)
        // A Parcel reads from its current position, so it is rewound to 0 before reading; the
        // comparison relies on VideoPlaybackState's equals.
        parcel.setDataPosition(0)

        assertEquals(VideoPlaybackState(true, false, 1234L), VideoPlaybackState.createFromParcel(parcel))
    }
}
