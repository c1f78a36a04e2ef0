/*
 * Holds the one background thread that runs all reporting tasks, one at a time.
 */
package io.liftoff.liftoffads.tracking

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal object ReporterExecutor {
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(ReporterThreadFactory)
}
