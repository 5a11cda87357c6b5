/*
 * Binds ColorItem swatches for a color list in which a swatch counts as picked when its color
 * equals currentColor, not by its position. For type 0 items the color is shown in up to three
 * views: a GradientDrawable tint, an ImageView background, and an outline that appears only for
 * opaque white. The active marker's look depends on its view class: a RichPathView mark is tinted
 * from the item color, and an ImageView mark picks its drawable from activePosition. The row at
 * activePosition separately gets the selected state, so the color and the position drive two
 * independent highlights.
 */
package com.obtenor.draw.colorpicker.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtenor.draw.R;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.paint.utils.Utils;
import com.richpath.RichPathView;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class MeetColorPickerAdapter extends CommonAdapter<ColorItem> {
    private int activePosition = 0;
    private int currentColor = 0;
    private Context context;
    private List<ColorItem> list;

    public MeetColorPickerAdapter(Context context, int layoutId, List<ColorItem> list) {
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
        TextView strokeView = (TextView) viewHolder.getView(R.id.pen_color_stroke);
        int type = colorItem.getType();
        // Stays false unless the active marker view exists and the colors match.
        boolean selected = false;
        if (type == 0) {
            if (strokeView != null) {
                // -1 is 0xFFFFFFFF, opaque white, the only color that shows the stroke view.
                if (colorItem.getColor() == -1) {
                    strokeView.setVisibility(View.VISIBLE);
                } else {
                    strokeView.setVisibility(View.GONE);
                }
            }

            // mutate() gives this row its own drawable state, so setting the color does not change
            // the shared background of the other rows.
            if ((TextView) viewHolder.getView(R.id.color) != null) {
                ((GradientDrawable) viewHolder.getView(R.id.color).getBackground().mutate()).setColor(colorItem.getColor());
            }

            ImageView colorImageView = (ImageView) viewHolder.getView(R.id.image_view);
            if (colorImageView != null) {
                // Resource 0 clears any previous image so the background color is visible.
                colorImageView.setImageResource(0);
                colorImageView.setBackgroundColor(colorItem.getColor());
            }
        }

        final View activeView = viewHolder.getView(R.id.active);
        if (activeView != null) {
            // Matching is by color value, so two items with the same color as currentColor both
            // show the marker.
            if (getCurrentColor() == colorItem.getColor()) {
                selected = true;
            }

            if (activeView instanceof RichPathView) {
                RichPathView richPathView = (RichPathView) activeView;
                // -16777216 is 0xFF000000; OR-ing it forces the alpha to 255.
                if (selected) {
                    // opaque inverse of the item color so the mark stays visible
                    richPathView.findRichPathByName("path").setFillColor(-16777216 | Utils.getInverseColor(colorItem.getColor()));
                }
            } else if (activeView instanceof ImageView) {
                ImageView imageView = (ImageView) activeView;
                // This checks the adapter-wide activePosition, not this row's position. When it is
                // 0, every selected ImageView mark uses pen_item_color_selected_bg_brack;
                // otherwise every one uses ic_small_hook.
                if (this.activePosition == 0) {
                    imageView.setImageResource(R.drawable.pen_item_color_selected_bg_brack);
                } else {
                    imageView.setImageResource(R.drawable.ic_small_hook);
                }
            }

            // Visibility is decided last, for either view class, so a non-matching row hides its
            // marker even if a tint or drawable was set on it earlier.
            activeView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        RelativeLayout itemLayout = (RelativeLayout) viewHolder.getView(R.id.color_item_layout);
        if (itemLayout != null) {
            // This highlight is by position and is independent of the color match used for the
            // marker.
            if (this.activePosition == position) {
                itemLayout.setSelected(true);
            } else {
                itemLayout.setSelected(false);
            }
        }

        View bgView = viewHolder.getView(R.id.bg);
        if (bgView != null) {
            // Color 0 is fully transparent, so it gets the trans_line pattern; any other color
            // clears that background.
            if (colorItem.getColor() == 0) {
                bgView.setBackgroundResource(R.drawable.trans_line);
            } else {
                bgView.setBackground(null);
            }
        }
    }
}
