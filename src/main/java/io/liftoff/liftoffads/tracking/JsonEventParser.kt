package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.HawkerOuterClass
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrors
import org.json.JSONObject

object JsonEventParser {
  /**
   * A missing "reason" or "message" reads as 0 or an empty string, since optInt and optString
   * never throw.
   */
  fun parseError(event: JSONObject): AdError.Sdk {
    return buildError(event)
  }

  fun parseMetric(event: JSONObject): HawkerOuterClass.SDKMetric {
    return buildMetric(event)
  }

  private fun buildError(event: JSONObject): AdError.Sdk {
    val errorCode = event.optInt("reason")
    val message = event.optString("message")
    // A reason this build doesn't know reads as UNKNOWN_ERROR.
    val protoErrorCode = ErrorCode.forNumber(errorCode) ?: ErrorCode.UNKNOWN_ERROR

    return AdErrors.sdkError(protoErrorCode, message)
  }

  /**
   * A missing "metric" reads as 0; a number this build doesn't know is kept as it is.
   */
  private fun buildMetric(event: JSONObject): HawkerOuterClass.SDKMetric {
    val metricCode = event.optInt("metric")
    val builder = HawkerOuterClass.SDKMetric
        .newBuilder()
        .setMetricValue(metricCode)

    // Kind of awkward, but the value will be one of these two keys
    if (event.has("valueInt64")) {
      builder.setValueInt64(event.optLong("valueInt64"))
    } else if (event.has("valueDouble")) {
      builder.setValueDouble(event.optDouble("valueDouble"))
    }

    return builder.build()
  }
}
