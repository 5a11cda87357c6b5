/*
 * After the next layout of the page-tools view, it unregisters itself and waits 200 ms on the UI
 * thread. It then lifts the view to translationZ 80 and has the activity reposition the page
 * tools.
 */
package com.obtenor.draw

import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.obtenor.paint.utils.Utils

internal class PadActivityRefreshPageButtonsListener(
    private val view: ViewGroup,
    private val activity: PadActivity
) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)

        Utils.runInUIThread(200) {
            view.translationZ = 80f
            activity.setupPageToolsPosition()
        }
    }
}
