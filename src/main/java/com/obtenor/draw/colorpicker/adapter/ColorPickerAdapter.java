/*
 * Binds ColorItem swatches through a CommonAdapter. Type 0 items paint their color as the swatch
 * background, and type 1 items show a color-pick icon. The row at activePosition shows its active
 * marker, and a transparent color gets a line pattern behind it.
 */
package com.obtenor.draw.colorpicker.adapter;

import android.content.Context;
import android.view.View;

import com.obtenor.draw.R;
import com.obtenor.draw.colorpicker.model.ColorItem;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class ColorPickerAdapter extends CommonAdapter<ColorItem> {
    private int activePosition = 0;
    private int currentColor = 0;

    public ColorPickerAdapter(Context context, int i, List<ColorItem> list) {
        super(context, i, list);
    }

    public int getActivePosition() {
        return this.activePosition;
    }

    public int getCurrentColor() {
        return this.currentColor;
    }

    public void setActivePosition(int i) {
        this.activePosition = i;
    }

    public void setCurrentColor(int i) {
        this.currentColor = i;
    }

    @Override
    protected void convert(ViewHolder viewHolder, ColorItem colorItem, int i) {
        int type = colorItem.getType();
        // Type 1 swaps in the pick icon; other non-zero types leave the swatch image as it was.
        if (type != 0) {
            if (type == 1) {
                viewHolder.setImageResource(R.id.color, R.drawable.ic_color_pick);
            }
        } else {
            // Clears any image first so the background color is what shows.
            viewHolder.setImageResource(R.id.color, 0);
            viewHolder.setBackgroundColor(R.id.color, colorItem.getColor());
        }

        View activeView = viewHolder.getView(R.id.active);
        if (activeView != null) {
            // 0 and 8 are View.VISIBLE and View.GONE, so only the row whose index equals
            // activePosition shows the marker.
            activeView.setVisibility(this.activePosition == i ? 0 : 8);
        }

        View bgView = viewHolder.getView(R.id.bg);
        if (bgView != null) {
            // Color 0 is fully transparent ARGB, so such a swatch gets the trans_line drawable
            // behind it instead of an empty background.
            if (colorItem.getColor() == 0) {
                bgView.setBackgroundResource(R.drawable.trans_line);
            } else {
                bgView.setBackground(null);
            }
        }
    }
}
