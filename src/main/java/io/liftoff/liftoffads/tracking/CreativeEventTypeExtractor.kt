package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.models.VastAd.CreativeAd.CreativeTrackingEvent
import io.liftoff.descriptors.models.VastAd.CreativeAd.CreativeTrackingEvent.CreativeEventType

/**
 * Object that simply uses [CreativeTrackingEvent.type] as the `type` function
 * for constructing an [EventTracker].
 */
internal object CreativeEventTypeExtractor : (CreativeTrackingEvent) -> CreativeEventType {
  /**
   * URLs are grouped by this value, so events sharing a type fire together.
   */
  override fun invoke(event: CreativeTrackingEvent) = event.type
}
