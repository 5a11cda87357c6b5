// Stand-in for RichPath's com.richpath.richpathanimator.RichPathAnimator (richpath animator, served
// by no registry): entry point animate(paths) and the handle of a running path animation.
package com.richpath.richpathanimator;

import android.animation.ValueAnimator;

import com.richpath.RichPath;

public class RichPathAnimator {

    private final ValueAnimator animator;

    RichPathAnimator(ValueAnimator animator) {
        this.animator = animator;
    }

    public static AnimationBuilder animate(RichPath... paths) {
        return new AnimationBuilder(paths);
    }

    /** Stops the animation where it is. */
    public void cancel() {
        animator.cancel();
    }
}
