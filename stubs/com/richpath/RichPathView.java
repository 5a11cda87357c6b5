// Stand-in for RichPath's com.richpath.RichPathView (com.github.tarek360:richpath, served by no
// registry): an ImageView that loads a <vector> drawable (setVectorDrawable or the layout's
// "vector" attribute), keeps its paths as RichPath objects and draws them scaled into the view; a
// drawable that is no vector (the word placeholders) is shown as the view's image.
package com.richpath;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.richpath.model.Vector;
import com.richpath.util.XmlParser;

public class RichPathView extends ImageView {

    private Vector vector;
    /** Set by subclasses; kept as the view's touch-colour preference. */
    private boolean changedTouchColor = true;

    public RichPathView(Context context) {
        this(context, null);
    }

    public RichPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("vector".equals(attrs.getAttributeName(i))) {
                    int res = attrs.getAttributeResourceValue(i, 0);
                    if (res != 0) setVectorDrawable(res);
                }
            }
        }
    }

    public boolean getChangedTouchColor() {
        return changedTouchColor;
    }

    public void setChangedTouchColor(boolean changedTouchColor) {
        this.changedTouchColor = changedTouchColor;
    }

    /**
     * Replaces the shown vector with the drawable resource {@code resId}. A placeholder that is no
     * {@code <vector>} (a bitmap) is shown as the view's image instead.
     */
    public void setVectorDrawable(int resId) {
        Vector v = new Vector();
        XmlParser.parseVector(v, getContext().getResources().getXml(resId), getContext());
        setImageDrawable(v.getViewportWidth() > 0 ? null : getContext().getDrawable(resId));
        for (RichPath path : v.paths) {
            path.onPathUpdated = this::invalidate;
        }
        vector = v;
        requestLayout();
        invalidate();
    }

    /** The first path with that name, or null. */
    public RichPath findRichPathByName(String name) {
        if (vector == null) return null;
        for (RichPath path : vector.paths) {
            if (name == null ? path.getName() == null : name.equals(path.getName())) return path;
        }
        return null;
    }

    /** All paths in drawing order; empty before a vector is set. */
    public RichPath[] findAllRichPaths() {
        if (vector == null) return new RichPath[0];
        return vector.paths.toArray(new RichPath[0]);
    }

    /** The first path, or null when there is none. */
    public RichPath findFirstRichPath() {
        if (vector == null || vector.paths.isEmpty()) return null;
        return vector.paths.get(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (vector == null || vector.getViewportWidth() <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        int w = resolveSize(Math.round(vector.getWidth() * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize(Math.round(vector.getHeight() * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (vector == null || vector.getViewportWidth() <= 0 || vector.getViewportHeight() <= 0) return;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        // Keeps the aspect ratio and centres the viewport in the content area.
        float scale = Math.min(w / vector.getViewportWidth(), h / vector.getViewportHeight());
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate(getPaddingLeft() + (w - vector.getViewportWidth() * scale) / 2f,
                getPaddingTop() + (h - vector.getViewportHeight() * scale) / 2f);
        for (RichPath path : vector.paths) {
            path.draw(canvas, m);
        }
    }
}
