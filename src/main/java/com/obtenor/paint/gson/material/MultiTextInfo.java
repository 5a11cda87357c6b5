/*
 * Text element settings: content, stroke and fill color, font, bold/italic/underline, angle, an
 * optional link, and text size and spacing.
 */
package com.obtenor.paint.gson.material;

import android.graphics.Color;

import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.gson.LinkInfo;

public class MultiTextInfo {
    public int color = Color.WHITE;
    public int fillColor = 0;
    public float width = 2f;
    public String text = "";
    public int angle = 0;
    public boolean bold = false;
    public boolean italic = false;
    public boolean underline = false;
    public boolean isLinker = false;
    public int id = 0;
    public String font = "";
    public LinkInfo linkInfo = null;
    /**
     * Read from MultiText's companion each time an instance is created, not fixed here.
     */
    public float textSize = MultiText.Companion.getDefaultTextSize();
    public float spacingAdd = 0f;
}
