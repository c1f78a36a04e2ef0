/*
 * A function object that gives EventTracker the type of each companion tracking event when it
 * builds its map from event type to URLs.
 */
package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.models.VastAd.CompanionAd.CompanionTrackingEvent
import io.liftoff.descriptors.models.VastAd.CompanionAd.CompanionTrackingEvent.CompanionEventType

internal object CompanionEventTypeExtractor : (CompanionTrackingEvent) -> CompanionEventType {
  override fun invoke(event: CompanionTrackingEvent) = event.type
}
