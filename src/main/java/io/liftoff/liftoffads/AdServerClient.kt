package io.liftoff.liftoffads

import android.os.Handler
import android.os.Looper
import com.google.protobuf.MessageLite
import io.liftoff.descriptors.HawkerOuterClass
import io.liftoff.descriptors.ads.AdRequest
import io.liftoff.descriptors.ads.AdResponseBatch
import java.net.URL

/**
 * Posts the SDK's protobuf requests to the ad server at [serverUrl]: ad requests to /ads, error
 * reports to /errors and metric batches to /metrics.
 */
class AdServerClient(private val serverUrl: String) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The answer reaches [callback] on the main thread.
     */
    fun requestAd(request: AdRequest, callback: (Result<AdResponseBatch>) -> Unit) {
        post("/ads", request) { result ->
            val batch = result.mapCatching { AdResponseBatch.parseFrom(it.bytes) }
            mainHandler.post { callback(batch) }
        }
    }

    fun sendErrorRequest(request: HawkerOuterClass.SDKErrorRequest, callback: (Result<HttpClient.Response>) -> Unit) {
        post("/errors", request, callback)
    }

    fun sendMetricBatch(request: HawkerOuterClass.SDKMetricBatch, callback: (Result<HttpClient.Response>) -> Unit) {
        post("/metrics", request, callback)
    }

    private fun post(path: String, request: MessageLite, callback: (Result<HttpClient.Response>) -> Unit) {
        HttpClient.Provider.get().request(URL(serverUrl.trimEnd('/') + path), request.toByteArray(), callback)
    }
}
