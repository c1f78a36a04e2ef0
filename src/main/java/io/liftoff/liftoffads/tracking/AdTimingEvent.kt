/*
 * Ad timing steps whose codes rise by one from UNKNOWN to CLICK.
 */
package io.liftoff.liftoffads.tracking

enum class AdTimingEvent(val code: Int) {
  UNKNOWN(0),
  REQUEST(1),
  RESPONSE(2),
  SHOW(3),
  DISPLAY(4),
  CLICK(5)
}
