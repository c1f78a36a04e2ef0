/*
 * Maps each timed ad step after REQUEST to the duration metric logged when that step is reached.
 */
package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.HawkerOuterClass

object MetricMapping {
  /**
   * withDefault affects only getValue; indexing with a missing key such as REQUEST still returns
   * null.
   */
  val metricTypes = mapOf(
      AdTimingEvent.RESPONSE to HawkerOuterClass.SDKMetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS,
      AdTimingEvent.SHOW to HawkerOuterClass.SDKMetricType.AD_RESPONSE_TO_SHOW_DURATION_MS,
      AdTimingEvent.DISPLAY to HawkerOuterClass.SDKMetricType.AD_SHOW_TO_DISPLAY_DURATION_MS,
      AdTimingEvent.CLICK to HawkerOuterClass.SDKMetricType.AD_DISPLAY_TO_CLICK_DURATION_MS
  ).withDefault { HawkerOuterClass.SDKMetricType.UNKNOWN_METRIC_TYPE }
}
