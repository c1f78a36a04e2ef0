/*
 * Lists the event types that an EventTracker in VastTracker fires at most once; a type that is not
 * listed here sends its URLs again on every call.
 */
package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.models.VastAd.CompanionAd.CompanionTrackingEvent.CompanionEventType
import io.liftoff.descriptors.models.VastAd.CreativeAd.CreativeTrackingEvent.CreativeEventType

internal object UnrepeatableEvents {

  private val creativeUnrepeatable = setOf(
    CreativeEventType.CREATIVE_VIEW, CreativeEventType.START, CreativeEventType.FIRST_QUARTILE,
    CreativeEventType.MIDPOINT, CreativeEventType.THIRD_QUARTILE, CreativeEventType.COMPLETE
  )

  /**
   * Only the companion creative view is one-shot; every other companion type can repeat.
   */
  private val companionUnrepeatable = setOf(
    CompanionEventType.CREATIVE_VIEW
  )

  fun getCreativeUnrepeatable() = creativeUnrepeatable

  fun getCompanionUnrepeatable() = companionUnrepeatable
}
