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
    val protoErrorCode = ErrorCode.forNumber(errorCode)

    return AdErrors.sdkError(protoErrorCode, message)
  }

  /**
   * A missing "metric" reads as 0.
   */
  private fun buildMetric(event: JSONObject): HawkerOuterClass.SDKMetric {
    val metricCode = event.optInt("metric")
    val builder = HawkerOuterClass.SDKMetric
        .newBuilder()
        .setMetric(HawkerOuterClass.SDKMetricType.forNumber(metricCode))

    // Kind of awkward, but the value will be one of these two keys
    if (event.has("valueInt64")) {
      builder.setValueInt64(event.optLong("valueInt64"))
    } else if (event.has("valueDouble")) {
      builder.setValueDouble(event.optDouble("valueDouble"))
    }

    return builder.build()
  }
}
