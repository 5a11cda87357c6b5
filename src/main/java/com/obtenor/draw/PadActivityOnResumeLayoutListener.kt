/*
 * After the view's first layout, excludes part of the root view from system edge gestures
 * according to mode. Mode 1 excludes the left half, mode 2 the right half and mode 3 the whole
 * view.
 */
package com.obtenor.draw

import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat

internal class PadActivityOnResumeLayoutListener(
    private val view: ViewGroup,
    private val mode: Int?,
    private val activity: PadActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed at once so the rects are built a single time from the first measured size.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Areas of the view where system gestures are excluded: left half, right half or all
        val rects = arrayListOf<Rect>()
        // mode must not be null. Any value other than 1, 2 or 3 passes an empty list.
        when (mode!!) {
            1 -> {
                rects.add(
                    Rect(
                        0,
                        0,
                        view.width / 2,
                        view.height
                    )
                )
            }

            // For a view 1080 px wide, this rect spans x from 540 to 1080.
            2 -> {
                rects.add(
                    Rect(
                        view.width / 2,
                        0,
                        view.width,
                        view.height
                    )
                )
            }

            3 -> {
                rects.add(
                    Rect(
                        0,
                        0,
                        view.width,
                        view.height
                    )
                )
            }
        }
        ViewCompat.setSystemGestureExclusionRects(activity.rootView!!, rects)
    }
}
