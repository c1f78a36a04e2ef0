/*
 * Defines the events an ad reports through AdListener; each subclass fixes its Type in its
 * constructor, so a listener can switch on type and then cast to get the URL, error or metric.
 */
package io.liftoff.liftoffads

import io.liftoff.descriptors.HawkerOuterClass
import java.net.URL

/**
 * Something a shown ad did, passed to the banner by its [AdListener].
 */
open class AdEvent(val type: Type) {
    enum class Type {
        IMPRESSION, CLICK, FAIL, ERROR, TRACK, METRIC
    }

    /**
     * Where a click-through opens.
     */
    enum class Destination {
        BROWSER, PLAY_STORE
    }
}

class ClickThroughEvent(val url: URL, val destination: AdEvent.Destination) : AdEvent(Type.CLICK)

class AdFailedEvent(val error: AdError) : AdEvent(Type.FAIL)

class AdErrorEvent(val error: AdError) : AdEvent(Type.ERROR)

class TrackingUrlEvent(val url: URL) : AdEvent(Type.TRACK)

class AdMetricEvent(val metric: HawkerOuterClass.SDKMetric) : AdEvent(Type.METRIC)

/**
 * Declared as a fun interface, so a Kotlin lambda can stand in for an AdListener.
 */
fun interface AdListener {
    fun onAdEvent(event: AdEvent)
}

enum class AdState {
    IDLE, LOADING, READY, FAILED
}
