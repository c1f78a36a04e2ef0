/*
 * The callback VastTracker uses to report malformed tracking URLs and failed tracking requests.
 */
package io.liftoff.liftoffads.tracking

import io.liftoff.liftoffads.AdError

internal interface VastErrorListener {
  fun onError(adError: AdError)
}
