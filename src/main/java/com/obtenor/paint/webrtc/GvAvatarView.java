/*
 * Shows a user's name next to a color swatch, taking both from the UserTitleInterface calls. Each
 * constructor inflates the same layout once and adds it as this LinearLayout's only child. Each
 * setter stores its value, passes it to the child views if they were found, and then invalidates.
 * setAvatarColor colors the name text with the same color as the swatch.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenor.paint.R;
import com.obtenor.paint.views.ColorView;

public class GvAvatarView extends LinearLayout implements UserTitleInterface {
    private TextView mNameView = null;
    private ColorView mAvatarImage = null;



    private String name = "";
    private int nameColor = Color.BLACK;
    private int color = Color.WHITE;
    private ViewGroup mRoot = null;

    public GvAvatarView(Context context) {
        super(context);
        initView();
    }

    public GvAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GvAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public GvAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Because the inflate has no parent root, the layout root's own layout_ attributes are
        // dropped. addView then gives it this LinearLayout's default params.
        mRoot = (ViewGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gv_user_avatar_layout, null);
        addView(mRoot);
        mNameView = mRoot.findViewById(R.id.gv_user_text);
        mAvatarImage = mRoot.findViewById(R.id.gv_avatar_image);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    public void setNameColor(int nameColor) {
    }

    @Override
    public void setAvatarColor(int color) {
        // The name text gets this color too, so it matches the swatch.
        this.color = color;

        if (mAvatarImage != null) {
            mAvatarImage.setColor(color);
        }


        if (mNameView != null) {
            mNameView.setTextColor(color);
        }
        invalidate();
    }

    @Override
    public void setName(String name) {
        this.name = name;
        if (mNameView != null) {
            mNameView.setText(name);
        }
        invalidate();
    }
}
