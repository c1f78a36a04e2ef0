/*
 * Buffers SDK error reports and metrics in two unbounded thread-safe queues and sends each queue
 * as one batch through Logger.apiClient() whenever update() runs. The constructor registers the
 * instance with SdkConfig's scheduler, which drives update() and isDone(). A failed send puts its
 * batch back for a later update(), and sendsInFlight tracks requests whose callback hasn't run
 * yet.
 */
package io.liftoff.liftoffads.tracking

import android.content.Context
import io.liftoff.descriptors.HawkerOuterClass
import io.liftoff.descriptors.HawkerOuterClass.SDKMetric.ValueCase
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.Logger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

class BatchedEventLogger : Agent {
  /**
   * Attached to each request built after setSdkConfig and left out while null.
   */
  private var sdkConfig: HawkerOuterClass.SDKConfig? = null

  private val context: Context
  private val deviceInfo: RequestMetadata
  private val adUnitId: String
  private val pendingMetrics: BlockingQueue<HawkerOuterClass.SDKMetric> = LinkedBlockingQueue()
  private val pendingErrors: BlockingQueue<HawkerOuterClass.SDKErrorReport> = LinkedBlockingQueue()

  /**
   * Raised before each send and lowered in its callback, so isDone() can wait for outstanding
   * requests.
   */
  private val sendsInFlight = AtomicInteger()

  @Volatile
  private var flushEnabled: Boolean = false

  /**
   * Fields are set before the scheduler registration, so update() finds them ready.
   */
  constructor(appContext: Context, adUnitID: String = "") {
    this.context = appContext
    this.adUnitId = adUnitID
    this.deviceInfo = RequestMetadata(appContext)

    SdkConfig.requireScheduler().addAgent(this)
  }

  fun setSdkConfig(sdkConfig: HawkerOuterClass.SDKConfig) {
    this.sdkConfig = sdkConfig
  }

  /**
   * Sdk errors are always logged locally. An Sdk reason in SdkConfig.noFillReasons or a Failure
   * reason in SdkConfig.failureReasons is then dropped, and every other error is converted to
   * proto and queued.
   */
  fun enqueueError(err: AdError) {
    if (err is AdError.Sdk) {
      val message = if (err.message != "") err.message else "<no message>"
      Logger.logError("Logger", "Error ${err.reason.name}, $message")

      if (SdkConfig.noFillReasons.contains(err.reason)) {
        return
      }
    } else if (err is AdError.Failure) {
      if (SdkConfig.failureReasons.contains(err.reason)) {
        return
      }
    }

    val protoError = AdError.toProto(err)
    pendingErrors.put(protoError)
  }

  fun enqueueMetric(metric: HawkerOuterClass.SDKMetric) {
    // The value only feeds the debug line; for an int64 of 250 it reads "Metric <name>, 250".
    val metricValue = when (metric.valueCase) {
      ValueCase.VALUE_INT64 -> metric.valueInt64.toString()
      ValueCase.VALUE_DOUBLE -> metric.valueDouble.toString()
      else -> "<no value>"
    }
    Logger.logDebug("Logger", "Metric ${metric.metric.name}, $metricValue")

    pendingMetrics.put(metric)
  }

  override fun isDone(): Boolean {
    // Reports done only after enableFlush(), once both queues are empty and no sent batch awaits
    // its answer, so pending items are never abandoned after flushing is enabled.
    return flushEnabled && sendsInFlight.get() == 0 && pendingErrors.isEmpty() && pendingMetrics.isEmpty()
  }

  /**
   * Errors are sent before metrics, with at most one request of each per call.
   */
  override fun update() {
    sendErrors()
    sendMetrics()
  }

  fun enableFlush() {
    flushEnabled = true
  }

  /**
   * An empty queue or a missing API client leaves everything queued for a later update().
   */
  private fun sendErrors() {
    if (pendingErrors.size == 0) {
      return
    }

    val sender = Logger.apiClient() ?: return
    Logger.logDebug("Logger", "Sending ${pendingErrors.size} errors")
    val batch = ArrayList<HawkerOuterClass.SDKErrorReport>()
    pendingErrors.drainTo(batch)

    val requestParams = deviceInfo.buildParams()
    val pbRequest = HawkerOuterClass.SDKErrorRequest.newBuilder()
        .setAdUnitId(adUnitId)
        .setMetadata(requestParams)
        .addAllErrors(batch)

    // It's a nullable property, so we don't care if it's missing
    if (sdkConfig != null) {
      pbRequest.setSdkConfig(sdkConfig)
    }

    val request = pbRequest.build()

    // Counted before sending because the queue may already be empty, and isDone() must not report
    // done yet.
    sendsInFlight.incrementAndGet()
    sender.sendErrorRequest(request) { responseOrError ->
      if (responseOrError.exceptionOrNull() != null) {
        Logger.logError("Logger", "Failed to send errors")
        // Requeued behind any errors added meanwhile, so retries don't keep the original order.
        pendingErrors.addAll(batch)
      }
      // Lowered only after requeueing, so isDone() never sees empty queues and no sends while a
      // failed batch is being restored.
      sendsInFlight.decrementAndGet()
    }
  }

  /**
   * Mirrors sendErrors, sending metrics as an SDKMetricBatch.
   */
  private fun sendMetrics() {
    if (pendingMetrics.size == 0) {
      return
    }

    val sender = Logger.apiClient() ?: return
    Logger.logDebug("Logger", "Sending ${pendingMetrics.size} metrics")
    val batch = ArrayList<HawkerOuterClass.SDKMetric>()
    pendingMetrics.drainTo(batch)

    val requestParams = deviceInfo.buildParams()
    val pbRequest = HawkerOuterClass.SDKMetricBatch.newBuilder()
        .setAdUnitId(adUnitId)
        .setMetadata(requestParams)
        .addAllMetrics(batch)

    // It's a nullable property, so we don't care if it's missing
    if (sdkConfig != null) {
      pbRequest.setSdkConfig(sdkConfig)
    }

    val request = pbRequest.build()

    sendsInFlight.incrementAndGet()
    sender.sendMetricBatch(request) { responseOrError ->
      if (responseOrError.exceptionOrNull() != null) {
        Logger.logError("Logger", "Failed to send metrics")
        pendingMetrics.addAll(batch)
      }
      sendsInFlight.decrementAndGet()
    }
  }
}
