/*
 * Shared base for the app's activities. It holds process-wide static state: storage path strings
 * built from a brand name, the BoardManager that tracks the activated PanelManager, and one
 * listener for activation changes. Each instance registers with ActivityController in onCreate and
 * unregisters in onDestroy, passes launches through a 600 ms duplicate filter, and plays fixed
 * slide animations on start and finish. Most toast helpers post their work to the UI thread
 * through Utils.runInUIThread. During note sync, the conflict handler blocks the sync thread on a
 * semaphore until a dialog on the UI thread is dismissed, then returns the choice made there.
 */
package com.obtenor.draw;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;
import androidx.core.content.ContextCompat;

import com.obtenor.draw.tools.ActivityController;
import com.obtenor.draw.utils.ChangeStatusBarColor;
import com.obtenor.draw.utils.PopToast;
import com.obtenor.draw.views.MessageDialog;
import com.obtenor.meetingpad.common.config.MeetingPadHelper;
import com.obtenor.paint.core.NoteSyncHelper;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class BaseActivity extends AppCompatActivity {

    public static final String TAG= "paint";

    public static final String PERMISSION_GET_INSTALLED_APPS = "com.android.permission.GET_INSTALLED_APPS";
    public static final String TOUCH_SIZE_PROP = "persist.sys.touch_size";
    public static final String TOUCH_SIZE_SET = "persist.sys.touch_size_set";
    public static final String TOUCH_STD_SIZE_PROP = "persist.sys.std_touch_size";

    public static final int ERASER_SIZE_LARGE = 33;
    public static final int ERASER_SIZE_MEDIUM = 23;
    public static final int ERASER_SIZE_SMALL = 13;

    /**
     * Read from the EXTERNAL_STORAGE environment variable. When that variable is unset the value
     * is null, and ESD_APP_DIR then begins with "null/".
     */
    public static final String ESD_DIR = System.getenv("EXTERNAL_STORAGE");
    public static String BRAND = "note";
    public static String BRAND_DIR = "note";
    public static String APP_DIR = BRAND_DIR;
    /**
     * These derived paths are computed once, from BRAND_DIR at class load. Assigning BRAND_DIR
     * alone does not update them; setBrand recomputes them. ROOT_DIR is absolute, while
     * PICTURE_DIR, PDF_DIR and NOTE_DIR are relative to the brand directory.
     */
    public static String ROOT_DIR = PanelManager.getStorageDirectory() + "/" + APP_DIR;
    public static String ESD_APP_DIR = ESD_DIR + "/" + APP_DIR;
    public static String MAIL_DIR = ROOT_DIR + "/mail/";
    public static String PICTURE_DIR = BRAND_DIR + "/picture/";
    public static String PDF_DIR = BRAND_DIR + "/pdf/";
    public static String NOTE_DIR = BRAND_DIR + "/note/";
    public static String OFFICE_PLUG_DIR = ROOT_DIR + "/note/plug/";
    public static String OFFICE_SO_FILE = ROOT_DIR + "/note/plug/oso.zip";
    public static String OFFICE_PLUG_FILE = ROOT_DIR + "/note/plug/oso";
    public static String RECORD_TMP_FILE = ROOT_DIR + "/note/temp";
    public static String RECORD_LAST_FILE = ROOT_DIR + "/note/temp_last";


    /**
     * Unlike the path fields, this is rebuilt on every call, so it follows the current storage
     * directory. It does not include the brand directory.
     */
    public static String RECEIVE_FILE_TMP() {
        return PanelManager.getStorageDirectory() + "/note/receive/";
    }

    public static String TMP_APK = PanelManager.getStorageDirectory() + "/" + BRAND_DIR + "/tmp.apk";
    public static String NOTE_THUMB = PanelManager.getStorageDirectory() + "/note/thumb/";
    public static String OPEN_FILE = PanelManager.getStorageDirectory() + "/note/opened/";

    /**
     * The last launch target and its uptime, both kept for checkDoubleClick.
     */
    private String mActivityJumpTag = "";
    private long mClickTime = 0L;
    private static final int MIN_CLICK_DELAY_TIME = 600;

    /**
     * One instance is shared by every activity in the process; the static panel accessors below
     * all delegate to it.
     */
    public static BoardManager boardManager = new BoardManager();
    public static boolean firstInitPanelManager = true;
    public static boolean initPanelManagerOcr = false;
    private static OnPanelManagerEvent onPanelManagerEvent = null;
    public static MessageDialog messageDialog = null;
    public static boolean FREE;
    private static final float TOUCH_MIN_SIZE = 0.008f;

    private static float toastTextSize = 17;  // text size for toast

    public static  boolean finishAll = false;
    public static  boolean killApp = false;

    static {
        // Static initializers run in source order, so this block runs after the field initializers
        // above. When LOCAL_VERSION is set, it overwrites their values.
        if (BuildConfig.LOCAL_VERSION) {
            MeetingPadHelper.setBrand(BRAND);
            APP_DIR = BRAND_DIR;
            ROOT_DIR  = PanelManager.getStorageDirectory() + "/" + APP_DIR;
            ESD_APP_DIR = ESD_DIR + "/" + APP_DIR;
            MAIL_DIR = BRAND_DIR + "/mail/";
            PICTURE_DIR = BRAND_DIR + "/picture/";
            PDF_DIR = BRAND_DIR + "/pdf/";
            NOTE_DIR = BRAND_DIR + "/note/";
            RECORD_TMP_FILE = ROOT_DIR + "/note/temp";
            RECORD_LAST_FILE = ROOT_DIR + "/note/temp_last";
            TMP_APK = PanelManager.getStorageDirectory() + "/acme/tmp.apk";
        }
    }

    /**
     * Rebuilds the brand-dependent paths from the new name. Call it before any code caches those
     * strings, because earlier readers keep the old values. Example: brand "x" with storage
     * directory "/s" gives ROOT_DIR "/s/x", NOTE_DIR "x/note/" and RECORD_TMP_FILE
     * "/s/x/note/temp". NOTE_THUMB and OPEN_FILE gain the brand directory here, unlike their
     * initial values.
     */
    public static void setBrand(String brand) {
        BRAND = brand;
        MeetingPadHelper.setBrand(brand);
        BRAND_DIR = brand;
        APP_DIR = BRAND_DIR;
        ROOT_DIR  = PanelManager.getStorageDirectory() + "/" + APP_DIR;
        ESD_APP_DIR = ESD_DIR + "/" + APP_DIR;
        MAIL_DIR = BRAND_DIR + "/mail/";
        PICTURE_DIR = BRAND_DIR + "/picture/";
        PDF_DIR = BRAND_DIR + "/pdf/";
        NOTE_DIR = BRAND_DIR + "/note/";
        RECORD_TMP_FILE = ROOT_DIR + "/note/temp";
        RECORD_LAST_FILE = ROOT_DIR + "/note/temp_last";
        TMP_APK = PanelManager.getStorageDirectory() + "/acme/tmp.apk";
        NOTE_THUMB = PanelManager.getStorageDirectory() + "/" + APP_DIR + "/thumb/";
        OPEN_FILE = PanelManager.getStorageDirectory() + "/" + APP_DIR + "/opened/";
    }

    public static PanelManager getActivatedPanelManager() {
        return boardManager.getActivatedPanelManager();
    }

    public static int getActivatedPanelManagerIndex() {
        return boardManager.getActivatedPanel();
    }

    public static PanelManager getOtherPanelManager(PanelManager panelManager) {
        return boardManager.getOtherPanelManager(panelManager);
    }

    public static PanelManager getPanelManager() {
        return boardManager.getActivatedPanelManager();
    }

    public static List<PanelManager> getPanelManagers() {
        return boardManager.getPanelManagers();
    }


    /**
     * Returns early when the same manager is already active, unless force is true. The listener is
     * notified only after BoardManager is updated, so it sees the new state.
     */
    public static void setActivatedPanelManager(PanelManager activatedPanelManager, boolean force) {
        if (!force && activatedPanelManager == getActivatedPanelManager()) return;
        boardManager.setActivatedPanelManager(activatedPanelManager);

        if(onPanelManagerEvent != null) {
            onPanelManagerEvent.onActivatedChanged(activatedPanelManager);
        }
    }

    /**
     * Returns false when the same target is launched again within 600 ms of the previous attempt.
     * The target is the component class name, or the action when there is no component. Example: a
     * launch at uptime 10,000 and another at 10,400 gives 10,000 >= 10,400 - 600 = 9,800, so the
     * second launch is rejected. Every call that gets past the first check refreshes the
     * timestamp, including rejected ones, so taps every 500 ms keep being rejected.
     */
    protected boolean checkDoubleClick(Intent intent) {
        // An intent with neither a component nor an action always passes and leaves the stored tag
        // untouched.
        if (intent.getComponent() == null && intent.getAction() == null) {
            return true;
        }
        String tag = (intent.getComponent() != null ? intent.getComponent().getClassName() : intent
                .getAction());
        boolean normalClick = !(tag.equals(mActivityJumpTag
                ) && mClickTime >= SystemClock.uptimeMillis()
                - MIN_CLICK_DELAY_TIME);
        mActivityJumpTag = tag;
        mClickTime = SystemClock.uptimeMillis();
        return normalClick;
    }

    public static void setOnPanelManagerEvent(OnPanelManagerEvent onPanelManagerEvent) {
        BaseActivity.onPanelManagerEvent = onPanelManagerEvent;
    }

    @Override
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    public static boolean hasGetInstalledAppsPermission(Context context)
    {
       return ContextCompat.checkSelfPermission(context, PERMISSION_GET_INSTALLED_APPS)
               == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clearing the tag after a result lets the same target be launched again at once.
     */
    @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mActivityJumpTag = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy.
        ActivityController.addActivity(this, this.getClass());
        ChangeStatusBarColor.setColor(this);

    }

    @Override
    public void finish() {
        super.finish();
        // Set after finish so that it replaces the exit animation for this finish.
        overridePendingTransition(R.anim.translate_finish_in, R.anim.translate_finish_out);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityController.removeActivity(this);
    }

    public void outActivityTransition() {
        overridePendingTransition(R.anim.translate_finish_in, R.anim.translate_finish_out);
    }

    /**
     * filePath becomes the mail subject. If no activity can handle the chooser, the user sees a
     * toast instead of a crash. The call goes through this class's startActivity, so the slide
     * transition is applied.
     */
    public void sendByEmail(ArrayList<Uri> uris, String filePath) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        long msec = System.currentTimeMillis();

        i.putExtra(Intent.EXTRA_SUBJECT, filePath);
        i.putExtra(Intent.EXTRA_TEXT, "");
        i.setType("image/*");
        i.setType("message/rfc822");


        Intent chooser = Intent.createChooser(i, "Choose Email Client");
        try {
            startActivity(chooser);
        } catch (Exception e) {
            XLog.error("send by email");
            showToast(R.string.please_install_email);
        }
    }

    /**
     * Invokes PopupWindow's setTouchModal through reflection, so it is best-effort. If the method
     * is missing or access fails, the stack trace is printed and nothing else happens. A null
     * popup is ignored.
     */
    public static void setPopupWindowTouchModal(PopupWindow popupWindow, boolean touchModal) {
        if (null == popupWindow) {
            return;
        }
        try {
            Method method = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
            method.setAccessible(true);
            method.invoke(popupWindow, touchModal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void switchPanelManagerIndex() {
        boardManager.switchPanelIndex();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The slide-in transition is set after the launch request returns.
        this.startActivityTransition();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // A dropped duplicate launch is silent: nothing starts and no result arrives for
        // requestCode.
        boolean activityJump = this.checkDoubleClick(intent);
        if (activityJump) {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    public void startActivityTransition() {
        overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
    }

    public void startActivityDialogTransition() {
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hide);
    }

    /**
     * 跳转到某个应用的系统详情页面
     */
    public void startAppDetails() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            XLog.errorCurrent(e);
        }
    }

    /**
     * Both pro toasts append the is_pro_function text after a space. This one uses PopToast.show,
     * while showVipToast uses showAuto.
     */
    public static void showProToast(Activity activity, int msgId) {
        Utils.runInUIThread(unused -> {
            String message = activity.getString(msgId) + " " + activity.getString(R.string.is_pro_function);
            PopToast.Companion.show(activity, message);
        });
    }

    public static void showVipToast(Context context, int stringRes) {
        Utils.runInUIThread(unused -> {
            String msg = context.getString(stringRes) + " " + context.getString(R.string.is_pro_function);
            PopToast.Companion.showAuto(context, msg);
        });
    }

    public void showTost(int resId) {
        showToast(resId);
    }

    public void showTostLong(int resId) {
        Utils.runInUIThread(unused -> Toast.makeText(this, resId,
            Toast.LENGTH_LONG).show());
    }

    public void showTostOnUi(String tipString) {
        showToast(tipString);
    }

    public void showTostOnUi(int resId) {
        showToast(resId);
    }

    public static void showToast(Activity mContext, int id) {
        Utils.runInUIThread(unused -> PopToast.Companion.show(mContext, id));
    }

    /**
     * The static messageDialog must be assigned before this runs. The title and right-button
     * visibility are changed after show().
     */
    public void showMessageDialog() {
        Utils.runInUIThread(unused -> {
            messageDialog.show();
            messageDialog.getRootView().findViewById(butterknife.R.id.title).setVisibility(View.VISIBLE);
            messageDialog.getRootView().findViewById(R.id.button_right).setVisibility(View.GONE);
        });
    }

    public void showToast(String tipString) {
        Utils.runInUIThread(unused -> PopToast.Companion.show(this, tipString));
    }

    /**
     * Calls PopToast directly without posting, so it must be called on the UI thread.
     */
    public void showToastSync(int id) {
        PopToast.Companion.show(this, id);
    }

    public void showToast(int id) {
        Utils.runInUIThread(unused -> PopToast.Companion.show(this, id));
    }

    /**
     * The base versions do nothing and report page 0.
     */
    public void setPage(int nextPageIndex) {

    }

    public int getPageIndex() {
        return 0;
    }

    /**
     * Starts with zero permits, so the acquire in onConflict blocks until the conflict dialog's
     * dismiss listener releases one. There is one release for each dismissed dialog.
     */
    private Semaphore syncNoteSem = new Semaphore(0);
    public NoteSyncHelper.ConflictHandle syncNoteConflictHandle = new NoteSyncHelper.ConflictHandle() {
        // Written by the dialog's click handlers on the UI thread and read by the sync thread
        // after the semaphore acquire. onConflict resets it to both on every call.
        private NoteSyncHelper.SyncChoice conflictChoice = NoteSyncHelper.SyncChoice.local; // default, if handle exception
        // Cancel selects both and Confirm selects local, and each button also dismisses the
        // dialog. Any dismissal, including one without a button, releases the semaphore. In that
        // case the choice stays at both.
        private void showConflictDialog(NoteInfo localNote, Object unused) throws Exception {
            MessageDialog dialog = new MessageDialog(BaseActivity.this);
            dialog.setTitle(localNote.name);
            dialog.setMessage(R.string.confirm_local_note_newer);
            dialog.setOnDismissListener(dialogInterface -> BaseActivity.this.syncNoteSem.release());
            dialog.setButtonLeftOnClickListener(R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View view) {
                        dialog.dismiss();
                        conflictChoice = NoteSyncHelper.SyncChoice.both;
                        SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    }
                });
            dialog.setButtonRightOnClickListener(R.string.confirm,
                new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View view) {
                        dialog.dismiss();
                        conflictChoice = NoteSyncHelper.SyncChoice.local;
                        SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    }
                });
            dialog.show();
        }
        @Override
        public void onSyncStart() {
            XLog.dbg("sync start");
        }

        @Override
        public void onSyncEnd(boolean b) {
            XLog.dbg("sync end: " + b);
        }

        @Override
        public NoteSyncHelper.SyncChoice onConflict(NoteInfo localNote, NoteInfo remoteNote) {
            conflictChoice = NoteSyncHelper.SyncChoice.both;
            Utils.runInUIThread((noUse) -> {
                this.showConflictDialog(localNote, noUse);
            });
            // 等待冲突对话框的选择结果后再继续
            try {
                syncNoteSem.acquire();
            } catch (InterruptedException ignored) {
            }
            XLog.dbg("after sync note sem");
            return conflictChoice;
        }
    };
    /**
     * onActivatedChanged is fired by setActivatedPanelManager; nothing in this class calls
     * onRemoved.
     */
    public interface OnPanelManagerEvent {
        void onRemoved(PanelManager panelManager);
        void onActivatedChanged(PanelManager activatedPanelManager);
    }
}
