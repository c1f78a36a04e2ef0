/*
 * Models the SDK's two error kinds as one sealed Throwable type. toProto turns either kind into an
 * SDKErrorReport that always holds the message, plus the error code for Sdk or the failure reason
 * for Failure.
 */
package io.liftoff.liftoffads

import io.liftoff.descriptors.HawkerOuterClass
import io.liftoff.descriptors.api.HttpRequest.FailureReason
import io.liftoff.descriptors.api.SdkError.ErrorCode

/**
 * An error of the SDK ([Sdk]) or of an HTTP request ([Failure]).
 */
sealed class AdError(override val message: String, cause: Throwable?) : Throwable(message, cause) {
    class Sdk(val reason: ErrorCode, message: String, cause: Throwable? = null) : AdError(message, cause)

    class Failure(val reason: FailureReason, message: String, cause: Throwable? = null) : AdError(message, cause)

    companion object {
        fun toProto(err: AdError): HawkerOuterClass.SDKErrorReport {
            val builder = HawkerOuterClass.SDKErrorReport.newBuilder().setMessage(err.message)
            when (err) {
                is Sdk -> builder.setErrorCode(err.reason)
                is Failure -> builder.setFailureReason(err.reason)
            }
            return builder.build()
        }
    }
}

object AdErrors {
    /**
     * Differs from sdkError only in taking a cause.
     */
    fun create(code: ErrorCode, message: String, error: Throwable? = null): AdError.Sdk = AdError.Sdk(code, message, error)

    fun sdkError(code: ErrorCode, message: String): AdError.Sdk = AdError.Sdk(code, message)
}
