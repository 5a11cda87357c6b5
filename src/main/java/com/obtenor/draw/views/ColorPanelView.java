/*
 * Renders a hue-and-brightness colour grid with a grayscale strip along the bottom into a bitmap,
 * and lets the user pick a pixel by touch. onLayout records the new size, sets grayLine so the
 * gray strip is about 10dp tall, and calls init, which fills mArrayColor row by row and wraps it
 * in bitmap. dispatchTouchEvent stores the touch point in currentX/currentY, redraws and reports
 * getColor() to the listener. onDraw clips to a rounded rectangle and circles that point. A -1 in
 * currentX/currentY means nothing is picked.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obtenor.paint.utils.Utils;

public class ColorPanelView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Both width and height start at -1, so the first onLayout always sees a size change and
     * builds the grid; init returns early while either dimension is not positive.
     */
    private int width = 0xffffffff;
    private int height = 0xffffffff;
    private int currentColor = 0xffffffff >>> (100 - 16);
    /**
     * A -1 in either coordinate hides the indicator in onDraw; setEmpty resets both to it.
     */
    private int currentX = -1;
    private int currentY = -1;

    public ColorPanelView(Context context) {
        super(context);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaced in onLayout before every init call, so this starting 0.9 never reaches the grid.
     */
    float grayLine = 0.9f;//灰色系所占panel的比例
    /**
     * Stored row by row as width * y + x; stays null until the first layout with a positive size.
     */
    int[] mArrayColor;//保存全部色块对应颜色
    private Bitmap bitmap;//保存整个panel
    private void init() {
        if(width <= 0 || height <= 0)
            return ;
        // One int per pixel; rows 0 to grayEnd - 1 get the hue grid and the rows from grayEnd down
        // get the gray strip.
        mArrayColor = new int[width * height];
        float[] hsv = new float[3];
        float hue = 0, sat = 0, val = 0;
        int p = 0;

          int grayEnd = (int)(height *grayLine);

          final float maxVal = 0.6f;

          float centerY = height / 10.0f + grayEnd / 2.0f;

          // Example: height 200 and grayEnd 180 give centerY 110 and third 72, so rows 0 to 71
          // take the first loop and rows 72 to 179 the second.
          float third = grayEnd * 0.4f;
            int m = 0;
            // In the top 40% of the coloured area, value climbs from 1 - maxVal (0.4) at row 0
            // toward 1 at row third, so the top rows are darker.
            for(; m < third; m++){
                // With third 72, row 0 gives 0.4 and row 36 gives 1 - 0.5 * 0.6 = 0.7.
                val = 1 - (third - m) / third * maxVal;
                // Saturation falls linearly with m, and the second loop uses the same formula, so
                // the fall is continuous; with grayEnd 180 and height 200, row 179 gets (1 + 20) /
                // 110 ≈ 0.19, the palest row.
                sat = (grayEnd - m + height / 10.0f) / centerY;
                for(int n = 0; n < width; n++){
                    // Hue sweeps across the columns from 0 up to just under 360; a width of 360
                    // gives one degree per column.
                    hue =  n * 360.0f / width;
                    hsv[0] = hue;
                    hsv[1] = sat;
                    hsv[2]= val;
                    p = width * m + n;
                    if(p < mArrayColor.length) {
                        mArrayColor[p] = Color.HSVToColor(hsv);
                    }
                }
            }

            // Carries on from m = third without resetting m; here value stays at full brightness
            // and only saturation keeps falling toward the gray strip.
            for(; m < grayEnd; ++m){
                val = 1;
                sat = (grayEnd - m + height / 10.0f)/ centerY;
                for(int n = 0; n < width; n++){
                    hue =  n * 360.0f / width;
                    hsv[0] = hue;
                    hsv[1] = sat;
                    hsv[2]= val;
                    p = width * m + n;
                    if(p < mArrayColor.length) {
                        mArrayColor[p] = Color.HSVToColor(hsv);
                    }
                }
            }

        // Same boundary as grayEnd; every row from here down holds the same black-to-white ramp
        // across x.
        int maxY = (int)(height * grayLine);
        for(int y = maxY; y < height; ++y){
            for(int x = 0; x < width; ++x){
                // Integer math: with width 360, x = 0 gives 0 and the last column gives 359 * 255
                // / 360 = 254.
                int c = x * 255 / width;
                int color = Color.rgb(c, c, c);
                int index = width * y + x;
                if(index >= 0 && index < mArrayColor.length)
                    mArrayColor[index] = color;
            }
        }
        // onDraw shows this bitmap, while getColor reads mArrayColor, so both hold the same
        // pixels.
        bitmap = Bitmap.createBitmap(mArrayColor,width,height,Bitmap.Config.ARGB_8888);
  }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rebuilds only when the size changes, because init allocates a full width * height array
        // and a bitmap.
        if(width != getWidth() || height != getHeight()) {
            width = getWidth();
            height = getHeight();
            // Makes the gray strip about 10dp tall: height * (1 - grayLine) equals that dp value
            // in pixels, so 20 px of a 200 px height gives grayLine 0.9.
            grayLine = 1 - (float) Utils.dpiTopixel(getContext(), 10) / height;
            init();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(bitmap == null || bitmap.isRecycled())
            return;

        Path path=new Path();
        final float r = Utils.dpiTopixel(getContext(), 8);
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);

        // Clipping rounds the bitmap's corners with an 8dp radius; the indicator drawn afterwards
        // is clipped too.
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // The ring colour comes from Utils.getComparisonColor applied to currentColor, which only
        // setCurrentColor changes; touches do not.
        int color=Utils.getComparisonColor(getCurrentColor());
        paint.setColor(color);

        // Clamping writes back into currentX/currentY, so a drag outside the view leaves the
        // stored point on the edge.
        if(currentX!=-1&&currentY!=-1){
            if(currentX<0)
                currentX=0;
            if(currentX>width)
                currentX = width;

            if(currentY<0)
                currentY=0;
            if(currentY>height)
                currentY = height;

            final float radius = Utils.dpiTopixel(getContext(),8.0f);
            final float range = Utils.dpiTopixel(getContext(),1.2f);
            // A dark drop shadow, offset about 1.2dp right and down, sits under the 8dp ring.
            paint.setShadowLayer(range, range, range, 0xff212121);
            canvas.drawCircle(currentX, currentY, radius, paint);
        }
    }

    /**
     * 获取指定坐标处的颜色
     *
     * @param x x坐标
     * @param y y坐标
     * @return 该处的颜色，取不到时为 -1
     */
    public int getColor(int x, int y) {
        // Uses the view's present size rather than the cached width/height and clamps the point
        // into the last valid row and column; with the -1 pair left by setEmpty, this reads the
        // top-left pixel.
        int h = getHeight();
        int w = getWidth();

        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x >= w)
            x = w - 1;
        if (y >= h)
            y = h - 1;
        int c = -1;
        if(mArrayColor.length > y * x){
            c = mArrayColor[y*w +x];
        }
        return c;
    }

    public int getColor()
    {
        return getColor(currentX,currentY);
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public void setCurrentColor(int currentColor) {
        this.currentColor = currentColor;
    }

    public int getCurrentX() {
        return currentX;
    }

    public void setCurrentX(int currentX) {
        this.currentX = currentX;
    }

    public int getCurrentY() {
        return currentY;
    }

    public void setCurrentY(int currentY) {
        this.currentY = currentY;
    }

    /**
     * Clears the pick and redraws without the indicator; the listener is not called.
     */
    public void setEmpty() {
        this.currentX = -1;
        this.currentY = -1;

        postInvalidate();
    }

    /**
     * With true the panel shows no picked colour (no indicator) until one is chosen, so the
     * default colour of the selection stands.
     */
    public void setUseDefaultColor(boolean useDefaultColor) {
        // Passing false changes nothing.
        if (useDefaultColor) {
            setEmpty();
        }
    }

    private OnColorChangedListener onColorChangedListener = null;

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Keeps parent views from taking over the gesture, so a drag keeps updating the pick.
        getParent().requestDisallowInterceptTouchEvent(true);

        // Every event, whether down, move or up, moves the pick and notifies the listener, and
        // every event is consumed.
        currentX = (int) event.getX();
        currentY = (int) event.getY();

        postInvalidate();

        if (onColorChangedListener != null)
            onColorChangedListener.onColorChanged(getColor());

        return true;
    }
}
