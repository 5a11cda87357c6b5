/*
 * Binds each ColorItem to a row whose root view is an SvgView. The drawing is handed to
 * NoteBaseActivity's activedPenView, together with the context's resources and the item color.
 */
package com.obtenor.draw.colorpicker.adapter;

import android.content.Context;

import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.draw.views.SvgView;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class PenColorAdapter extends CommonAdapter<ColorItem> {

    /**
     * Kept only to supply resources at bind time.
     */
    private Context context;

    public PenColorAdapter(Context context, int layoutId, List<ColorItem> list) {
        super(context, layoutId, list);
        this.context = context;
    }

    @Override
    protected void convert(ViewHolder viewHolder, ColorItem colorItem, int position) {
        // Rows whose inflated root is not an SvgView are left exactly as inflated.
        if (!(viewHolder.getConvertView() instanceof SvgView)) {
            return;
        }

        // A null item leaves the row unchanged, including whatever a recycled view last drew.
        if (colorItem == null) {
            return;
        }

        SvgView svgView = (SvgView) viewHolder.getConvertView();
        NoteBaseActivity.Companion.activedPenView(context.getResources(), svgView, colorItem.getColor());
    }
}
