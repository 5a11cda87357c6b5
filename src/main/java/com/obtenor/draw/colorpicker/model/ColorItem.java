package com.obtenor.draw.colorpicker.model;

/**
 * One entry of a colour list. Type 0 is a plain colour shown as its colour; the colour pickers
 * draw type 1 as the pick-colour button.
 */
public class ColorItem {
    private int type;
    private int color;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
