package io.liftoff.liftoffads.tracking

import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdFailedEvent
import io.liftoff.liftoffads.AdMetricEvent
import java.net.URL

/**
 * Callbacks from MraidWebView. Methods with empty bodies are optional; onOpenUrl, onAdError,
 * onAdFailed and onTrackUrl must be implemented.
 */
interface MraidListener {
  /**
   * Sent when the web page has finished initial loading.
   */
  fun onPageLoaded() {

  }

  /**
   * Called when the web page issues a close/completion event.
   */
  fun onDismiss() {

  }

  /**
   * Sent when the web page attempts to open a URL for a click/link event.
   */
  fun onOpenUrl(url: URL)

  /**
   * Called when the ad creative / web page throws an error.
   */
  fun onAdError(error: AdErrorEvent)

  /**
   * Called when the ad fails, either from an "adFailed" event of the
   * web page or from a JavaScript syntax error.
   */
  fun onAdFailed(error: AdFailedEvent)

  /**
   * Called when the web page emits a metric event.
   */
  fun onMetric(evt: AdMetricEvent) {

  }

  /**
   * Called when the web page emits a loaded event.
   */
  fun onLoaded() {

  }

  /**
   * Called when the web page emits an impression event.
   */
  fun onImpression() {

  }

  /**
   * Called when the web page emits a reward event.
   */
  fun onReward() {

  }

  /**
   * Called when the web page makes a track URL event.
   */
  fun onTrackUrl(url: URL)

  /**
   * Called when the web page sets its orientation properties.
   */
  fun onOrientationProperties(allowOrientationChange: Boolean?, forceOrientation: Orientation?) {

  }

  /**
   * Called when a user taps the WebView.
   */
  fun onTap() {

  }
}
