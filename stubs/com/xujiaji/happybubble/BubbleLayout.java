// Stand-in for HappyBubble's com.xujiaji.happybubble.BubbleLayout (com.xujiaji:happybubble, served by
// no registry): a FrameLayout that draws a rounded bubble with an optional pointing "look"
// (arrow) and a shadow around its child.
package com.xujiaji.happybubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

    /** The side of the bubble the look sits on. */
    public enum Look { LEFT, TOP, RIGHT, BOTTOM }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Look look = Look.BOTTOM;
    private int lookPosition = -1;
    private int lookLength;
    private int lookWidth;
    private int bubbleColor = Color.WHITE;
    private int shadowColor = Color.GRAY;
    private int shadowRadius;
    private int bubbleRadius;
    private int bubblePadding;
    private int shadowX;
    private int shadowY;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float d = context.getResources().getDisplayMetrics().density;
        lookLength = Math.round(13 * d);
        lookWidth = Math.round(12 * d);
        shadowRadius = Math.round(3.3f * d);
        bubbleRadius = Math.round(8 * d);
        bubblePadding = Math.round(8 * d);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        applyPadding();
    }

    private void applyPadding() {
        int base = bubblePadding + shadowRadius;
        setPadding(base + (look == Look.LEFT ? lookLength : 0), base + (look == Look.TOP ? lookLength : 0),
                base + (look == Look.RIGHT ? lookLength : 0), base + (look == Look.BOTTOM ? lookLength : 0));
        invalidate();
    }

    public Look getLook() { return look; }
    public void setLook(Look look) { this.look = look; applyPadding(); }

    /** Offset of the look's centre along its side; negative centres it. */
    public int getLookPosition() { return lookPosition; }
    public void setLookPosition(int lookPosition) { this.lookPosition = lookPosition; invalidate(); }

    public int getLookLength() { return lookLength; }
    public void setLookLength(int lookLength) { this.lookLength = lookLength; applyPadding(); }

    public int getLookWidth() { return lookWidth; }
    public void setLookWidth(int lookWidth) { this.lookWidth = lookWidth; invalidate(); }

    public int getBubbleColor() { return bubbleColor; }
    public void setBubbleColor(int bubbleColor) { this.bubbleColor = bubbleColor; invalidate(); }

    public int getShadowColor() { return shadowColor; }
    public void setShadowColor(int shadowColor) { this.shadowColor = shadowColor; invalidate(); }

    public int getShadowRadius() { return shadowRadius; }
    public void setShadowRadius(int shadowRadius) { this.shadowRadius = shadowRadius; applyPadding(); }

    public int getBubbleRadius() { return bubbleRadius; }
    public void setBubbleRadius(int bubbleRadius) { this.bubbleRadius = bubbleRadius; invalidate(); }

    public int getBubblePadding() { return bubblePadding; }
    public void setBubblePadding(int bubblePadding) { this.bubblePadding = bubblePadding; applyPadding(); }

    /** Offset of the shadow from the bubble, in pixels. */
    public int getShadowX() { return shadowX; }
    public void setShadowX(int shadowX) { this.shadowX = shadowX; invalidate(); }

    public int getShadowY() { return shadowY; }
    public void setShadowY(int shadowY) { this.shadowY = shadowY; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), s = shadowRadius;
        RectF body = new RectF(s + (look == Look.LEFT ? lookLength : 0), s + (look == Look.TOP ? lookLength : 0),
                w - s - (look == Look.RIGHT ? lookLength : 0), h - s - (look == Look.BOTTOM ? lookLength : 0));
        path.reset();
        path.addRoundRect(body, bubbleRadius, bubbleRadius, Path.Direction.CW);
        if (lookLength > 0 && lookWidth > 0) {
            boolean vertical = look == Look.TOP || look == Look.BOTTOM;
            float along = lookPosition >= 0 ? lookPosition
                    : (vertical ? body.width() : body.height()) / 2f;
            float half = lookWidth / 2f;
            Path arrow = new Path();
            switch (look) {
                case TOP:
                    arrow.moveTo(body.left + along - half, body.top);
                    arrow.lineTo(body.left + along, body.top - lookLength);
                    arrow.lineTo(body.left + along + half, body.top);
                    break;
                case BOTTOM:
                    arrow.moveTo(body.left + along - half, body.bottom);
                    arrow.lineTo(body.left + along, body.bottom + lookLength);
                    arrow.lineTo(body.left + along + half, body.bottom);
                    break;
                case LEFT:
                    arrow.moveTo(body.left, body.top + along - half);
                    arrow.lineTo(body.left - lookLength, body.top + along);
                    arrow.lineTo(body.left, body.top + along + half);
                    break;
                default:
                    arrow.moveTo(body.right, body.top + along - half);
                    arrow.lineTo(body.right + lookLength, body.top + along);
                    arrow.lineTo(body.right, body.top + along + half);
                    break;
            }
            arrow.close();
            path.op(arrow, Path.Op.UNION);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bubbleColor);
        if (shadowRadius > 0) paint.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
        else paint.clearShadowLayer();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
