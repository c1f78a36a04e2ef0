/*
 * Parses URL strings. A malformed one is reported to the error handler under the caller's error
 * code, and null is returned.
 */
package io.liftoff.liftoffads.tracking

import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdErrors
import java.net.MalformedURLException
import java.net.URL

internal class UrlParser(private val errorHandler: (AdErrorEvent) -> Unit) {
    fun parseUrl(url: String?, errorReason: ErrorCode): URL? {
        return try {
            URL(url)
        } catch (e: MalformedURLException) {
            // The raw string becomes the error message, with a null input shown as the text null.
            errorHandler(AdErrorEvent(AdErrors.create(errorReason, url ?: "null")))
            null
        }
    }
}
