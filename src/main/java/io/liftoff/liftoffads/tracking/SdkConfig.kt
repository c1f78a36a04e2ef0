/*
 * Holds shared error-classification sets and a lazily built agent scheduler.
 */
package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.api.HttpRequest.FailureReason
import io.liftoff.descriptors.api.SdkError.ErrorCode
import java.util.concurrent.TimeUnit

internal object SdkConfig {
    val noFillReasons: Set<ErrorCode> = setOf(ErrorCode.AD_RESPONSE_NO_FILL)

    val failureReasons: Set<FailureReason> = setOf(FailureReason.RESPONSE_NON_200_STATUS_CODE, FailureReason.REQUEST_FAILED)

    /**
     * The scheduler is built on the first requireScheduler call. From then on, agents are flushed
     * every 5 seconds, starting 5 seconds after creation.
     */
    private val scheduler: AgentScheduler by lazy { AgentScheduler(5, 5, TimeUnit.SECONDS) }

    fun requireScheduler(): AgentScheduler = scheduler
}
