/*
 * Dialog where the user picks a storage volume, a save type (picture, PDF or note) and a file
 * name, which the caller then reads back as a directory, a name and a suffix. onCreate binds the
 * views and hides the note option and the encryption layout when the panel manager denies pro
 * features. It then calls update, which fills the volume buttons before proposing a name. Changing
 * the save type toggles the encryption layout and regenerates the name. The getters read the
 * checked buttons and the text at call time, so onCreate must have run first.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.BaseActivity;
import com.mstar.android.storage.MStorageManager;
import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.StorageManagerUtils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SavePanelDialog extends AlertDialog {

    private RadioGroup mSaveVolumeGroup;
    private RadioGroup mSaveTypeGroup;
    private EditText mEtFileName;
    private TextView mTvFileLabel;
    private StorageManager mStorageManager;
    /**
     * Filled by updateVolume; getFileDir indexes it by the checked button's child position.
     */
    private StorageVolume[] storageVolumes;
    /**
     * Set by the static probe below; on releases before N it selects the MStorageManager route in
     * getUSBNames.
     */
    private static boolean hasMstarLibs;
    private PanelManager mPanelManager = null;
    private BaseActivity mActivity;

    public SavePanelDialog(@NonNull Context context, PanelManager panelManager) {
        super(context, R.style.XDialog);
        // The context must be a BaseActivity, otherwise this cast throws.
        mActivity = (BaseActivity) context;
        mPanelManager = panelManager;
        // AlertDialog sets this flag when it finds no text-input view, which keeps the soft
        // keyboard away; clearing it lets the file name field bring up the keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    /**
     * This form leaves mPanelManager null, so the note branch of updateFileName always fills in
     * a fresh name.
     */
    public SavePanelDialog(@NonNull Context context) {
        super(context, R.style.XDialog);
        mActivity = (BaseActivity) context;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }
    static {
        // This probe runs once, at class load. Any failure, including a missing class, leaves
        // hasMstarLibs false.
        try {
            Class
                    .forName("com.mstar.android.storage.MStorageManager");
            hasMstarLibs = true;
        } catch (Exception e) {
            hasMstarLibs = false;
        }
    }
    /**
     * Returns a display label for the volume mounted at storagePath, or null when no lookup route
     * applies. From Android N it reads hidden storage classes through reflection. Any exception
     * there is swallowed, and the label found so far is returned; that label starts as the
     * moveable_storage string.
     */
    private static  String getUSBNames(Context context, String storagePath){
        String sVolumeLabel = context.getString(R.string.moveable_storage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                // getVolumes and VolumeInfo are hidden platform API, reachable only through
                // reflection.
                Method getVolumes = StorageManager.class.getMethod("getVolumes");
                List<Object> volumes = (List<Object>) getVolumes.invoke(mStorageManager);
                Class storageVolumeClazz = Class.forName("android.os.storage.VolumeInfo");
                Method mTypeGetter = storageVolumeClazz.getMethod("getType");
                Method mFsUuidGetter = storageVolumeClazz.getMethod("getFsUuid");
                Field mFsLabelGetter=storageVolumeClazz.getDeclaredField("fsLabel");
                Field mPathGetter=storageVolumeClazz.getDeclaredField("path");
                Log.d("paint", "volumeInfos: " + volumes);
                if(volumes!=null) {
                    for (Object volumeInfo : volumes) {
                        String fsUuid= (String) mFsUuidGetter.invoke(volumeInfo);
                        // Volumes without a filesystem UUID are skipped before their path is
                        // compared.
                        if(fsUuid!=null) {
                            String fslabel=(String) mFsLabelGetter.get(volumeInfo);
                            String mpath= (String) mPathGetter.get(volumeInfo);
                            // The paths must be exactly equal; a trailing slash on only one side
                            // means no match.
                            if (storagePath.equals(mpath)) {
                                sVolumeLabel = fslabel;
                                break;
                            }

                        }
                    }
                }


                // The default label is a resource string, so this fallback runs when a matched
                // volume had a null or empty fsLabel, or when that resource string is itself
                // empty.
                if(sVolumeLabel==null||sVolumeLabel.isEmpty()) {
                    mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                    Method getVolumeList = mStorageManager.getClass()
                            .getMethod("getVolumeList");
                    StorageVolume[] storageVolumes = (StorageVolume[]) getVolumeList.invoke(mStorageManager);
                    if (storageVolumes != null) {
                        Method mUserLabelGetter = StorageVolume.class.getDeclaredMethod("getUserLabel");
                        Method mPathMethod =  StorageVolume.class.getDeclaredMethod("getPath");
                        for (int i = 0; i < storageVolumes.length; i++) {
                            String path = (String) mPathMethod.invoke(storageVolumes[i]);
                            // The first StorageVolume with the same path supplies getUserLabel,
                            // whose result may itself be null.
                            if(path!=null&&path.equals(storagePath)) {
                                sVolumeLabel = (String) mUserLabelGetter.invoke(storageVolumes[i]);
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e){
            }
            return sVolumeLabel;
        }else if (hasMstarLibs) {

            // Before N, the vendor MStorageManager is used only when the class probe succeeded.
            MStorageManager manager = MStorageManager
                    .getInstance(context);

            String[] volumes = manager.getVolumePaths();

            if (volumes != null && volumes.length != 0) {

                String proc = "proc/mounts";
                File mDeviceFile = new File(proc);
                if (mDeviceFile.exists()) {
                    if (mDeviceFile.isDirectory()) {
                    }
                }

                // Each mounted volume triggers a lookup of the label for storagePath; when none is
                // mounted, the moveable_storage default is returned.
                for (int iMount = 0; iMount < volumes.length; iMount++) {
                    String mountstatus = manager
                            .getVolumeState(volumes[iMount]);
                    if (mountstatus != null
                            && mountstatus.equals(Environment.MEDIA_MOUNTED)) {
                        String[] list = storagePath.split("/");
                        int index = list.length - 1;
                        String strPartition = list[index];

                        sVolumeLabel = manager
                                .getVolumeLabel(storagePath);
                        if (sVolumeLabel != null) {
                            // Splitting on single spaces and joining back drops trailing spaces,
                            // because split discards trailing empty strings. For example, "DISK A
                            // " becomes "DISK A", while leading spaces and doubled inner spaces
                            // are kept.
                            String[] tmp = sVolumeLabel.split(" ");

                            String newStr = "";
                            for (int i = 0; i < tmp.length; i++) {
                                if (i != tmp.length - 1) {

                                    newStr += tmp[i] + " ";
                                } else {
                                    newStr += tmp[i];
                                }
                            }
                            sVolumeLabel = newStr;
                        }
                        // A missing vendor label falls back to the generic external_volume string.
                        if (sVolumeLabel == null) {
                            sVolumeLabel = context
                                    .getString(R.string.external_volume);
                        }
                    }
                }
            } else {
                // A device with no volume paths at all yields null, which updateVolume turns into
                // an external_volume name.
                sVolumeLabel = null;
            }
        }else {
            sVolumeLabel = null;
        }
        return sVolumeLabel;
    }

    private void updateFileName() {
        //更新文件名
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // Picture names use the pattern k-mm_s, where k is the hour from 1 to 24 and seconds are
        // unpadded, so 9:05:07 gives 9-05_7.
        if (mSaveTypeGroup.getCheckedRadioButtonId() == R.id.ckb_save_as_picture) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("k-mm_s"); //小时-分钟_秒
                String fileName = dateFormat.format(date);
                mEtFileName.setText(fileName);
                // Pictures are labelled with a directory name, and getFileType gives them no
                // suffix.
                mTvFileLabel.setText(R.string.dir_name);
        } else if (mSaveTypeGroup.getCheckedRadioButtonId() == R.id.ckb_save_as_pdf) {
                // PDF names join the note_record string, an underscore and a date with the same
                // time part, so a save at 9:05:07 ends in _9-05_7.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_k-mm_s");
                String fileName = mActivity.getResources().getString(R.string.note_record) + "_" + dateFormat.format(date);
                mEtFileName.setText(fileName);
                mTvFileLabel.setText(R.string.file_name);
        } else {
            // A note keeps the name the field already holds when the panel manager has a non-empty
            // note path; only without one is a fresh dated name written.
            if (mPanelManager == null || mPanelManager.getNotePath().length() == 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_k-mm_s");
                String fileName = mActivity.getResources().getString(R.string.note_record) + "_" + dateFormat.format(date);
                mEtFileName.setText(fileName);
            }
            mTvFileLabel.setText(R.string.file_name);
        }
    }

    //获取文件存放目录包含匝质名称和日期
    public String getFileDir() {
        // Returns the first checked volume's directory: the volume path, a slash, the type folder
        // constant and then the yyyy-MM-dd date, with no separator added here. Returns an empty
        // string when no button is checked or when building the path throws.
        for (int i = 0; i < mSaveVolumeGroup.getChildCount(); i++) {
            if (((RadioButton) mSaveVolumeGroup.getChildAt(i)).isChecked()) {
                try {
                    String volume = StorageManagerUtils.getPath(storageVolumes[i]);
                    String type = null;
                    // An unchecked type group reports -1, which falls to the default and means
                    // note.
                    switch (mSaveTypeGroup.getCheckedRadioButtonId()) {
                        case R.id.ckb_save_as_pdf:
                            type = BaseActivity.PDF_DIR;
                            break;
                        case R.id.ckb_save_as_picture:
                            type = BaseActivity.PICTURE_DIR;
                            break;
                        case R.id.ckb_save_as_note:
                        default:
                            type = BaseActivity.NOTE_DIR;
                            break;
                    }

                    long time = System.currentTimeMillis();
                    Date date = new Date(time);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    return volume + "/" + type + dateFormat.format(date);
                } catch (Exception e) {
                    XLog.error("getFileDir", e);
                }
            }
        }
        return "";
    }

    //保存文件名（不带目录，不带后缀）
    public String getFileName() {
        // The text is returned as typed, with no trimming or checks.
        return mEtFileName.getText().toString();
    }

    //文件全路径（匝质路径 + 目录 + 文件名）
    public String getFilePath() {
        // When getFileDir returns an empty string, the result is just a slash followed by the
        // name.
        return getFileDir() + "/" + getFileName();
    }

    //获取文件后缀
    public String getFileType() {
        String type = null;
        // Uses the same mapping as getFileDir: PDF gets .pdf, picture gets an empty suffix, and
        // note or no selection gets .ncc.
        switch (mSaveTypeGroup.getCheckedRadioButtonId()) {
            case R.id.ckb_save_as_pdf:
                type = ".pdf";
                break;
            case R.id.ckb_save_as_picture:
                type = "";
                break;
            case R.id.ckb_save_as_note:
            default:
                type = ".ncc";
                break;
        }
        return type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_panel_dialog);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mSaveVolumeGroup = (RadioGroup) findViewById(R.id.save_volume_layout);
        mSaveTypeGroup = (RadioGroup) findViewById(R.id.save_type_layout);
        mStorageManager = (StorageManager) mActivity.getSystemService(Context.STORAGE_SERVICE);
        mEtFileName = findViewById(R.id.save_file_name);
        mTvFileLabel = findViewById(R.id.save_file_label);
        // Without a manager, all options stay. With a manager that denies pro features, the note
        // choice and encryption are hidden and picture is preselected.
        if(mPanelManager!=null && !mPanelManager.canUseProFeature()){
            findViewById(R.id.ckb_save_as_note).setVisibility(View.GONE);
            findViewById(R.id.encryption_layout).setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.ckb_save_as_picture)).setChecked(true);
        }

        // The listener is registered after the preselection above, so that check does not fire it;
        // update below sets the name instead.
        mSaveTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SensorsDataInstrumented
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Encryption options are shown only for notes.
                if (checkedId != R.id.ckb_save_as_note) {
                    findViewById(R.id.encryption_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.encryption_layout).setVisibility(View.VISIBLE);
                }
                updateFileName();
                // Reports the selection to the analytics helper after the dialog itself has
                // updated.
                SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId);
            }
        });

        // Must come after the views are bound, because updateFileName reads both groups and the
        // text fields.
        update();
    }

    //升级后更新界面
    public void onUpgrade() {
        // Re-shows the options hidden in onCreate but leaves the current save type checked.
        findViewById(R.id.ckb_save_as_note).setVisibility(View.VISIBLE);
        findViewById(R.id.encryption_layout).setVisibility(View.VISIBLE);
    }

    public ViewGroup getRootView() {
        return findViewById(R.id.root);
    }

    /**
     * Returns the dialog height from a dimension, less the volume group's measured height while
     * the group is visible. updateVolume hides the group, so normally the full dimension is
     * returned.
     */
    public int getHeight() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.save_panel_dialog_height)
                - (mSaveVolumeGroup.getVisibility() == View.VISIBLE ? mSaveVolumeGroup.getHeight() : 0);
    }

    public void update() {
        // Volumes come first, then the name.
        updateVolume();
        updateFileName();
    }

    public void updateVolume() {

        // Replaces the array that getFileDir indexes into; the buttons below are rebuilt from it.
        this.storageVolumes = StorageManagerUtils.getVolumeList(getContext());
        XLog.dbg(("# storagevolumes:" + storageVolumes.length));

        // Clears the old buttons so repeated calls do not stack duplicates.
        mSaveVolumeGroup.removeAllViews();
        RadioButton checkedRadioButton = null;
        int indexOfExternal = 0;
        String lastPath2="";
        int radioButtonMargin = mActivity.getResources().getDimensionPixelOffset(R.dimen.radio_button_margin);
        if (storageVolumes != null) {
            for (StorageVolume storageVolume : storageVolumes) {

                // Each new button unchecks the previous one; the first child is checked after the
                // loop.
                if (checkedRadioButton != null) {
                    checkedRadioButton.setChecked(false);
                }

                RadioButton rb = (RadioButton) LayoutInflater.from(mActivity)
                    .inflate(R.layout.base_radio_button, null);
                checkedRadioButton = rb;
                try {
                  String path = StorageManagerUtils.getPath(storageVolume);
                  String path3 = StorageManagerUtils.getUuid(storageVolume);
                  XLog.dbg(("path=" + path + ",uuid:" + path3));

                  // The three common internal storage paths count as one local volume. The first
                  // one seen is labelled local_volume and any later one is skipped, so emulated/0
                  // followed by /mnt/sdcard yields a single local button.
                  if("/storage/emulated/0".equals(path) ||"/mnt/sdcard".equals(path) || "/storage/sdcard".equals(path)) {
                        if (!"/storage/emulated/0".equals(lastPath2) &&
                                ! "/mnt/sdcard".equals(lastPath2) &&
                                ! "/storage/sdcard".equals(lastPath2) ) {
                          rb.setText(R.string.local_volume);
                          lastPath2=path;
                        } else {
                            continue;
                        }
                    } else {
                      String sVolumeLabel = getUSBNames(getContext(), path);
                      if (sVolumeLabel == null || sVolumeLabel.isEmpty()) {
                          // Without a label, the name is external_volume plus the UUID, or plus
                          // indexOfExternal, which counts every button added so far including the
                          // local one. After one local button, the first unlabelled volume without
                          // a UUID gets the suffix 1.
                          if(path3!=null)
                              sVolumeLabel=mActivity.getResources().getString(R.string.external_volume) + path3;
                          else
                              sVolumeLabel = mActivity.getResources().getString(R.string.external_volume) + indexOfExternal;
                      }
                      rb.setText(sVolumeLabel);
                  }
                }catch (Exception e) {
                    // A volume whose path or UUID cannot be read is logged and left out.
                    XLog.error("getPath", e);
                    continue;
                }

                mSaveVolumeGroup.addView(rb);
                // Counts only the buttons that were actually added.
                indexOfExternal++;
            }
            checkedRadioButton = (RadioButton) mSaveVolumeGroup.getChildAt(0);
            checkedRadioButton.setChecked(true);
        }
        // The group is hidden, so the first volume, checked just above, is the save target unless
        // the group is shown again.
        mSaveVolumeGroup.setVisibility(View.GONE);
    }

}
