// Stand-in for RichPath's com.richpath.richpathanimator.AnimationBuilder (richpath animator,
// served by no registry): collects target values for some paths and starts them as one animation.
package com.richpath.richpathanimator;

import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import com.richpath.RichPath;

public class AnimationBuilder {

    final RichPath[] paths;
    Float rotation;
    Float scale;
    long duration = 300L;
    Interpolator interpolator;
    int repeatCount = 0;

    AnimationBuilder(RichPath[] paths) {
        this.paths = paths;
    }

    /** Animates each path's rotation from its current value to {@code degrees}. */
    public AnimationBuilder rotation(float degrees) {
        this.rotation = degrees;
        return this;
    }

    /** Animates both scales of each path from their current values to {@code scale}. */
    public AnimationBuilder scale(float scale) {
        this.scale = scale;
        return this;
    }

    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationBuilder interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    /** Extra runs after the first; each run starts again from the values the paths had at start. */
    public AnimationBuilder repeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public RichPathAnimator start() {
        int n = paths.length;
        final float[] fromRotation = new float[n];
        final float[] fromScaleX = new float[n];
        final float[] fromScaleY = new float[n];
        for (int i = 0; i < n; i++) {
            fromRotation[i] = paths[i].getRotation();
            fromScaleX[i] = paths[i].getScaleX();
            fromScaleY[i] = paths[i].getScaleY();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setRepeatCount(repeatCount);
        if (interpolator != null) animator.setInterpolator(interpolator);
        animator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            for (int i = 0; i < n; i++) {
                RichPath p = paths[i];
                if (rotation != null) p.setRotation(fromRotation[i] + (rotation - fromRotation[i]) * f);
                if (scale != null) {
                    p.setScaleX(fromScaleX[i] + (scale - fromScaleX[i]) * f);
                    p.setScaleY(fromScaleY[i] + (scale - fromScaleY[i]) * f);
                }
            }
        });
        animator.start();
        return new RichPathAnimator(animator);
    }
}
