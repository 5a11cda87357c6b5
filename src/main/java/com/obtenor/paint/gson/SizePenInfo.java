/*
 * Color, width and pen type, defaulting to white, width 2 and steel-pen type.
 */
package com.obtenor.paint.gson;

import android.graphics.Color;

import com.obtenor.paint.core.PanelManager;

public class SizePenInfo {
    public int color = Color.WHITE;
    public float width = 2f;
    public PanelManager.PenType type = PanelManager.PenType.TYPE_STEEL_PEN;
}
