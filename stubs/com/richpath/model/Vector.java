// Stand-in for RichPath's com.richpath.model.Vector (com.github.tarek360:richpath, served by no
// registry): the size, viewport and paths of a parsed <vector> drawable.
package com.richpath.model;

import com.richpath.RichPath;

import java.util.ArrayList;
import java.util.List;

public class Vector {
    /** Paths in drawing order. */
    public final List<RichPath> paths = new ArrayList<>();
    float width;
    float height;
    float viewportWidth;
    float viewportHeight;

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getViewportWidth() { return viewportWidth; }
    public float getViewportHeight() { return viewportHeight; }

    public void setSize(float width, float height, float viewportWidth, float viewportHeight) {
        this.width = width;
        this.height = height;
        this.viewportWidth = viewportWidth > 0 ? viewportWidth : width;
        this.viewportHeight = viewportHeight > 0 ? viewportHeight : height;
    }
}
