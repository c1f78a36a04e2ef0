/*
 * Contract for periodic work that the scheduler updates until it reports done.
 */
package io.liftoff.liftoffads.tracking

internal interface Agent {
    fun update()
    fun isDone(): Boolean
}
