/*
 * Reports the bytes free to the app on the data partition, as block size times available blocks,
 * e.g. 4096 × 1,000,000 = 4,096,000,000.
 */
package io.liftoff.liftoffads.tracking

import android.os.Environment
import android.os.StatFs

internal object DiskSpace {
    fun getFreeDiskSpace(): Long {
        val path = Environment.getDataDirectory().path
        val stats = StatFs(path)
        return stats.blockSizeLong * stats.availableBlocksLong
    }
}
