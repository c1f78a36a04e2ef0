/*
 * A function object that gives EventTracker the URI string of each companion tracking event.
 */
package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.models.VastAd.CompanionAd.CompanionTrackingEvent

internal object CompanionUriExtractor : (CompanionTrackingEvent) -> String {
  override fun invoke(event: CompanionTrackingEvent) = event.uri
}
