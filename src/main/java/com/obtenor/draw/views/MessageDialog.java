package com.obtenor.draw.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * Two-button message dialog. All setters only store values and onCreate applies them, so they must
 * be called before the dialog is first shown.
 */
public class MessageDialog extends AlertDialog{
    private android.view.View.OnClickListener mLeftListener = null;
    private android.view.View.OnClickListener mRightListener = null;
    /**
     * -1 means not set, and the layout's own text is kept.
     */
    private int mLeftText = -1;
    private int mRightText = -1;
    private int mTitle = -1;
    private String mTitleString = null;
    private int mMessage = -1;
    private String mMessageString = null;
    public MessageDialog(Context context) {
        super(context, R.style.XDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_dialog);
        Button leftButton = (Button) findViewById(R.id.button_left);
        leftButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The buttons never dismiss the dialog on their own. A listener has to call
                // dismiss if the dialog should close.
                if(mLeftListener != null) {
                    mLeftListener.onClick(v);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        if(mLeftText != -1) {
            leftButton.setText(mLeftText);
        }
        Button rightButton = (Button) findViewById(R.id.button_right);
        rightButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if(mRightListener != null) {
                    mRightListener.onClick(v);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        if(mRightText != -1) {
            rightButton.setText(mRightText);
        }

        TextView message = (TextView) findViewById(R.id.message);
        if(mMessage != -1){
            message.setText(mMessage);
        }
        // A string message wins over a resource id because it is applied second. The two message
        // setters do not clear each other.
        if(mMessageString != null){
            message.setText(mMessageString);
        }

        TextView title = (TextView) findViewById(R.id.title);
        // The title is made visible only when one was set.
        if(mTitle != -1){
            title.setText(mTitle);
            title.setVisibility(View.VISIBLE);
        }
        if(mTitleString != null){
            title.setText(mTitleString);
            title.setVisibility(View.VISIBLE);
        }
    }

    public void setButtonLeftOnClickListener(int textId, android.view.View.OnClickListener listener){
        mLeftText = textId;
        mLeftListener = listener;
    }

    public void setButtonRightOnClickListener(int textId, android.view.View.OnClickListener listener){
        mRightText = textId;
        mRightListener = listener;
    }

    /**
     * The value is only stored, and Dialog.setTitle is never called. Each setTitle overload clears
     * the other, so the last call wins.
     */
    @Override
    public void setTitle(int resId)
    {
        mTitle = resId;
        mTitleString = null;
    }

    public void setTitle(String title)
    {
        mTitleString = title;
        mTitle = -1;
    }

    public void setMessage(int resId)
    {
        mMessage = resId;
    }

    public void setMessage(String message)
    {
        mMessageString = message;
    }

    public ViewGroup getRootView(){
        return findViewById(R.id.root);
    }
}
