package com.obtenor.paint.pen;

import android.content.Context;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.PenInfo;

/**
 * The panel pen of a saved highlighter stroke (MarkFunPen): it draws like the nite writer.
 */
public class MarkerPen extends NiteWriterPen {

    public MarkerPen(Context context, PanelManager panelManager, PenInfo info) {
        super(context, panelManager, info);
    }
}
