/*
 * Asks how to leave the hosting activity: the left button only dismisses, the center one exits
 * without saving and the right one exits with saving. Both exit buttons pass the choice as false
 * or true to the action from setExitAction. The constructor casts the context to BaseActivity, and
 * that activity is finished when no action is set.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.utils.Utils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.functions.Consumer;

public class ExitDialog extends AlertDialog {
    private BaseActivity mActivity = null;
    private Consumer<Boolean> mExitAction = null;
    public ExitDialog(Context context) {
        super(context, R.style.XDialog);
        // Any Context that is not a BaseActivity throws ClassCastException here.
        mActivity = (BaseActivity)context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.x_dialog);
        Button leftButton = findViewById(R.id.button_left);
        leftButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        Button centerButton = findViewById(R.id.button_center);
        centerButton.setText(R.string.exit_without_save);
        findViewById(R.id.button_center).setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                dismiss();
                // With no exit action set, both exit buttons just finish the activity. Exceptions
                // thrown by the action are swallowed here.
                if(mExitAction != null) {
                    try {
                        mExitAction.accept(false);
                    } catch (Exception e) {
                    }
                }
                else{
                    mActivity.finish();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        Button rightButton = findViewById(R.id.button_right);
        rightButton.setText(R.string.exit_with_save);
        findViewById(R.id.button_right).setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Unlike the center button, this does not dismiss the dialog before the exit action.
                if(mExitAction != null) {
                    try {
                        mExitAction.accept(true);
                    } catch (Exception e) {
                        // A failing save shows a toast and leaves the dialog open, so the user can
                        // try again or exit without saving.
                        Toast.makeText(getContext(), R.string.save_note_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    dismiss();
                    mActivity.finish();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        // A long press on the save button writes empty values to two persistent touch-size system
        // properties through Utils and shows a "clear" toast.
        findViewById(R.id.button_right).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Utils.setSystemProperty("persist.sys.touch_size", "");
                Utils.setSystemProperty("persist.sys.std_touch_size", "");
                Toast.makeText(getContext(), "clear", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed, so on release the button's
                // normal click can still run the save-and-exit path.
                return false;
            }
        });
    }

    /**
     * The consumer gets true for save-and-exit and false for exit without saving; it must be set
     * before a button is tapped to take effect.
     */
    public void setExitAction(Consumer<Boolean> task){
        mExitAction = task;
    }
}
