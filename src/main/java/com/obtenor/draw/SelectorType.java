package com.obtenor.draw;

/**
 * What a selection holds: an image, an area of the canvas, or materials.
 */
public enum SelectorType {
    MATERIALS,
    IMAGE,
    CANVAS
}
