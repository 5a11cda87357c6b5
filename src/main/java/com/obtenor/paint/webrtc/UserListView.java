package com.obtenor.paint.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.obtenor.paint.R;

public class UserListView extends RelativeLayout {

    private boolean mInited = false;

    public UserListView(Context context) {
        super(context);
        init();
    }

    public UserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public UserListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The layout is inflated only when init runs, and every constructor calls it. The flag
     * stops a second call from inflating it twice.
     */
    private void init() {
        if (mInited) {
            return;
        }

        mInited = true;
        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
    }

    /**
     * Subclasses may override this to inflate a different layout into this view.
     */
    protected int getLayout() {
        return R.layout.user_list_layout;
    }
}
