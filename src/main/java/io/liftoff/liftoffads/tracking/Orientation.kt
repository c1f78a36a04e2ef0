/*
 * Forced screen orientation values parsed from the setOrientationProperties command.
 */
package io.liftoff.liftoffads.tracking

enum class Orientation {
    NONE, LANDSCAPE, PORTRAIT
}
