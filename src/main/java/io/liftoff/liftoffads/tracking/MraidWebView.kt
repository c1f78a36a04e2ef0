/*
 * Hosts an MRAID ad page in a WebView and turns page activity into MraidListener calls. Console
 * errors, link navigation, touches and messages from the bridge registered as loMRAIDInterface all
 * end in listener calls, and urlParser checks URLs first. Links are intercepted only once the page
 * has finished loading, and no URL opens before the user has touched the view. Commands go the
 * other way through runMraidCommand.
 */
package io.liftoff.liftoffads.tracking

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdErrors
import io.liftoff.liftoffads.AdFailedEvent
import io.liftoff.liftoffads.AdMetricEvent
import io.liftoff.liftoffads.Logger
import org.json.JSONObject

class MraidWebView(
    context: Context,
    private val listener: MraidListener
) : WebView(context), MraidBridge.Listener {
  /**
   * Set by onPageFinished and never cleared; before that, navigations load in the WebView
   * normally.
   */
  private var pageFinished = false
  /**
   * Set by any touch, not only taps; openUrl refuses every URL until then.
   */
  private var userInteracted = false

  private val urlParser = UrlParser({ error ->
    listener.onAdError(error)
  })

  init {
    id = View.generateViewId()

    // Set up MRAID
    webChromeClient = object : WebChromeClient() {
      override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Returning false leaves a null message to the default handling.
        if (consoleMessage == null) {
          return false
        }

        logConsoleMessage(consoleMessage)

        // We've handled it.
        return true
      }
    }
    webViewClient = object : WebViewClient() {
      // The flag is set before features are injected so later navigations route through openUrl,
      // and features are injected before the listener hears of the load.
      override fun onPageFinished(view: WebView, url: String) {
        pageFinished = true
        Logger.logDebug("HTMLView", "onPageFinished")
        super.onPageFinished(view, url)
        injectSupportedFeatures()
        listener.onPageLoaded()
      }

      // Once loaded, every navigation is cancelled and passed to openUrl, so the ad page itself
      // never navigates away.
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (pageFinished && request != null) {
          val url = request.url.toString()
          openUrl(url)
          return true
        }

        return false
      }

      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (pageFinished && url != null) {
          openUrl(url)
          return true
        }

        return false
      }
    }

    // Set up click events
    setOnTouchListener { _: View, event ->
      userInteracted = true

      // Only the touch release counts as a tap; every action still sets userInteracted.
      if (event.action == MotionEvent.ACTION_UP) {
        Logger.logDebug("HTMLView", "HTML tapped")
        listener.onTap()
      }

      // Returning false lets the WebView still handle the touch.
      false
    }

    // Configure web view
    settings.javaScriptEnabled = true
    settings.mediaPlaybackRequiresUserGesture = false

    // Set up MRAID bridge
    addJavascriptInterface(MraidBridge(this), "loMRAIDInterface")
  }

  private fun logConsoleMessage(consoleMessage: ConsoleMessage) {
    val logFn = when (consoleMessage.messageLevel()) {
      // Errors and warnings log as errors, tips and plain logs as info, and anything else as
      // debug.
      ConsoleMessage.MessageLevel.ERROR, ConsoleMessage.MessageLevel.WARNING -> Logger::logError
      ConsoleMessage.MessageLevel.TIP, ConsoleMessage.MessageLevel.LOG -> Logger::logInfo
      else -> Logger::logDebug
    }

    val body = consoleMessage.message() + " (line " + consoleMessage.lineNumber() + ")"
    logFn("HTMLView/Console", body)

    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      // Only console errors reach the listener: a syntax error fails the ad, and other errors are
      // just reported.
      if (body.contains("Uncaught SyntaxError")) {
        listener.onAdFailed(
            AdFailedEvent(
            AdErrors.sdkError(ErrorCode.JS_SYNTAX_ERROR, body)
        )
        )
      } else {
        listener.onAdError(AdErrorEvent(AdErrors.sdkError(ErrorCode.JS_ERROR, body)))
      }
    }
  }

  fun loadHtml(html: String) {
    loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
  }

  fun openUrl(urlString: String) {
    var urlToOpen = urlString
    // Store links keep their query, so only the scheme and path prefix are swapped.
    if (urlToOpen.startsWith("market://details")) {
      urlToOpen = urlToOpen.replace("market://details", "https://play.google.com/store/apps/details")
    }
    // Without a prior touch nothing opens, and the attempt is reported as an error.
    if (!userInteracted) {
      listener.onAdError(
          AdErrorEvent(
          AdErrors.sdkError(ErrorCode.NAVIGATION_WITHOUT_USER_INTERACTION, urlToOpen)
      )
      )
      return
    }

    // Invalid URLs are reported through urlParser and yield null, so nothing is opened.
    val parsed = urlParser.parseUrl(urlToOpen, ErrorCode.MRAID_OPEN_INVALID_URL)
    if (parsed != null) {
      listener.onOpenUrl(parsed)
    }
  }

  /**
   * The command is appended to window.loMRAIDAdapter, so setViewable(true) runs
   * window.loMRAIDAdapter.setViewable(true). The && turns it into a no-op when the page defines no
   * adapter, and the result is ignored.
   */
  fun runMraidCommand(command: String) {
    evaluateJavascript(
        "window.loMRAIDAdapter && window.loMRAIDAdapter.$command",
        null
    )
  }

  fun injectSupportedFeatures() {
    // inlineVideo follows hardware acceleration, and every other feature is declared unsupported.
    val setSupportedFeatures = """
        setSupportedFeatures({
          sms: false,
          tel: false,
          calendar: false,
          storePicture: false,
          inlineVideo: $isHardwareAccelerated,
          vpaid: false,
          location: false,
        })
      """.trimIndent()
    runMraidCommand(setSupportedFeatures)
  }

  internal fun setMRAIDViewable(viewable: Boolean) {
    runMraidCommand("setViewable($viewable)")
  }

  // Implement MRAID Bridge listener
  override fun onClose() {
    listener.onDismiss()
  }

  /**
   * Bridge opens get the same touch check as link clicks.
   */
  override fun onOpen(url: String) {
    openUrl(url)
  }

  override fun setOrientation(allowOrientationChange: Boolean?, orientation: Orientation?) {
    listener.onOrientationProperties(allowOrientationChange, orientation)
  }

  /**
   * Invalid tracking URLs are reported through urlParser and dropped.
   */
  override fun onTrackOpen(urlString: String) {
    val parsed = urlParser.parseUrl(urlString, ErrorCode.MRAID_TRACK_OPEN_INVALID_URL)
    if (parsed != null) {
      listener.onTrackUrl(parsed)
    }
  }

  override fun onWrapperEvent(message: JSONObject) {
    // getString throws JSONException when "event" is missing, and unknown names are reported as an
    // error naming the event.
    when (val name = message.getString("event")) {
      "error" -> {
        listener.onAdError(AdErrorEvent(JsonEventParser.parseError(message)))
      }
      "adFailed" -> {
        listener.onAdFailed(
            AdFailedEvent(
            JsonEventParser.parseError(message)
        )
        )
      }
      "metric" -> {
        listener.onMetric(
            AdMetricEvent(
            JsonEventParser.parseMetric(message)
        )
        )
      }
      "loaded" -> {
        listener.onLoaded()
      }
      "requestTracker" -> {
        val parsed = urlParser.parseUrl(
            message.getString("url"),
            ErrorCode.MRAID_TRACK_OPEN_INVALID_URL
        )
        if (parsed != null) {
          listener.onTrackUrl(parsed)
        }
      }
      "impression" -> {
        listener.onImpression()
      }
      "reward" -> {
        listener.onReward()
      }
      else -> {
        listener.onAdError(
            AdErrorEvent(
            AdErrors.sdkError(
                ErrorCode.MRAID_TRACK_WRAPPER_EVENT_NOT_RECOGNIZED,
                "Unknown event: $name"
            )
        )
        )
      }
    }
  }

  /**
   * Bridge errors are reported without failing the ad.
   */
  override fun onError(error: AdError) {
    listener.onAdError(AdErrorEvent(error))
  }
}
