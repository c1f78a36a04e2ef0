/*
 * Receives JSON messages posted by web content through a JavaScript interface and turns them into
 * listener calls. Each message is logged, then handed to the main looper, so parsing and every
 * listener callback run on the UI thread in arrival order. The message's "command" field picks the
 * callback. Missing or mistyped fields and unknown commands are reported through onError instead
 * of being thrown back to the page.
 */
package io.liftoff.liftoffads.tracking

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrors
import io.liftoff.liftoffads.Logger
import org.json.JSONException
import org.json.JSONObject

internal class MraidBridge(
    private val listener: Listener
) {

    private val mainHandler = Handler(Looper.getMainLooper())

    interface Listener {
        fun onTrackOpen(json: String)
        @Throws(JSONException::class)
        fun onWrapperEvent(json: JSONObject)
        fun onOpen(json: String)
        fun onClose()
        fun setOrientation(allowOrientationChange: Boolean?, forcedOrientation: Orientation?)
        fun onError(error: AdError)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun postMessage(jsonMessage: String) {
        Logger.debug("MRAIDBridge", jsonMessage)

        // JavaScript interface methods are called off the UI thread, so the work is posted rather
        // than run here.
        mainHandler.post {
            handleCommand(jsonMessage)
        }
    }

    private fun handleCommand(jsonMessage: String) {
        try {
            val jsonObj = JSONObject(jsonMessage)
            val command = jsonObj.getString("command")
            when (command) {
                "open" -> {
                    val url = jsonObj.getString("url")
                    listener.onOpen(url)
                }
                "close" -> listener.onClose()
                "setOrientationProperties" -> {
                    val allowOrientationChange = jsonObj.getBoolean("allowOrientationChange")
                    val forcedOrientationStr = jsonObj.getString("forceOrientation")
                    // An unrecognised forceOrientation value becomes null rather than an error.
                    // allowOrientationChange must be a boolean or the strings true/false, or
                    // getBoolean throws into the catch below.
                    val forcedOrientation = when (forcedOrientationStr) {
                        "none" -> Orientation.NONE
                        "landscape" -> Orientation.LANDSCAPE
                        "portrait" -> Orientation.PORTRAIT
                        else -> null
                    }
                    listener.setOrientation(allowOrientationChange, forcedOrientation)
                }
                "liftoffTrackOpen" -> listener.onTrackOpen(jsonObj.getString("url"))
                "liftoffTrackWrapperEvent" -> listener.onWrapperEvent(jsonObj)
                else -> listener.onError(AdErrors.create(ErrorCode.MRAID_COMMAND_NOT_RECOGNIZED, "Unknown command: $command"))
            }
        } catch (e: JSONException) {
            listener.onError(AdErrors.create(ErrorCode.MRAID_JSON_EXCEPTION, "Failed to parse JSON message", e))
        }
    }
}
