/*
 * Turns a request for an ad unit, or an encrypted payload, into a single Ad delivered through a
 * Result callback. loadAd needs the SDK from Logger.getSdk(). It builds an AdRequest from device
 * parameters and the size, then passes the reply to parseFirstAd. loadFromPayload decodes,
 * decrypts and parses a batch locally before that same step. Outcomes reach the caller only
 * through the callback, with failures wrapped as AdErrors.
 */
package io.liftoff.liftoffads.tracking

import android.content.Context
import android.util.Base64
import io.liftoff.descriptors.ads.AdRequest
import io.liftoff.descriptors.ads.AdResponseBatch
import io.liftoff.descriptors.ads.AdSize
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdErrors
import io.liftoff.liftoffads.Logger
import io.liftoff.liftoffads.util.PayloadCrypto
import java.util.UUID

/**
 * Loads ads using the SDK. Returns a loaded [Ad] to be rendered.
 */
object AdLoader {

    /**
     * Loads an ad for a given [adUnitID] and [size], returning the loaded result in [callback].
     */
    fun loadAd(
        context: Context,
        adUnitID: String,
        size: Dimensions,
        callback: (Result<Ad>) -> Unit
    ) {
        val sdk = Logger.getSdk()
        // Without an initialized SDK, no request is sent and the caller gets NOT_INITIALIZED at
        // once, on the calling thread.
        if (sdk == null) {
            callback(Result.failure(AdErrors.create(ErrorCode.NOT_INITIALIZED,
                    "SDK was not initialized before requesting ad unit: $adUnitID")))
            return
        }

        val params = RequestMetadata(context).buildParams()
        val sizeBuilder = AdSize.newBuilder()
                .setWidth(size.width)
                .setHeight(size.height)

        // Each request carries a random UUID and the current wall-clock time in milliseconds.
        val adRequest = AdRequest.newBuilder()
                .setRequestId(UUID.randomUUID().toString())
                .setTimestamp(System.currentTimeMillis())
                .setParams(params)
                .setAdUnitId(adUnitID)
                .setSize(sizeBuilder)
                .build()

        sdk.requestAd(adRequest) { result ->
            result.onSuccess { response ->
                parseFirstAd(response)?.let {
                    callback(Result.success(it))
                    return@requestAd
                }
                callback(Result.failure(AdErrors.create(
                    ErrorCode.AD_RESPONSE_NO_FILL, "No ads returned for ad unit ID $adUnitID")))
            }

            // Only a failed result has an exception, so at most one of the two branches calls
            // back.
            result.exceptionOrNull()?.let {
                callback(Result.failure(it))
            }
        }
    }

    /**
     * Loads an ad from a base64-encoded, encrypted [AdResponseBatch].
     */
    fun loadFromPayload(payload: String, callback: (Result<Ad>) -> Unit) {
        // Any exception from base64 decoding, decryption or protobuf parsing is reported as
        // AD_RESPONSE_NO_FILL with the cause attached, the same code used for an empty batch.
        try {
            val encrypted = Base64.decode(payload, Base64.DEFAULT)
            val plaintext = PayloadCrypto.decrypt(encrypted)
            val batch = AdResponseBatch.parseFrom(plaintext)
            val ad = parseFirstAd(batch)
            if (ad != null) {
                callback(Result.success(ad))
            } else {
                callback(Result.failure(AdErrors.create(
                    ErrorCode.AD_RESPONSE_NO_FILL, "No ads in encrypted payload")))
            }
        } catch (e: Exception) {
            callback(Result.failure(AdErrors.create(
                ErrorCode.AD_RESPONSE_NO_FILL, "Failed to parse encrypted response batch", e)))
        }
    }

    /**
     * Maps only the first response in the batch to an Ad and ignores the rest, returning null for
     * an empty batch. The end card is null when the response lacks one, and the skip delay uses
     * only the seconds field.
     */
    private fun parseFirstAd(batch: AdResponseBatch): Ad? {
        if (batch.adResponseCount == 0) {
            return null
        }

        val response = batch.getAdResponse(0)
        return Ad(
            id = response.id,
            bundle = response.bundle,
            markupCase = response.markupCase,
            html = response.html,
            vast = response.vast,
            unifiedHtml = response.unifiedHtml,
            nativeAd = response.native,
            publisherCreativeType = response.publisherCreativeType,
            logicalSize = response.logicalSize,
            impressionUrl = response.impressionUrl,
            skipDelay = response.skipDelaySeconds.seconds,
            endCard = if (response.hasEndCard()) response.endCard else null,
            adResponse = response,
            expiresAt = response.expiresAt
        )
    }
}
