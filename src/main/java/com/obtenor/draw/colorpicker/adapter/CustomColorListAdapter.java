/*
 * Binds ColorItem entries to SvgView swatches, filling the vector path named "path" with the item
 * color. The row at activePosition is marked as activated. Callers change activePosition through
 * the setter and then rebind for the rows to update.
 */
package com.obtenor.draw.colorpicker.adapter;

import android.content.Context;

import com.obtenor.draw.R;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.draw.views.SvgView;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class CustomColorListAdapter extends CommonAdapter<ColorItem> {
    private int activePosition = 0;
    private int currentColor = 0;
    private Context context;
    private List<ColorItem> list;

    public CustomColorListAdapter(Context context, int layoutId, List<ColorItem> list) {
        super(context, layoutId, list);
        this.context = context;
        this.list = list;
    }

    public int getActivePosition() {
        return this.activePosition;
    }

    public int getCurrentColor() {
        return this.currentColor;
    }

    public void setActivePosition(int position) {
        this.activePosition = position;
    }

    public void setCurrentColor(int color) {
        this.currentColor = color;
    }

    @Override
    protected void convert(ViewHolder viewHolder, ColorItem colorItem, int position) {
        SvgView svgView = (SvgView) viewHolder.getView(R.id.color);
        boolean isActive = getActivePosition() == position;
        if (svgView != null) {
            // The result of the path lookup is used without a check, so the swatch's vector must
            // contain a path named "path".
            svgView.findRichPathByName("path").setFillColor(colorItem.getColor());
            // Set on every bind, both true and false, so recycled swatches drop a stale activated
            // state.
            svgView.setActivated(isActive);
        }
    }
}
