package io.liftoff.liftoffads.tracking

/**
 * Possible banner sizes, given as width and height.
 */
enum class BannerSize(val width: Int, val height: Int) {
    /**
     * A zero dimension marks the flex variants.
     */
    PHONE_BANNER(320, 50),
    PHONE_BANNER_FLEX_WIDTH(0, 50),

    TABLET_BANNER(728, 90),
    TABLET_BANNER_FLEX_WIDTH(0, 90),

    MRECT(300, 250),
    MRECT_FLEX_WIDTH(0, 250),

    FLEX_ALL(0, 0);
}
