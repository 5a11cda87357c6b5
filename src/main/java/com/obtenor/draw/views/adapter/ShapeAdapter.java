/*
 * Shows a list of shapes as icons in a RecyclerView, highlights one active item and passes taps to
 * a listener. onCreateViewHolder inflates shape_item, and the holder looks up its SvgView once.
 * onBindViewHolder turns each ShapeData type code into a drawable through getShapeId, activates
 * only the item at activePosition, and installs a click handler that calls the listener and then
 * reports the click to the Sensors Data tracking helper. setActivePosition only stores the index;
 * the shown code does not rebind any views. A listener has to be set before any item is clicked,
 * because the handler calls it without checking.
 */
package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.draw.views.SvgView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.List;

/**
 * <p>
 * Description: 形状适配器
 * </p>
 */

public class ShapeAdapter extends RecyclerView.Adapter<ShapeAdapter.ShapeViewHolder> {

    /**
     * The caller's list is kept by reference, so getItemCount and binding always read its current
     * contents; it must not be null.
     */
    private List<ShapeData> list = null;
    private View view = null;
    private Context context = null;
    private OnItemClickListener listener = null;
    //活动状态时候的Item
    private int activePosition = 0;

    public ShapeAdapter(Context context, List<ShapeData> list) {
        this.list = list;
        this.context = context;
    }

    /**
     * The default of 0 means the first item is highlighted until the caller picks another.
     */
    public int getActivePosition() {
        return activePosition;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setActivePosition(int activePosition) {
        this.activePosition = activePosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ShapeViewHolder holder, final int i) {
        // Holders are recycled, so the highlight is cleared first; otherwise a holder that last
        // showed the active item would stay activated when it is bound to a different position.
        holder.shapeView.setActivated(false);
        // For a type code that getShapeId does not know, -1 is passed here as the drawable id.
        holder.shapeView.setVectorDrawable(list.get(i).getShapeId());
        if (i == activePosition) {
            holder.shapeView.setActivated(true);
        }
        //设置item的点击事件
        holder.shapeView.setOnClickListener(v -> {
            // The index reported is the position captured when this holder was last bound, not a
            // position looked up at click time.
            listener.onItemClick(v, i);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    @Override
    public ShapeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false so the parent's layout params are applied, while RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.shape_item, viewGroup, false);
        return new ShapeViewHolder(view);
    }

    static class ShapeViewHolder extends RecyclerView.ViewHolder {
        SvgView shapeView = null;

        public ShapeViewHolder(View itemView) {
            super(itemView);
            shapeView = itemView.findViewById(R.id.shape_view);
        }
    }

    /**
     * Plain holder of a shape's style values; this adapter reads only shapeType, through
     * getShapeId.
     */
    public static class ShapeData {
        private int shapeType = 0;
        private int alpha = 0;
        private int fillColor = 0;
        private int strokeColor = 0;
        private float width = 0f;

        public int getAlpha() {
            return alpha;
        }

        public int getFillColor() {
            return fillColor;
        }

        /**
         * Maps type codes 0 to 10, 12, 13, 15 to 17, 20 and 21 to drawables; any other code,
         * including 11, 14, 18 and 19, falls to default and returns -1. For example, type 3 gives
         * the right-triangle icon and type 11 gives -1.
         */
        public int getShapeId() {
            int shapeId = -1;
            switch (shapeType) {
                case 0:
                    shapeId = R.drawable.ic_shape_rectangle;
                    break;
                case 1:
                    shapeId = R.drawable.ic_shape_circle;
                    break;
                case 2:
                    shapeId = R.drawable.ic_shape_triangle;
                    break;
                case 3:
                    shapeId = R.drawable.ic_shape_right_triangle;
                    break;
                case 4:
                    shapeId = R.drawable.ic_shape_line;
                    break;
                case 5:
                    shapeId = R.drawable.ic_shape_dash_line;
                    break;
                case 6:
                    shapeId = R.drawable.ic_shape_arrow;
                    break;
                case 7:
                    shapeId = R.drawable.ic_shape_both_arrow;
                    break;
                case 8:
                    shapeId = R.drawable.ic_shape_sphere;
                    break;
                case 9:
                    shapeId = R.drawable.ic_shape_half_sphere;
                    break;
                case 10:
                    shapeId = R.drawable.ic_shape_cylinder;
                    break;
                case 12:
                    shapeId = R.drawable.ic_shape_cone;
                    break;
                case 13:
                    shapeId = R.drawable.ic_shape_cube;
                    break;
                case 15:
                    shapeId = R.drawable.ic_shape_triangular_prism;
                    break;
                case 16:
                    shapeId = R.drawable.ic_shape_triangular_pyramid;
                    break;
                case 17:
                    shapeId = R.drawable.ic_shape_pyramid;
                    break;
                case 20:
                    shapeId = R.drawable.ic_shape_pentagram;
                    break;
                case 21:
                    shapeId = R.drawable.ic_shape_bezier;
                    break;
                default:
                    break;
            }
            return shapeId;
        }

        public int getShapeType() {
            return shapeType;
        }

        public int getStrokeColor() {
            return strokeColor;
        }

        public float getWidth() {
            return width;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public void setFillColor(int fillColor) {
            this.fillColor = fillColor;
        }

        public void setShapeType(int shapeType) {
            this.shapeType = shapeType;
        }

        public void setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
        }

        public void setWidth(float width) {
            this.width = width;
        }

    }

    /**
     * Receives the clicked SvgView and the adapter position it was bound at.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int i);
    }
}
