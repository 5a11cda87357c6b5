package com.obtenor.draw.views;

import android.content.Context;
import android.util.AttributeSet;

import com.obtenor.draw.colorpicker.model.BgTypeItem;

/**
 * PageBackgroundView driven by a BgTypeItem (BgTypeAdapter rows).
 */
public class NoteBackgroundView extends PageBackgroundView {

    public NoteBackgroundView(Context context) {
        super(context);
    }

    public NoteBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBgTypeItem(BgTypeItem item) {
        if (item.getType() != null) {
            setType(item.getType());
        }
        invalidate();
    }
}
