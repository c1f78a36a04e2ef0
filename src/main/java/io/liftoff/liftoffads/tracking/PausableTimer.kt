/*
 * Wraps a single-shot CountDownTimer so a callback fires after a duration that can be paused and
 * resumed, optionally repeating. Pausing subtracts the time run so far from the remaining time and
 * discards the timer; resuming builds a fresh timer for what is left. Once stopped, a repeating
 * timer no longer restarts itself after finishing.
 */
package io.liftoff.liftoffads.tracking

import android.os.CountDownTimer

internal class PausableTimer(
    private val duration: Long,
    private val repeat: Boolean,
    private val onFinish: () -> Unit
) {
    private var remaining: Long = duration
    private var paused = false
    private var stopped = false
    private var startTime: Long = 0
    private var timer: CountDownTimer? = null

    private fun createTimer(millis: Long): CountDownTimer {
        // The tick interval equals the whole length, so only onFinish does any work.
        return object : CountDownTimer(millis, millis) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                this@PausableTimer.onFinish()
                if (repeat && !stopped) {
                    remaining = duration
                    this@PausableTimer.start()
                } else {
                    stop()
                }
            }
        }
    }

    fun elapsed(): Long {
        return if (paused) duration - remaining else System.currentTimeMillis() - startTime
    }

    fun start() {
        startTime = System.currentTimeMillis()
        timer = createTimer(remaining).also { it.start() }
    }

    fun pause() {
        if (timer == null) return
        // Elapsed counts from the latest start, e.g. duration 10000 paused 3000 ms after start
        // leaves 7000; resumed and paused 2000 ms later leaves 5000.
        remaining -= elapsed()
        paused = true
        timer?.cancel()
        timer = null
    }

    fun resume() {
        if (!paused) return
        paused = false
        start()
    }

    fun stop() {
        paused = false
        stopped = true
        timer?.cancel()
        timer = null
    }

    fun fire() {
        if (timer == null || paused) return
        onFinish()
        if (!repeat) stop()
    }
}
