/*
 * A LinePolygon that differs only by setting the inherited type code to 6 in its PanelManager
 * constructor.
 */
package com.obtenor.paint.drawable.polygon;

import com.obtenor.paint.core.PanelManager;

public class ArrowLinePolygon extends LinePolygon {
    public ArrowLinePolygon() {
    }

    public ArrowLinePolygon(PanelManager pm) {
        super(pm);
        this.type = 6;
    }
}
