/*
 * Shows a permission prompt whose two buttons, message, optional title and privacy link are set up
 * through setters and applied once in onCreate. Each setter only stores a resource id, string or
 * listener in a field. onCreate then reads every field and pushes it into the inflated views.
 * Setters must therefore run before the dialog is first shown, because later calls never reach the
 * existing views. A value of -1 in an id field means "not set", so that view keeps its layout
 * default.
 */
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

public class AccessFilesPermissionDialog extends AlertDialog {

    private View.OnClickListener mLeftListener = null;
    private View.OnClickListener mRightListener = null;
    private View.OnClickListener privacyListener = null;
    private int mLeftText = -1;
    private int mRightText = -1;
    private int mTitle = -1;
    private String mTitleString = null;
    private int mMessage = -1;
    private String mMessageString = null;

    public AccessFilesPermissionDialog(Context context) {
        super(context, R.style.XDialog);
    }

    public ViewGroup getRootView() {
        return findViewById(R.id.root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.access_files_permission_dialog);

        // left
        Button buttonLeft = findViewById(R.id.button_left);
        // A null listener still lets the click be reported to the analytics helper; the dialog
        // itself is not dismissed here, so the caller's listener must do that if needed.
        buttonLeft.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                if (mLeftListener != null) {
                    mLeftListener.onClick(view);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        if (mLeftText != -1) {
            buttonLeft.setText(mLeftText);
        }

        // right

        Button buttonRight = findViewById(R.id.button_right);
        buttonRight.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                if (mRightListener != null) {
                    mRightListener.onClick(view);
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        if (mRightText != -1) {
            buttonRight.setText(mRightText);
        }

        // message
        TextView message = findViewById(R.id.message);

        // The resource id is applied first and the string second, so when both are set the string
        // wins.
        if (mMessage != -1) {
            message.setText(mMessage);
        }

        if (mMessageString != null) {
            message.setText(mMessageString);
        }

        // title

        TextView title = findViewById(R.id.title);
        // The title is made visible only when one of the title setters supplied a value.
        if (mTitle != -1) {
            title.setText(mTitle);
            title.setVisibility(View.VISIBLE);
        }
        if (mTitleString != null) {
            title.setText(mTitleString);
            title.setVisibility(View.VISIBLE);
        }
        // privacy onclick
        if (privacyListener != null) {
            // The link gets a listener only when one was supplied; otherwise it keeps whatever the
            // layout gives it.
            View privacyLinkTextView = findViewById(R.id.privacy_policy);
            privacyLinkTextView.setOnClickListener(privacyListener);
        }


    }

    /**
     * The id is passed to Button.setText in onCreate, so it must be a string resource id or -1 to
     * keep the layout text.
     */
    public void setButtonLeftOnClickListener(int string, View.OnClickListener listener) {
        mLeftText = string;
        mLeftListener = listener;
    }

    public void setButtonRightOnClickListener(int string, View.OnClickListener listener) {
        mRightText = string;
        mRightListener = listener;
    }

    public void setMessage(String string) {
        mMessageString = string;
    }

    public void setPrivacyListener(View.OnClickListener listener) {
        this.privacyListener = listener;
    }

    /**
     * This override stores the id instead of calling the superclass, so the title appears in this
     * dialog's own layout view. It clears the string form so that only the most recent title
     * setter takes effect.
     */
    @Override
    public void setTitle(int string) {
        mTitle = string;
        mTitleString = null;
    }

    public void setMessage(int string) {
        mMessage = string;
    }

    /**
     * Clears the resource id so that a later onCreate shows this string even if setTitle(int) was
     * called earlier.
     */
    public void setTitle(String string) {
        mTitleString = string;
        mTitle = -1;
    }
}
