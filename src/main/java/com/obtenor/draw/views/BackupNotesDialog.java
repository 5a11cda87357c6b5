/*
 * Asks the user to confirm, then zips the note folder into a file in the public Downloads
 * directory while showing progress. The right button's first click starts zipNotesBackup on a new
 * thread. That method reports each file being zipped and, at the end, the result back on the UI
 * thread. It then sets backupDone, so the next click on the same button only dismisses. The left
 * button always dismisses.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.Collections;

public class BackupNotesDialog extends AlertDialog {

    private View.OnClickListener mLeftListener = null;
    private View.OnClickListener mRightListener = null;
    private int mLeftText = -1;
    private int mRightText = -1;
    private int mTitle = -1;
    private String mTitleString = null;

    private int mMessage = -1;
    private String mMessageString = null;

    public BackupNotesDialog(Context context) {
        super(context, R.style.XDialog);
    }

    /**
     * Set by the worker once zipping returns, whether or not it succeeded, so after a failure the
     * right button also just dismisses.
     */
    private boolean backupDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_notes_dialog);
        getWindow().setWindowAnimations(R.style.DialogShow);
        
        // right

        Button btnRight = findViewById(R.id.button_right);

        // The same name is later joined to the Downloads path in zipNotesBackup, so the
        // confirmation text shows where the file will land.
        String fileName = "note_" + getContext().getResources().getString(R.string.backup)  + ".np";
        TextView title = findViewById(R.id.message);
        title.setText(getContext().getResources().getString(R.string.confirm_backup_note) + " " + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
        String originMessage = title.getText().toString();
        TextView onFile = findViewById(R.id.on_file);
        ProgressBar progress = findViewById(R.id.progress);

        btnRight.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // After a finished backup the right button acts as a close button instead of
                // starting a second backup.
                if (backupDone) {
                    dismiss();
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    return;
                }
                // Disabling the button stops a second zip from starting while one is still
                // running; it is enabled again when the result is shown.
                progress.setVisibility(View.VISIBLE);
                btnRight.setEnabled(false);
                Utils.runInNewThread(o -> {
                    zipNotesBackup(fileName, onFile, progress, title, btnRight, o);
                });

                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

    // left
    // TODO: 这里当备份文件已经存在时是否要处理？如：替换、备份重命名、备份选择。

    Button btnLeft = findViewById(R.id.button_left);
        btnLeft.setOnClickListener(new android.view.View.OnClickListener() {
        @Override
        @SensorsDataInstrumented
        public void onClick(View view) {
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }
    });

}

    /**
     * Runs off the UI thread and blocks until FileUtils.zipFolder returns. Every view change is
     * posted through Utils.runInUIThread, since Android views may only be touched on the UI
     * thread.
     */
    private void zipNotesBackup(String fileName, TextView onFile, ProgressBar progress, TextView title, Button btnRight,
                                Object o) throws Exception {
        String downloadsPathStr = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File downloadsPath = new File(downloadsPathStr);
        // Creates the Downloads directory if it is absent so the zip has a place to be written.
        downloadsPath.mkdirs();
        String backupPathStr = downloadsPathStr + "/" + fileName;
        File backupPath = new File(backupPathStr);
        // TODO: 目前备份文件会替换已有文件，后期考虑是否要添加重命名备份进去。
        String backupPathTmp = downloadsPathStr + "/" + fileName;
        XLog.dbg("backupPathTmp: " + backupPathTmp);
        boolean ok = false;
        ok = FileUtils.zipFolder(getContext(), backupPathTmp, Collections.singletonList(new File(PanelManager.NOTE_FILE_DIR)), new FileUtils.ZipListener() {
            @Override
            public void zipFile(File f) {
                // Called once per file being zipped, so the label shows the name of the file
                // currently being added.
                Utils.runInUIThread(o -> {
                    onFile.setVisibility(View.VISIBLE);
                    onFile.setText("" + f.getName());
                });
            }
        });
        backupDone = true;
        // The lambda below can only capture an effectively final variable, and ok is assigned
        // twice, so its value is copied first.
        boolean finalOk = ok;
        Utils.runInUIThread(o1 -> {
            Resources res = getContext().getResources();
            onFile.setVisibility(View.GONE);
            progress.setVisibility(View.INVISIBLE);
            String backupMessge = res.getString(R.string.backup) + " " + Environment.DIRECTORY_DOWNLOADS + "/" + FileUtils.getFileName(backupPathStr) + " " + res.getString(finalOk ? R.string.success : R.string.failed);
            if (!finalOk) {
                // Only on failure the zip_note text is added after a blank line, below the failed
                // result.
                backupMessge += "\n\n" + res.getString(R.string.zip_note);
            }
            title.setText(backupMessge);
            btnRight.setEnabled(true);
        });
    }

}
