package com.obtenor.paint.geometry;

import android.graphics.PointF;

/**
 * Bezier curve helpers.
 */
public class BezierUtils {
    private BezierUtils() {
    }

    /**
     * Point at t (0..1) of the quadratic curve from p0 with control p1 to p2.
     */
    public static PointF point(float t, PointF p0, PointF p1, PointF p2) {
        float u = 1 - t;
        float x = u * u * p0.x + 2 * u * t * p1.x + t * t * p2.x;
        float y = u * u * p0.y + 2 * u * t * p1.y + t * t * p2.y;
        return new PointF(x, y);
    }
}
