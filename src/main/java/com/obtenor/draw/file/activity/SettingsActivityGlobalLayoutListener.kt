/*
 * One-shot global layout listener that lets the settings activity adjust its window once the view
 * has been laid out.
 */
package com.obtenor.draw.file.activity

import android.view.View
import android.view.ViewTreeObserver

class SettingsActivityGlobalLayoutListener(
        private val view: View,
        private val activity: SettingsActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing itself first means updateWindow runs once per registration; otherwise every
        // layout pass would call it again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.updateWindow()
    }
}
