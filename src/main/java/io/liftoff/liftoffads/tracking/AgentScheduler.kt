/*
 * Runs every registered agent on the shared reporter thread at a fixed rate. Each tick updates
 * each agent once and drops any agent that then reports done.
 */
package io.liftoff.liftoffads.tracking

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

internal class AgentScheduler(initialDelay: Long, period: Long, unit: TimeUnit) {
    private val agents: LinkedBlockingQueue<Agent> = LinkedBlockingQueue()

    init {
        ReporterExecutor.executor.scheduleAtFixedRate(::flush, initialDelay, period, unit)
    }

    private fun flush() {
        // The queue's iterator does not fail when agents are added from other threads mid-pass;
        // such agents are updated either this tick or the next.
        val it = agents.iterator()
        while (it.hasNext()) {
            val agent = it.next()
            agent.update()
            if (agent.isDone()) {
                it.remove()
            }
        }
    }

    fun addAgent(agent: Agent) {
        agents.add(agent)
    }
}
