// Stand-in for the ad server, an ad service that is not rebuilt here: an HTTP server on loopback that
// answers each AdRequest with the ad response given to it for that ad unit (the file
// <ad unit>.textproto in adsDir, protobuf text of an SDKConfig, where $SERVER stands for this
// server's address), or with an empty batch when it has none. It stamps expires_at when the ad has
// none, and records the ad requests, error and metric reports and tracking GETs that reach it.
// It also stands in for the bidding side: payload() makes the encrypted bid payload of an ad unit.
package adserver

import com.google.protobuf.TextFormat
import com.google.protobuf.Timestamp
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.liftoff.descriptors.HawkerOuterClass.SDKConfig
import io.liftoff.descriptors.HawkerOuterClass.SDKErrorRequest
import io.liftoff.descriptors.HawkerOuterClass.SDKMetricBatch
import io.liftoff.descriptors.ads.AdRequest
import io.liftoff.descriptors.ads.AdResponseBatch
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AdServerStandIn(private val adsDir: File, private val expirySeconds: Long = 3600) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"
    val adRequests = CopyOnWriteArrayList<AdRequest>()
    val errorRequests = CopyOnWriteArrayList<SDKErrorRequest>()
    val metricBatches = CopyOnWriteArrayList<SDKMetricBatch>()
    val trackedUrls = CopyOnWriteArrayList<String>()

    /**
     * The status of the answers to reports; anything but 200 makes the SDK send them again later.
     */
    @Volatile
    var reportStatus = 200

    init {
        server.createContext("/ads") { exchange ->
            val request = AdRequest.parseFrom(exchange.requestBody.readBytes())
            adRequests += request
            reply(exchange, 200, batch(request.adUnitId).toByteArray())
        }
        server.createContext("/errors") { exchange ->
            errorRequests += SDKErrorRequest.parseFrom(exchange.requestBody.readBytes())
            reply(exchange, reportStatus, ByteArray(0))
        }
        server.createContext("/metrics") { exchange ->
            metricBatches += SDKMetricBatch.parseFrom(exchange.requestBody.readBytes())
            reply(exchange, reportStatus, ByteArray(0))
        }
        server.createContext("/") { exchange ->
            trackedUrls += exchange.requestURI.toString()
            reply(exchange, 200, "ok".toByteArray())
        }
        server.start()
    }

    /**
     * The ad unit's ads, as the ad server answers them.
     */
    private fun batch(adUnitId: String): AdResponseBatch {
        val batch = AdResponseBatch.newBuilder()
        val file = File(adsDir, "$adUnitId.textproto")
        if (file.isFile) {
            val ad = SDKConfig.newBuilder()
            TextFormat.merge(file.readText().replace("\$SERVER", url), ad)
            if (!ad.hasExpiresAt()) {
                ad.expiresAt = Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000 + expirySeconds).build()
            }
            batch.addAdResponse(ad)
        }
        return batch.build()
    }

    /**
     * A bidder's payload: the ad unit's batch under AES-GCM with the SHA-256 of [apiKey] as its key, a
     * random 12-byte IV first, in base64.
     */
    fun payload(adUnitId: String, apiKey: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(apiKey.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(batch(adUnitId).toByteArray()))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
