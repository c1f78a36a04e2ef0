package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.HawkerOuterClass
import io.liftoff.liftoffads.Logger
import java.util.Date

/**
 * Turns the ad's lifecycle events into step durations. Events must arrive strictly in code order,
 * REQUEST through CLICK; call reset() before timing a new ad.
 */
class AdTimingLogger(private val logger: BatchedEventLogger) {
  private var currentEvent: AdTimingEvent = AdTimingEvent.UNKNOWN
  private var eventAt: Long? = null

  fun reset() {
    currentEvent = AdTimingEvent.UNKNOWN
    eventAt = null
  }

  /**
   * Example: REQUEST at 1000 ms, then RESPONSE at 1250 ms, enqueues
   * AD_REQUEST_TO_RESPONSE_DURATION_MS = 250. RESPONSE then becomes the start of the next step.
   */
  fun observe(event: AdTimingEvent) {
    // Ignore repeated clicks (so they don't log the duration between the first and second click)
    if (event == AdTimingEvent.CLICK && currentEvent == AdTimingEvent.CLICK) {
      return
    }

    // Only accept the next code in the sequence
    if (event.code != currentEvent.code + 1) {
      Logger.logError("AdTimingLogger", "Timing event ${event.name} passed while current event is ${currentEvent.name}")
      return
    }

    // `Request` events start the sequence; there's no prior step to measure from.
    // So we just record time, make sure we get the next event, and get out of here.
    if (event == AdTimingEvent.REQUEST) {
      eventAt = Date().time
      currentEvent = event
      return
    }

    // Ignore anything without a metric mapping
    val metricType = MetricMapping.metricTypes[event]
    if (metricType == HawkerOuterClass.SDKMetricType.UNKNOWN_METRIC_TYPE) {
      Logger.logError("AdTimingLogger", "Timing event ${event.name} not associated with a known metric type")
      return
    }

    // Ensure we have a timestamp
    if (eventAt == null) {
      return Logger.logError("AdTimingLogger", "observe called with event ${event.name}, but eventAt is null")
    }

    val observedAt = Date().time
    // eventAt is non-null here; if it weren't, the fallback would yield a duration of 0.
    val duration = observedAt - (eventAt ?: observedAt)
    val metric = HawkerOuterClass.SDKMetric
        .newBuilder()
        .setMetric(metricType)
        .setValueInt64(duration)
        .build()

    logger.enqueueMetric(metric)
    currentEvent = event
    eventAt = observedAt
  }
}
