/*
 * Immutable width and height pair, compared by value as a data class.
 */
package io.liftoff.liftoffads.tracking

data class Dimensions(val width: Int, val height: Int)
