// Stand-in for androidx.media2 (not served): the media item that names the video by its Uri.
package androidx.media2.common

import android.net.Uri

class UriMediaItem private constructor(val uri: Uri) {
    class Builder(private val uri: Uri) {
        fun build() = UriMediaItem(uri)
    }
}
