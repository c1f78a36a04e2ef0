/*
 * Reads device facts from a Context: a tablet is a smallest width of at least 600 dp, plus the
 * WebView default user agent, the network type and the display size.
 */
package io.liftoff.liftoffads.util

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebSettings
import io.liftoff.liftoffads.tracking.Dimensions

internal object DeviceUtils {
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    fun userAgent(context: Context): String = WebSettings.getDefaultUserAgent(context)

    /**
     * The active network's type ("wifi", "mobile", ...), or "none" without one.
     */
    @Suppress("DEPRECATION")
    fun connectionType(context: Context): String {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service and no active network both give "none"; a type name such as "WIFI"
        // becomes "wifi".
        return connectivity?.activeNetworkInfo?.typeName?.lowercase() ?: "none"
    }

    /**
     * The display's size in pixels.
     */
    fun screenSize(context: Context): Dimensions {
        val metrics = context.resources.displayMetrics
        return Dimensions(metrics.widthPixels, metrics.heightPixels)
    }
}
