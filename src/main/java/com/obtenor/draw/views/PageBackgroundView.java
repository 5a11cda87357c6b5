/*
 * Draws a page backdrop: a rounded-corner clip, a solid fill in the set color, then a pattern
 * chosen by BackgroundType. Pattern strokes use a color that Utils derives from the fill, with an
 * alpha taken from backgroundAlpha. onDraw derives every spacing from the current width: the major
 * spacing is a quarter of it and the minor one a sixteenth. Interval types mix full-alpha major
 * marks with fainter minor ones. The setters only store values and call no invalidate, so a change
 * shows on the next draw.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obtenor.draw.R;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.utils.Utils;

public class PageBackgroundView extends View {
    /**
     * Fill color for the page; it also seeds the stroke color through Utils.getComparisonColor.
     */
    private int bgcolor;
    /**
     * Percent used for the stroke alpha; 100 gives fully opaque strokes.
     */
    private int backgroundAlpha = 100;
    private BackgroundType type = BackgroundType.grid;
    private Paint paint;
    private DrawFilter drawFilter;
    private int lineWidth = 2;

    public PageBackgroundView(Context context) {
        super(context);
        init();
    }

    public PageBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // Round caps make the lattice dots from drawPoint come out round rather than square.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();
        // padding is the corner radius of the clip shape.
        int padding=getContext().getResources().getDimensionPixelOffset(R.dimen.default_padding_x2);
        int r = Math.max(padding, padding)+ Math.max(padding, padding);
        int r2= Math.max(padding, padding)+ Math.max(padding, padding);
        // Clips only when the view is at least two radii wide and more than two radii high, so the
        // four corners fit; otherwise the whole rectangle is painted.
        if (width >= r && height> r2) {
            Path path=new Path();

            // Traces a rounded rectangle clockwise: each straight edge stops one radius short of a
            // corner, and quadTo curves through the corner point onto the next edge.
            path.moveTo(padding,0);

            path.lineTo(width-padding,0);
            path.quadTo(width,0,width,padding);

            path.lineTo(width,height-padding);
            path.quadTo(width,height,width-padding,height);

            path.lineTo(padding,height);
            path.quadTo(0,height,0,height-padding);

            path.lineTo(0,padding);
            path.quadTo(0,0,padding,0);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
        // Fills only inside the clip, so the corners outside it stay transparent.
        canvas.drawColor(getColor());
        float stroke=Utils.dpiTopixel(getContext(),1);
        int color = Utils.getComparisonColor(bgcolor);
        // Converts the percent to an alpha byte: 100 gives 255, i.e. 0xFF000000, and 50 gives 127,
        // i.e. 0x7F000000.
        int alpha=(getBackgroundAlpha()*255/100)<< 24;
        // & binds tighter than |, so the RGB bits of the derived color are kept and its own alpha
        // is replaced.
        color=alpha | color & 0x00FFFFFF;
        // Minor marks keep the RGB but AND the alpha with 0x90, so 0xFF becomes 0x90 and 0x7F
        // becomes 0x10.
        int backcolor = color & 0x90FFFFFF;
        paint.setColor(color);
        if (this.type != BackgroundType.empty) {
            // width / 4 is integer division before widening: width 1000 gives size 250 and size2
            // 62.5, and width 1001 also gives 250.
            float size = width / 4;
            float size2 = size / 4.0F;
            paint.setStrokeWidth(stroke);
            boolean isInterval = false;
            if (this.type == BackgroundType.intervalGrid || this.type == BackgroundType.intervalLattice) {
                isInterval = true;
            }
            boolean isGridOrIGrids=(this.type == BackgroundType.grid) || (this.type == BackgroundType.intervalGrid);
            if (isGridOrIGrids) {
                // A plain grid draws only major lines, every size pixels.
                if (!isInterval) {
                    size2 = size;
                }

                for(float a = 0.0F; a <= width; a += size2) {
                    // For intervalGrid with size 250 and step 62.5, lines at a = 0, 250 and 500
                    // are major, while those at 62.5, 125 and 187.5 are minor.
                    if (a % size == 0.0F) {
                        paint.setColor(color);
                    } else {
                        paint.setColor(backcolor);
                    }

                    canvas.drawLine(a, 0.0F, a, (float)height, paint);
                }
            }

            paint.setStrokeWidth(stroke);

            // Horizontal lines also serve the line type, which therefore gets ruled rows without
            // columns.
            isGridOrIGrids=(this.type == BackgroundType.grid)|| (this.type == BackgroundType.line)||(this.type == BackgroundType.intervalGrid);
            if (isGridOrIGrids) {
                if (!isInterval) {
                    size2 = size;
                }

                for(float a = 0.0F; a <= (float)height; a += size2) {
                    if (a % size == 0.0F) {
                        paint.setColor(color);
                    } else {
                        paint.setColor(backcolor);
                    }

                    canvas.drawLine(0.0F, a, (float)width, a, paint);
                }
            }

            boolean LatticeOrILattice=(this.type == BackgroundType.lattice)||(this.type == BackgroundType.intervalLattice);
            if (LatticeOrILattice) {
                // Dots are drawn three times as thick as lines.
                paint.setStrokeWidth(stroke*3);
                float tran = size / 2.0F;

                // A plain lattice puts one major dot at each cell centre, size/2 + k*size. An
                // interval lattice steps size/2 from size/4: with size 240, dots fall at 60, 180,
                // 300 and so on. Only dots where coordinate + 60 is a multiple of 240 in both
                // axes, such as 180 and 420, are major.
                if (!isInterval) {
                    size2 = size;
                } else {
                    size2 = tran;
                    tran /= 2.0F;
                }

                for(float a = tran; a <= getWidth(); a += size2) {
                    for(float b = tran; b <= getHeight(); b += size2) {
                        if ((b + tran) % size == 0.0F && (a + tran) % size == 0.0F) {
                            paint.setColor(color);
                        } else {
                            paint.setColor(backcolor);
                        }

                        canvas.drawPoint(a, b, paint);
                    }
                }
            }

            // No branch above reassigns size2 for crossGrid, so its step is size/4. It draws
            // diagonals both ways in backcolor only, stepping along the top edge, then down the
            // left and right edges.
            if (this.type == BackgroundType.crossGrid) {
                paint.setColor(backcolor);
                int diagonal = (int)Math.sqrt(2.0D) * Math.min(width, height);
                int sdiagonal = -diagonal;

                int length;
                int b;
                for(b = 0; b < width; b = (int)((float)b + size2)) {
                    float diagonalFloat = (float)diagonal;
                    canvas.drawLine((float)b, 0.0F, diagonalFloat, (float)height, paint);
                    float sdiagonalFloat = (float)sdiagonal;
                    canvas.drawLine((float)b, 0.0F, sdiagonalFloat, (float)height, paint);
                    diagonal = (int)(diagonalFloat + size2);
                    sdiagonal = (int)(sdiagonalFloat + size2);
                }

                length = (int)((float)((int)Math.sqrt(2.0D) * Math.min(width, height)) - size2);

                for(b = (int)size2; b < height; b = (int)((float)b + size2)) {
                    float lengthFloat = (float)length;
                    canvas.drawLine(0.0F, (float)b, lengthFloat, (float)height, paint);
                    length = (int)(lengthFloat - size2);
                }

                length = width - (int)Math.sqrt(2.0D) * Math.min(width, height);

                for(b = 0; b < height; b = (int)((float)b + size2)) {
                    float lengthFloat = (float)length;
                    canvas.drawLine((float)width, (float)b, lengthFloat, (float)height, paint);
                    length = (int)(lengthFloat + size2);
                }
            }
        }

    }

    public BackgroundType getType() {
        return this.type;
    }

    public void setType(BackgroundType type) {
        this.type = type;
    }

    public int getColor() {
        return this.bgcolor;
    }

    public void setColor(int color) {
        this.bgcolor = color;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }
}
