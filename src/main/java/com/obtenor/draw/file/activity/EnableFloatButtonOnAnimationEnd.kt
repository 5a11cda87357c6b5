/*
 * Re-enables the activity's float button when the watched animation ends; start, repeat and cancel
 * callbacks do nothing.
 */
package com.obtenor.draw.file.activity

import android.animation.Animator

class EnableFloatButtonOnAnimationEnd(private val activity: BookshelfActivity) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Animator.cancel also calls onAnimationEnd, so a cancelled animation still re-enables the
        // button.
        activity.floatButton!!.isEnabled = true
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }

}
