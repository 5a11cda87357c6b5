// Stand-in for RichPath's com.richpath.RichPath (com.github.tarek360:richpath, served by no registry):
// one named path of a vector drawable with its fill/stroke colours, alphas, width and a transform
// (rotation, scale, translation about a pivot) that RichPathView applies when it draws.
package com.richpath;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

public class RichPath extends Path {

    private String name;
    private int fillColor = Color.TRANSPARENT;
    private int strokeColor = Color.TRANSPARENT;
    private float fillAlpha = 1f;
    private float strokeAlpha = 1f;
    private float strokeWidth = 0f;
    private float rotation = 0f;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float translationX = 0f;
    private float translationY = 0f;
    private float pivotX = 0f;
    private float pivotY = 0f;
    private boolean pivotToCenter = false;
    private float trimPathEnd = 1f;
    /** Told about every change, so the owning view can redraw. */
    Runnable onPathUpdated;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RichPath(Path src) {
        super(src);
    }

    public RichPath() {
        super();
    }

    private void updated() {
        if (onPathUpdated != null) onPathUpdated.run();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getFillColor() { return fillColor; }
    public void setFillColor(int fillColor) { this.fillColor = fillColor; updated(); }

    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int strokeColor) { this.strokeColor = strokeColor; updated(); }

    public float getFillAlpha() { return fillAlpha; }
    public void setFillAlpha(float fillAlpha) { this.fillAlpha = fillAlpha; updated(); }

    public float getStrokeAlpha() { return strokeAlpha; }
    public void setStrokeAlpha(float strokeAlpha) { this.strokeAlpha = strokeAlpha; updated(); }

    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float strokeWidth) { this.strokeWidth = strokeWidth; updated(); }

    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; updated(); }

    public float getScaleX() { return scaleX; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; updated(); }

    public float getScaleY() { return scaleY; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; updated(); }

    public float getTranslationX() { return translationX; }
    public void setTranslationX(float translationX) { this.translationX = translationX; updated(); }

    public float getTranslationY() { return translationY; }
    public void setTranslationY(float translationY) { this.translationY = translationY; updated(); }

    public float getPivotX() { return pivotX; }
    public void setPivotX(float pivotX) { this.pivotX = pivotX; pivotToCenter = false; updated(); }

    public float getPivotY() { return pivotY; }
    public void setPivotY(float pivotY) { this.pivotY = pivotY; pivotToCenter = false; updated(); }

    /** Fraction (0..1) of the path's length that is drawn, from its start. */
    public float getTrimPathEnd() { return trimPathEnd; }
    public void setTrimPathEnd(float trimPathEnd) { this.trimPathEnd = trimPathEnd; updated(); }

    /** With true the transform turns and scales about the centre of the path's bounds. */
    public void setPivotToCenter(boolean pivotToCenter) { this.pivotToCenter = pivotToCenter; updated(); }

    /** Fill colour with fillAlpha folded into its alpha channel. */
    public int getFillColorWithAlpha() { return withAlpha(fillColor, fillAlpha); }

    /** Stroke colour with strokeAlpha folded into its alpha channel. */
    public int getStrokeColorWithAlpha() { return withAlpha(strokeColor, strokeAlpha); }

    private static int withAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /** The path's own transform: scale and rotation about the pivot, then translation. */
    Matrix transformMatrix() {
        float px = pivotX, py = pivotY;
        if (pivotToCenter) {
            RectF bounds = new RectF();
            computeBounds(bounds, true);
            px = bounds.centerX();
            py = bounds.centerY();
        }
        Matrix m = new Matrix();
        m.postScale(scaleX, scaleY, px, py);
        m.postRotate(rotation, px, py);
        m.postTranslate(translationX, translationY);
        return m;
    }

    /** Draws fill then stroke with the given viewport-to-view matrix. */
    void draw(Canvas canvas, Matrix viewMatrix) {
        Path p = new Path(this);
        p.transform(transformMatrix());
        p.transform(viewMatrix);
        if (trimPathEnd < 1f) p = trimmed(p, trimPathEnd);
        float scale = viewMatrix.mapRadius(1f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getFillColorWithAlpha());
        if (Color.alpha(paint.getColor()) != 0) canvas.drawPath(p, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth * scale);
        paint.setColor(getStrokeColorWithAlpha());
        if (strokeWidth > 0 && Color.alpha(paint.getColor()) != 0) canvas.drawPath(p, paint);
    }

    /** The first end-fraction of src's length, over all its contours. */
    private static Path trimmed(Path src, float end) {
        PathMeasure pm = new PathMeasure(src, false);
        float total = 0;
        do { total += pm.getLength(); } while (pm.nextContour());
        Path out = new Path();
        float left = total * Math.max(0f, end);
        pm.setPath(src, false);
        do {
            float len = pm.getLength();
            if (left <= 0) break;
            pm.getSegment(0, Math.min(len, left), out, true);
            left -= len;
        } while (pm.nextContour());
        return out;
    }
}
