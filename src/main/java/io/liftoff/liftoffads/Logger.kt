package io.liftoff.liftoffads

import android.util.Log

/**
 * The SDK's log on [Log], and what [AdSdk.start] set up: the server client and the API key.
 */
object Logger {
    private const val TAG = "LiftoffAds"

    @Volatile
    internal var client: AdServerClient? = null

    @Volatile
    internal var key: String = ""

    /**
     * The client that requests ads; null before the SDK is started.
     */
    fun getSdk(): AdServerClient? = client

    /**
     * The client that sends error and metric reports; null before the SDK is started.
     */
    fun apiClient(): AdServerClient? = client

    fun apiKey(): String = key

    /**
     * On with `adb shell setprop log.tag.LiftoffAds DEBUG`.
     */
    fun isDebugEnabled(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logDebug(tag: String, message: String) = debug(tag, message)

    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun logInfo(tag: String, message: String) = log(tag, message)

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun logError(tag: String, message: String) = error(tag, message)
}
