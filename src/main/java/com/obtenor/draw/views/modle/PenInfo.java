/*
 * Keeps a colour and a width for each of three pen types (steel pen, brush and nitewriter) plus
 * the selected type. getCurrenColor, getCurrenWidth and their setters route to the slot of the
 * selected type. As a result, setPenType changes which stored values are read and written, and the
 * other types' values are kept. The mCurren fields cache whatever value was routed last.
 */
package com.obtenor.draw.views.modle;

import android.graphics.Color;

import com.obtenor.paint.core.PanelManager.PenType;

/**
 * <p>
 * Description: 画笔信息
 * </p>
 */

public class PenInfo {
    /**
     * Steel pen is selected by default, so a new object reports white and a width of 6 as current.
     */
    private PenType mPenType = PenType.TYPE_STEEL_PEN;

    private int mPenColor = Color.WHITE;
    private float mPenWidth = 6.0f;

    private int mBrushPenColor = Color.rgb(255, 153, 0);
    private float mBrushPenWidth = 6.0f;

    private int mNitewriterPenColor = Color.rgb(0, 176, 80);
    private float mNitewriterPenWidth = 6.0f;

    /**
     * For a PenType other than the three handled here, no slot matches. The getters then return
     * this cached value (0 at first), and the setters change only the cache.
     */
    private int mCurrenColor = 0;
    private float mCurrenWidth = 0;

    public int getBrushPenColor() {
        return mBrushPenColor;
    }

    public float getBrushPenWidth() {
        return mBrushPenWidth;
    }

    /**
     * Example: with BRUSH selected, setCurrenColor(c) writes mBrushPenColor. After
     * setPenType(TYPE_STEEL_PEN), this returns mPenColor, which is white by default, while c stays
     * stored for the brush.
     */
    public int getCurrenColor() {
        if (mPenType == PenType.TYPE_STEEL_PEN) {
            mCurrenColor = getPenColor();
        } else if (mPenType == PenType.TYPE_BRUSH) {
            mCurrenColor = getBrushPenColor();
        } else if(mPenType == PenType.TYPE_NITE_WRITER){
            mCurrenColor = getNitewriterPenColor();
        }
        return mCurrenColor;
    }

    public float getCurrenWidth() {
        if (mPenType == PenType.TYPE_STEEL_PEN) {
            mCurrenWidth = getPenWidth();
        } else if (mPenType == PenType.TYPE_BRUSH) {
            mCurrenWidth = getBrushPenWidth();
        } else if (mPenType == PenType.TYPE_NITE_WRITER){
            mCurrenWidth = getNitewriterPenWidth();
        }
        return mCurrenWidth;
    }

    public int getNitewriterPenColor() {
        return mNitewriterPenColor;
    }

    public float getNitewriterPenWidth() {
        return mNitewriterPenWidth;
    }

    public int getPenColor() {
        return mPenColor;
    }

    public PenType getPenType() {
        return mPenType;
    }

    public float getPenWidth() {
        return mPenWidth;
    }

    public void setBrushPenColor(int mBrushPenColor) {
        this.mBrushPenColor = mBrushPenColor;
    }

    public void setBrushPenWidth(float mBrushPenWidth) {
        this.mBrushPenWidth = mBrushPenWidth;
    }

    /**
     * The cache is updated before routing, so it holds the given value even when no pen slot
     * matches.
     */
    public void setCurrenColor(int color) {
        this.mCurrenColor = color;
        if (mPenType == PenType.TYPE_STEEL_PEN) {
            setPenColor(color);
        } else if (mPenType == PenType.TYPE_BRUSH) {
            setBrushPenColor(color);
        } else if(mPenType == PenType.TYPE_NITE_WRITER){
            setNitewriterPenColor(color);
        }
    }

    public void setCurrenWidth(float width) {
        this.mCurrenWidth = width;
        if (mPenType == PenType.TYPE_STEEL_PEN) {
            setPenWidth(width);
        } else if (mPenType == PenType.TYPE_BRUSH) {
            setBrushPenWidth(width);
        } else if (mPenType == PenType.TYPE_NITE_WRITER){
            setNitewriterPenWidth(width);
        }
    }

    public void setNitewriterPenColor(int mNitewriterPenColor) {
        this.mNitewriterPenColor = mNitewriterPenColor;
    }

    public void setNitewriterPenWidth(float mNitewriterPenWidth) {
        this.mNitewriterPenWidth = mNitewriterPenWidth;
    }

    public void setPenColor(int mPenColor) {
        this.mPenColor = mPenColor;
    }

    /**
     * Only the selection changes; the stored colours and widths of every type are left as they
     * are.
     */
    public void setPenType(PenType mPenType) {
        this.mPenType = mPenType;
    }

    public void setPenWidth(float mPenWidth) {
        this.mPenWidth = mPenWidth;
    }
}
