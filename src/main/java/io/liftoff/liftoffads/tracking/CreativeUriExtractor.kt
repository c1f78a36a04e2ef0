/*
 * A function object that gives EventTracker the URI string of each creative tracking event.
 */
package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.models.VastAd.CreativeAd.CreativeTrackingEvent

internal object CreativeUriExtractor : (CreativeTrackingEvent) -> String {
  override fun invoke(event: CreativeTrackingEvent) = event.uri
}
