/*
 * A LinePolygon with no changes except type code 5, which only the manager constructor sets.
 */
package com.obtenor.paint.drawable.polygon;

import com.obtenor.paint.core.PanelManager;

public class DashLinePolygon extends LinePolygon {
    public DashLinePolygon() {
    }

    public DashLinePolygon(PanelManager manager) {
        super(manager);
        type = 5;
    }
}
