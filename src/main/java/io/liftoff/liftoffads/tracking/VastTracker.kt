/*
 * Sends VAST tracking requests. The constructor builds two EventTrackers, one for the creative's
 * tracking events and one for the companion's, and each maps an event type to its parsed URLs.
 * trackCreativeEvent and trackCompanionEvent pass a type to the matching tracker. That tracker
 * requests every URL for the type through the HttpClient and suppresses repeats of one-shot types.
 * Malformed URLs found during construction, and failed requests, are reported to the
 * VastErrorListener rather than thrown.
 */
package io.liftoff.liftoffads.tracking

import com.google.protobuf.ProtocolMessageEnum
import io.liftoff.descriptors.models.VastAd
import io.liftoff.descriptors.models.VastAd.CompanionAd.CompanionTrackingEvent.CompanionEventType
import io.liftoff.descriptors.models.VastAd.CreativeAd.CreativeTrackingEvent.CreativeEventType
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.AdErrors
import io.liftoff.liftoffads.HttpClient
import io.liftoff.liftoffads.Logger

import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap

internal class VastTracker(
  vast: VastAd,
  private val listener: VastErrorListener,
  private val httpClient: HttpClient = HttpClient.default()
) {

  private val creativeEvents = EventTracker(
    events = vast.creative.trackingEventsList,
    type = CreativeEventTypeExtractor,
    uri = CreativeUriExtractor,
    unrepeatable = UnrepeatableEvents.getCreativeUnrepeatable()
  )

  private val companionEvents = EventTracker(
    events = vast.companion.trackingEventsList,
    type = CompanionEventTypeExtractor,
    uri = CompanionUriExtractor,
    unrepeatable = UnrepeatableEvents.getCompanionUnrepeatable()
  )

  fun trackCreativeEvent(eventType: CreativeEventType) {
    creativeEvents.fire(eventType)
  }

  fun trackCompanionEvent(eventType: CompanionEventType) {
    companionEvents.fire(eventType)
  }

  /**
   * Given a list of objects describing tracking event URLs, builds a map from event type to a list of URLs that should
   * be requested for that event.
   */
  private inner class EventTracker<Event, EventType : ProtocolMessageEnum>(
    events: List<Event>,
    type: (Event) -> EventType,
    uri: (Event) -> String,
    private val unrepeatable: Set<EventType>
  ) {
    /**
     * This map is filled once during construction. A type with no usable URLs has no key, so fire
     * ignores that type.
     */
    private val eventUrls: Map<EventType, List<URL>> = buildEventUrlMap(events, type, uri)
    /**
     * Holds the types this tracker has already fired; fire checks it together with unrepeatable to
     * decide whether to send again.
     */
    private val firedEvents = mutableSetOf<EventType>()

    private fun buildEventUrlMap(
      events: List<Event>,
      type: (Event) -> EventType,
      uri: (Event) -> String
    ): Map<EventType, List<URL>> {
      val eventUrls = HashMap<EventType, MutableList<URL>>(events.size)
      events.forEach { event ->
        val eventType = type(event)
        if (eventType.number == 0) return@forEach // skip events whose type value is 0
        val urlString = uri(event)
        val url = try {
          URL(urlString)
        } catch (e: MalformedURLException) {
          // A bad URL skips only that event after reporting it, and the remaining events are still
          // added to the map.
          listener.onError(AdErrors.create(ErrorCode.VAST_TRACKING_ERROR, "Malformed URL: $urlString"))
          return@forEach
        }
        // Several events of one type collect into one list; for example, two START entries give
        // START two URLs, and both are requested when it fires.
        eventUrls
          .getOrPut(eventType, { mutableListOf() })
          .add(url)
      }
      return eventUrls
    }

    fun fire(eventType: EventType) {
      // A type with no URLs returns here before it is recorded as fired.
      val urls = eventUrls[eventType] ?: return
      if (firedEvents.contains(eventType) && eventType in unrepeatable) {
        // This event has already fired and should not be repeated.
        // It's not an [AdError], just skip it.
        return
      }
      // The type is recorded as fired before any request is sent, so a later request failure still
      // blocks a repeat of a one-shot type.
      firedEvents += eventType

      // Each URL gets its own request. The callback only logs a success or reports a failure, and
      // nothing is returned to the caller of fire.
      urls.forEach { url ->
        httpClient.request(url) { result ->
          result
            .onSuccess { response ->
              Logger.debug("VASTTracking", "$url ${response.code} ${response.body}")
            }.onFailure { ex ->
              listener.onError(AdErrors.create(ErrorCode.VAST_TRACKING_ERROR, "Failed making HTTP request to $url", error = ex))
            }
        }
      }
    }
  }
}
