/*
 * Converts dp to whole pixels: 50 dp at density 2.75 rounds to 138.
 */
package io.liftoff.liftoffads.util

import android.content.Context
import kotlin.math.roundToInt

internal object DpConverter {
    fun toPixels(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
