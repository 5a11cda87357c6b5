/*
 * A LinePolygon that differs only by setting the inherited type code to 7 in its PanelManager
 * constructor.
 */
package com.obtenor.paint.drawable.polygon;

import com.obtenor.paint.core.PanelManager;

public class BothArrowLinePolygon extends LinePolygon {
    public BothArrowLinePolygon() {
    }

    public BothArrowLinePolygon(PanelManager pm) {
        super(pm);
        this.type = 7;
    }
}
