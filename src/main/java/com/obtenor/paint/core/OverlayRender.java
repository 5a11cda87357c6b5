package com.obtenor.paint.core;


import com.obtenor.paint.drawable.Material;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Materials shown above the page only while a tool works (e.g. the material eraser's frame).
 */
public class OverlayRender {
    private final List<Material> drawables = new CopyOnWriteArrayList<>();

    public List<Material> getDrawables() {
        return drawables;
    }

}
