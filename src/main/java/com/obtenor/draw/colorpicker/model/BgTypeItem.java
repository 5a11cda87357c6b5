package com.obtenor.draw.colorpicker.model;

import com.obtenor.paint.gson.BackgroundType;

/**
 * One row of BgTypeAdapter: the background pattern it previews.
 */
public class BgTypeItem {
    private BackgroundType type;

    public BgTypeItem(BackgroundType type) {
        this.type = type;
    }

    public BackgroundType getType() {
        return type;
    }

    public void setType(BackgroundType type) {
        this.type = type;
    }
}
