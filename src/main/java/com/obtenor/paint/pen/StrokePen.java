package com.obtenor.paint.pen;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.PenInfo;

import java.util.ArrayList;

/**
 * The opaque pen (steel pen, brush): each new segment is painted straight onto the panel canvas.
 */
public class StrokePen extends BasePen {

    public StrokePen(Context context, PanelManager panelManager) {
        super(context, panelManager);
    }

    public StrokePen(Context context, PanelManager panelManager, PenInfo info) {
        super(context, panelManager, info);
    }

    @Override
    protected void onSegment(PanelManager panelManager, Path segment, Rect imageRect, boolean first) {
        drawOn(panelManager.getCanvas(), panelManager, segment, createPaint());
    }

    /**
     * Erasing entry used by office materials; same as splitByRegion.
     */
    public boolean eraseWithRegion(Rect before, Rect after, Region region, ArrayList<Material> out,
                                   ArrayList<Action> actions, boolean keepOriginal, int offsetX, int offsetY) {
        return splitByRegion(before, after, region, out, actions, keepOriginal, offsetX, offsetY);
    }
}
