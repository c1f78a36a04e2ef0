/*
 * Holds video playback progress as a Parcelable so it can be saved and restored; the two flags are
 * written as ints, 1 for true, followed by the position.
 */
package io.liftoff.liftoffads.tracking

import android.os.Parcel
import android.os.Parcelable

data class VideoPlaybackState(
    var watchedOnce: Boolean,
    var videoComplete: Boolean,
    var currentPosition: Long
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeInt(if (watchedOnce) 1 else 0)
            writeInt(if (videoComplete) 1 else 0)
            writeLong(currentPosition)
        }
    }

    companion object CREATOR : Parcelable.Creator<VideoPlaybackState> {
        /**
         * Reads must follow the write order: the two flag ints, then the position long.
         */
        override fun createFromParcel(parcel: Parcel?): VideoPlaybackState = VideoPlaybackState(
            parcel!!.readInt() != 0, parcel.readInt() != 0, parcel.readLong()
        )

        override fun newArray(size: Int): Array<VideoPlaybackState?> = arrayOfNulls(size)
    }
}
