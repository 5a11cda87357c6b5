package com.obtenor.paint.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.utils.PanelUtils;

/**
 * The translucent highlighter. Painting segment by segment would darken where they overlap, so
 * the whole stroke is painted again on the cleared working canvas each time; the finished stroke
 * is drawn once by the redraw that follows the lift.
 */
public class NiteWriterPen extends StrokePen {

    public NiteWriterPen(Context context, PanelManager panelManager) {
        super(context, panelManager);
    }

    public NiteWriterPen(Context context, PanelManager panelManager, PenInfo info) {
        super(context, panelManager, info);
    }

    @Override
    protected void onSegment(PanelManager panelManager, Path segment, Rect imageRect, boolean first) {
        Canvas canvas = panelManager.getWorkingCanvas();
        if (canvas == null) {
            return;
        }
        PanelUtils.cleanCanvas(canvas);
        drawOn(canvas, panelManager, path, createPaint());
    }

    @Override
    public boolean needsRedraw() {
        return true;
    }
}
