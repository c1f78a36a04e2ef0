package io.liftoff.liftoffads.util

import android.graphics.Rect
import android.view.View

internal object ViewabilityChecker {
    /**
     * Viewable: the view and its parents are visible, it is attached to a window and part of it is on
     * screen.
     */
    fun isViewable(view: View?): Boolean =
        view != null && view.isShown && view.isAttachedToWindow && view.getGlobalVisibleRect(Rect())
}
