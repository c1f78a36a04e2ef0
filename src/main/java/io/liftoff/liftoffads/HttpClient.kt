package io.liftoff.liftoffads

import io.liftoff.descriptors.api.HttpRequest.FailureReason
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * HTTP off the main thread. A GET without a body, a protobuf POST with one; the result reaches the
 * callback on the request's thread. A status other than 200 and an I/O failure are [AdError.Failure].
 */
class HttpClient {
    private val executor = Executors.newCachedThreadPool()

    class Response(val code: Int, val bytes: ByteArray) {
        val body: String get() = String(bytes)
    }

    /**
     * Requests [url] and ignores the result.
     */
    fun track(url: URL) = request(url) {}

    fun request(url: URL, body: ByteArray? = null, callback: (Result<Response>) -> Unit) {
        executor.execute { callback(send(url, body)) }
    }

    private fun send(url: URL, body: ByteArray?): Result<Response> {
        return try {
            val connection = url.openConnection() as HttpURLConnection
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-protobuf")
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            if (code != 200) {
                connection.disconnect()
                return Result.failure(AdError.Failure(FailureReason.RESPONSE_NON_200_STATUS_CODE, "HTTP $code from $url"))
            }
            Result.success(Response(code, connection.inputStream.use { it.readBytes() }))
        } catch (e: IOException) {
            Result.failure(AdError.Failure(FailureReason.REQUEST_FAILED, "Request to $url failed: ${e.message}", e))
        }
    }

    object Provider {
        fun get(): HttpClient = default()
    }

    companion object {
        private val client = HttpClient()

        fun default(): HttpClient = client
    }
}
