package io.liftoff.liftoffads

import example.Host
import io.liftoff.descriptors.HawkerOuterClass.SDKMetricType
import io.liftoff.liftoffads.tracking.AdTimingEvent
import io.liftoff.liftoffads.tracking.AdTimingLogger
import io.liftoff.liftoffads.tracking.BatchedEventLogger
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun timingEventsOutOfOrderAreIgnored() {
        AdSdk.start(RuntimeEnvironment.getApplication(), "key", standIn.server.url)
        val logger = BatchedEventLogger(RuntimeEnvironment.getApplication(), "unit")
        val timing = AdTimingLogger(logger)
        timing.observe(AdTimingEvent.RESPONSE)
        timing.observe(AdTimingEvent.REQUEST)
        timing.observe(AdTimingEvent.SHOW)
        timing.observe(AdTimingEvent.RESPONSE)
        timing.observe(AdTimingEvent.DISPLAY)
        logger.update()

        Host.idleUntil { standIn.server.metricBatches.isNotEmpty() }
        assertEquals(listOf(SDKMetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS),
                standIn.server.metricBatches.single().metricsList.map { it.metric })
    }
}
