package com.obtenor.draw.colorpicker.adapter;

import android.content.Context;

import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.draw.views.SvgView;

import e.l.a.b.a;
import e.l.a.b.c.c_2;

import java.util.List;

/**
 * Adapter whose rows are SVG pen views recolored by NoteBaseActivity.Companion.activedPenView.
 */
public class PenColorAdapter extends a<ColorItem> {

    private Context context;

    public PenColorAdapter(Context context, int layoutId, List<ColorItem> list) {
        super(context, layoutId, list);
        this.context = context;
    }

    @Override
    protected void convert(c_2 viewHolder, ColorItem colorItem, int position) {
        // Returns early when b() yields no SvgView, so the cast below cannot fail.
        if (!(viewHolder.b() instanceof SvgView)) {
            return;
        }

        // A null item leaves the row untouched.
        if (colorItem == null) {
            return;
        }

        SvgView svgView = (SvgView) viewHolder.b();
        NoteBaseActivity.Companion.activedPenView(context.getResources(), svgView, colorItem.getColor());
    }
}
