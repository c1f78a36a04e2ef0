package io.liftoff.liftoffads

import adserver.AdServerStandIn
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import example.Host
import example.HostActivity
import io.liftoff.descriptors.api.SdkError.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VastBannerTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * URL paths of the creative tracking events, in the same order as the event types they are
     * zipped with in videoPlaysToCompanion.
     */
    private val events = listOf("creative-view", "start", "first-quartile", "midpoint", "third-quartile", "complete")

    private fun vast(tracking: String) = """
        id: "vast-ad" publisher_creative_type: VAST_VIDEO valid_click_hosts: "play.google.com"
        impression_url: "${'$'}SERVER/impression"
        vast {
          impression_urls: "${'$'}SERVER/vast-impression"
          creative { url: "${'$'}SERVER/video.mp4" $tracking }
          companion {
            type: STATIC html: "<p>companion</p>" click_tracking_urls: "${'$'}SERVER/companion-click"
            click_through_url: "https://play.google.com/store/apps/details?id=com.example"
            tracking_events { type: CREATIVE_VIEW uri: "${'$'}SERVER/companion-view" }
          }
        }
    """

    /**
     * The device's part: the video's media info, as a device would hold the file.
     */
    private fun video(info: ShadowMediaPlayer.MediaInfo) = ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("${standIn.server.url}/video.mp4")), info)

    /**
     * Lets the player run on the main looper's clock while its progress timer ticks in real time.
     */
    private fun play(until: () -> Boolean) = Host.idleUntil {
        // Each poll moves the main looper's clock 50 ms, so the 4000 ms video needs about 80 polls
        // to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        until()
    }

    @Test
    fun videoPlaysToCompanion() {
        // 4000 ms long and prepared with no delay.
        video(ShadowMediaPlayer.MediaInfo(4000, 0))
        // Pairs each path with its type, so ("start", "START") gives tracking_events { type: START
        // uri: "$SERVER/start" }.
        val tracking = events.zip(listOf("CREATIVE_VIEW", "START", "FIRST_QUARTILE", "MIDPOINT", "THIRD_QUARTILE", "COMPLETE"))
                .joinToString(" ") { (path, type) -> "tracking_events { type: $type uri: \"\$SERVER/$path\" }" }
        val host = standIn.load("vast", vast(tracking))
        val tracked = standIn.server.trackedUrls
        play { "/companion-view" in tracked }

        // Each of the six video events is tracked exactly once, counted by request path.
        assertEquals(listOf(1, 1, 1, 1, 1, 1), events.map { event -> tracked.count { it == "/$event" } })
        assertEquals(1, tracked.count { it == "/vast-impression" })
        assertEquals("onBannerImpression", host.callbacks[1])
        val banner = host.banner.getChildAt(0) as android.view.ViewGroup
        // After playback the first child is hidden and the second is shown; the touch below treats
        // the second as the companion.
        assertEquals(View.INVISIBLE, banner.getChildAt(0).visibility)
        assertEquals(View.VISIBLE, banner.getChildAt(1).visibility)

        // A lone ACTION_UP at (1, 1) counts as the click.
        banner.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.example", intent.dataString)
        assertEquals("onBannerClicked", host.callbacks.last())
        Host.idleUntil { "/companion-click" in tracked }
    }

    @Test
    fun playerAndTrackingFailures() {
        // The shadow player raises an error (what 1, extra 0) at 500 ms, well before the end.
        video(ShadowMediaPlayer.MediaInfo(4000, 0).apply { scheduleErrorAtOffset(500, 1, 0) })
        // This server is closed as soon as it starts, so nothing answers on its loopback port.
        val closed = AdServerStandIn(File("unused")).apply { close() }.url
        val host = standIn.load("vast-failing", vast("""
            tracking_events { type: CREATIVE_VIEW uri: "not a url" }
            tracking_events { type: CREATIVE_VIEW uri: "$closed/creative-view" }
        """))
        play { host.callbacks.last().startsWith("onBannerDisplayFailed") }

        assertEquals("onBannerDisplayFailed: Video player in error state", host.callbacks.last())
        val reports = {
            standIn.server.errorRequests.filter { it.adUnitId == "vast-failing" }.flatMap { it.errorsList }
                    .filter { it.errorCode == ErrorCode.VAST_TRACKING_ERROR }
        }
        // One VAST_TRACKING_ERROR is expected for each broken CREATIVE_VIEW URL.
        Host.idleUntil { reports().size == 2 }
        // The reports can arrive in any order, so the messages are sorted: "Malformed" sorts after
        // "Failed", and reversing puts it first.
        assertEquals(listOf("Malformed URL: not a url", "Failed making HTTP request to $closed/creative-view"),
                reports().map { it.message }.sorted().reversed())
    }
}
