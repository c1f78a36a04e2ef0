/*
 * Compares the device's API level with a minimum, inclusively.
 */
package io.liftoff.liftoffads.util

import android.os.Build

internal object BuildVersion {
    fun isAtLeast(version: Int): Boolean = Build.VERSION.SDK_INT >= version
}
