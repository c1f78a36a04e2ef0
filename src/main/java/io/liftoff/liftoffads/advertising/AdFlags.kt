/*
 * A process-wide singleton for flag state: setDefaultFlag stores its value and also marks flagSet,
 * while setFlagValue stores a separate value and leaves flagSet unchanged.
 */
package io.liftoff.liftoffads.advertising

object AdFlags {
  private var flagSet = false
  private var flagValue = false
  private var enabled = false
  private var defaultFlag = true

  internal fun isFlagSet(): Boolean {
    return flagSet
  }

  fun setFlagValue(value: Boolean) {
    flagValue = value
  }

  internal fun isFlagValue(): Boolean {
    return flagValue
  }

  fun setDefaultFlag(value: Boolean) {
    flagSet = true
    defaultFlag = value
  }

  fun isDefaultFlag(): Boolean {
    return defaultFlag
  }

  internal fun isEnabled(): Boolean {
    return enabled
  }
}
