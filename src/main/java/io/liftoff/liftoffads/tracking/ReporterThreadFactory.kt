/*
 * Names every thread the reporter executor creates "Reporter".
 */
package io.liftoff.liftoffads.tracking

import java.util.concurrent.ThreadFactory

internal object ReporterThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(r, "Reporter")
}
