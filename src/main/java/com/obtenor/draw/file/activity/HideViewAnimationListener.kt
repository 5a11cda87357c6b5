/*
 * Sets the given view group to GONE when its animation ends, so it no longer takes layout space;
 * the other callbacks do nothing.
 */
package com.obtenor.draw.file.activity

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation

class HideViewAnimationListener(private val view: ViewGroup) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
