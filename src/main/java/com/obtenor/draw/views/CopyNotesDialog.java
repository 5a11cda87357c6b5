/*
 * Confirms and then runs a copy of the fromDirection folder into toDirection through
 * FileUtils.copyDirectory. onCreate reads the settings from setCopyMessage and setShowNever, so
 * they must be called before the dialog is first shown. The right button starts the copy on a new
 * thread, which posts each file name to the message and checks cancelCopy. The left button closes
 * the dialog or, while a copy runs, sets cancelCopy. The UI thread and the copy thread share
 * copyDone, copying and cancelCopy, and callers can read the result through isCopyDone and
 * isNeverShowAgain.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CopyNotesDialog extends AlertDialog {
    private String fromDirection = "";
    private String toDirection = "";
    private PanelManager manager = null;
    private android.view.View.OnClickListener mLeftListener = null;
    private android.view.View.OnClickListener mRightListener = null;
    private int mLeftText = -1;
    private int mRightText = -1;
    private int mTitle = -1;
    private String mTitleString = null;
    private int mMessage = -1;
    private String mMessageString = null;

    /**
     * copyDone turns the right button into a close button, copying decides whether the left button
     * dismisses or cancels, and the copy listener polls cancelCopy.
     */
    private boolean copyDone = false;
    private boolean showNever = false;
    private boolean neverShowAgain = false;
    public boolean copyAllSettings = false;
    private boolean copying = false;
    private boolean cancelCopy = false;

    public CopyNotesDialog(Context context, PanelManager manager, String fromDirection, String toDirection) {
        super(context, R.style.XDialog);
        this.manager = manager;
        this.fromDirection = fromDirection;
        this.toDirection = toDirection;
    }

    public boolean isCopyDone(){
        return copyDone;
    }

    public boolean isNeverShowAgain(){
        return neverShowAgain;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.copy_notes_dialog);

        Window window = this.getWindow();
        window.setWindowAnimations(R.style.DialogShow);

        Button right = findViewById(R.id.button_right);
        TextView message = findViewById(R.id.message);
        Resources res = getContext().getResources();
        // A resource id given through setCopyMessage replaces the default text, which names the
        // source and target folders.
        if(mMessage > 0){
            message.setText(mMessage);
        }
        else{
            message.setText(String.format(res.getString(R.string.will_copy_note), this.fromDirection, this.toDirection));
        }

        CheckBox never = findViewById(R.id.never);
        if(showNever) {
            never.setVisibility(View.VISIBLE);
            never.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                @SensorsDataInstrumented
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    neverShowAgain = isChecked;
                    SensorsDataAutoTrackHelper.trackViewOnClick(buttonView);
                }
            });
        }

        // The base text is kept so progress lines can be appended to it and it can be restored
        // after a cancel.
        final String s = message.getText().toString();
        final TextView tv = findViewById(R.id.on_file);
        final ProgressBar pb = findViewById(R.id.progress);
        right.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // After a successful copy, the next tap only closes the dialog.
                if(copyDone) {
                    dismiss();
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    return;
                }

                pb.setVisibility(View.VISIBLE);
                // Stays disabled until finishCopy, so a second copy cannot start while one is
                // running.
                right.setEnabled(false);
                Utils.runInNewThread(o -> runCopy(message, s, tv, pb, right));
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }

            private void runCopy(TextView message, String s, TextView tv, ProgressBar pb, Button right){
                // Reset on every attempt, so a cancel from an earlier run does not stop a retry.
                cancelCopy = false;
                copying = true;
                List<String> exclude = null;
                if(copyAllSettings){
                    exclude = new ArrayList<String>();
                    exclude.add("backup");
                    exclude.add("crash");
                    exclude.add("temp");
                    exclude.add("tmpimage");
                    exclude.add("thumb");
                }
                boolean copied = FileUtils.copyDirectory(manager, new File(fromDirection), new File(toDirection), new FileUtils.CopyingFileListener() {
                    @Override
                    public boolean inProcessFile(String fileName) {
                        Utils.runInUIThread(o -> message.setText(s + "\n\n" + FileUtils.getFileName(fileName)));
                        // Hands copyDirectory false once the left button has set cancelCopy.
                        return !cancelCopy;
                    }
                });

                // Set before finishCopy runs; finishCopy sets it back to false after a failure or
                // a cancel.
                copyDone = true;
                copying = false;

                Utils.runInUIThread(o -> finishCopy(message, pb, copied, tv, s, right));
            }

            private void finishCopy(TextView message, ProgressBar pb, boolean copied, TextView tv, String s, Button right){
                Resources res = getContext().getResources();
                tv.setVisibility(View.GONE);
                pb.setVisibility(View.INVISIBLE);

                // On success the left button is hidden, leaving only the right button, which now
                // closes the dialog.
                if(copied) {
                    findViewById(R.id.button_left).setVisibility(View.GONE);
                    message.setText(R.string.copy_note_done);
                }
                else {
                    // A cancelled copy also reports copied as false; the original text comes back
                    // instead of the failure message, and the right button can start over.
                    if(cancelCopy){
                        copyDone = false;
                        message.setText(s);
                    }
                    else if(!copied) {
                        copyDone = false;
                        message.setText(R.string.copy_note_failed);
                    }
                }

                right.setEnabled(true);
            }
        });
        // While copying, this only requests a cancel; once finishCopy has run and copying is
        // false, the same button closes the dialog.
        findViewById(R.id.button_left).setOnClickListener((view) -> {
            if(!copying) {
                dismiss();
            }
            else{
                cancelCopy = true;
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

    }

    public void setCopyMessage(int message){
        mMessage = message;
    }

    public void setShowNever(boolean show){
        showNever = show;
    }
}
