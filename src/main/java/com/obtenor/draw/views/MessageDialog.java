/*
 * A two-button message dialog with an optional title; the setters store the content and onCreate
 * applies it. onCreate runs on the first show, so the setters must come before that, and later
 * calls do not change the views. Button taps only forward to the stored listeners, so the dialog
 * closes only when a listener closes it. Builder creates the dialog up front and sets the
 * listeners before show. It sets the button texts, message centering and image after show, when
 * the views exist.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class MessageDialog extends AlertDialog{
    /**
     * A -1 or null keeps the layout's default; title and message each keep both a resource id form
     * and a string form.
     */
    private android.view.View.OnClickListener mLeftListener = null;
    private android.view.View.OnClickListener mRightListener = null;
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
        Button leftButton = findViewById(R.id.button_left);
        leftButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if(mLeftListener != null) {
                    mLeftListener.onClick(v);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // The layout's button text is replaced only when an id has been set.
        if(mLeftText != -1) {
            leftButton.setText(mLeftText);
        }
        Button rightButton = findViewById(R.id.button_right);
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

        TextView message = findViewById(R.id.message);
        if(mMessage != -1){
            message.setText(mMessage);
        }
        // Checked after the resource id, so the string wins when both are set; setMessage(int)
        // does not clear the string.
        if(mMessageString != null){
            message.setText(mMessageString);
        }

        TextView title = findViewById(R.id.title);
        // The title is made visible only when one has been set.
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

    @Override
    public void setTitle(int resId)
    {
        // Only stores the id for onCreate and clears any string title; AlertDialog's own setTitle
        // is not called.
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
        // Returns null until onCreate has set the content view.
        return findViewById(R.id.root);
    }

    /** Closes the dialog; a builder button's listener calls it (or dismiss) to close the dialog. */
    public void doDismiss() {
        dismiss();
    }

    /** A builder button click: true when handled. The dialog stays open unless the listener closes it. */
    public interface OnButtonClickListener {
        boolean onClick(MessageDialog dialog, View v);
    }

    /** A builder button click that needs only the dialog: true when handled. */
    public interface OnDialogClickListener {
        boolean onClick(MessageDialog dialog);
    }

    /** A tap on the builder's image. */
    public interface OnImageClickListener {
        void onClick(MessageDialog dialog);
    }

    /** Starts a dialog set up by chained calls; show() shows it. */
    public static Builder build(Context context) {
        return new Builder(context);
    }

    /**
     * Chained set-up of a MessageDialog: the cancel button is the left one, the ok button the right
     * one; a later call for the same button replaces the earlier one.
     */
    public static class Builder {
        /**
         * Created along with the Builder, so setTitle and setMessage go straight into the dialog's
         * fields.
         */
        private final MessageDialog dialog;
        private String okText = null;
        private String cancelText = null;
        private OnButtonClickListener okListener = null;
        private OnButtonClickListener cancelListener = null;
        private boolean msgCenter = false;
        private int image = 0;
        private OnImageClickListener imageListener = null;

        Builder(Context context) {
            dialog = new MessageDialog(context);
        }

        public Builder setTitle(String title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setOkText(String text) {
            okText = text;
            return this;
        }

        public Builder setCancelText(String text) {
            cancelText = text;
            return this;
        }

        public Builder setMsgCenter(boolean center) {
            msgCenter = center;
            return this;
        }

        /**
         * Keeps any text set earlier by setOkText.
         */
        public Builder setOkButton(OnButtonClickListener listener) {
            okListener = listener;
            return this;
        }

        public Builder setOkButton(String text, OnButtonClickListener listener) {
            okText = text;
            okListener = listener;
            return this;
        }

        public Builder setCancelButton(OnButtonClickListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setCancelButton(String text, OnDialogClickListener listener) {
            cancelText = text;
            // Adapts the listener that takes only the dialog to the OnButtonClickListener form by
            // ignoring the view.
            cancelListener = (d, v) -> listener.onClick(d);
            return this;
        }

        /** An image (drawable resource) under the message; a tap on it calls listener. */
        public Builder setImage(int imageRes, OnImageClickListener listener) {
            image = imageRes;
            imageListener = listener;
            return this;
        }

        /** Shows the dialog, then applies the texts, listeners and image (its views exist once shown). */
        public MessageDialog show() {
            // Each listener is wrapped into the dialog's own button listener, which drops the
            // boolean result; a button with no listener does nothing when tapped.
            if (okListener != null) {
                dialog.mRightListener = v -> okListener.onClick(dialog, v);
            }
            if (cancelListener != null) {
                dialog.mLeftListener = v -> cancelListener.onClick(dialog, v);
            }
            dialog.show();
            // onCreate has run inside show(), so these texts replace any resource ids set through
            // setButtonLeftOnClickListener or setButtonRightOnClickListener.
            if (okText != null) {
                ((Button) dialog.findViewById(R.id.button_right)).setText(okText);
            }
            if (cancelText != null) {
                ((Button) dialog.findViewById(R.id.button_left)).setText(cancelText);
            }
            if (msgCenter) {
                TextView message = dialog.findViewById(R.id.message);
                message.setGravity(Gravity.CENTER);
                ((ViewGroup.MarginLayoutParams) message.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
                message.requestLayout();
            }
            // The image is added only when a listener is set, so setImage with a null listener
            // shows nothing; it is inserted as child 2 of the root layout.
            if (imageListener != null) {
                ImageView imageView = new ImageView(dialog.getContext());
                imageView.setImageResource(image);
                imageView.setOnClickListener(v -> imageListener.onClick(dialog));
                dialog.getRootView().addView(imageView, 2);
            }
            return dialog;
        }
    }
}
