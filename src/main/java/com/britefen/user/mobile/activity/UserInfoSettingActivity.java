/*
 * Runs the account-and-security screen for the signed-in user: bound phone and email, third-party
 * binding states, an editable display name, membership status, and entries for upgrade, password
 * change, unregistering and logout. All data comes from the PanelUserManager of the activated
 * PanelManager. Binding checks are Observables subscribed in onResume, and their results are
 * written to TextViews. Blocking calls (checkPro, updateInfo, unregister, logout) run through
 * Utils.runInNewThread and post their UI changes back with Utils.runInUIThread. The fields
 * userManager, userMobile and displayMobile are shared by onCreate, onResume and these callbacks,
 * and onResume reloads everything each time the screen returns to the foreground.
 */
package com.britefen.user.mobile.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.PayProActivity;
import com.obtenor.draw.activity.VipInformationActivity;
import com.obtenor.draw.dialog.UnregisterDialog;
import com.obtenor.draw.sensors.SensorsCollection;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.core.ProStateTracker;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.StringResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.IOException;
import io.reactivex.disposables.Disposable;

/**
 * 账号与安全界面
 */
@SensorsDataIgnoreTrackAppClick
public class UserInfoSettingActivity extends BaseActivity {

    /**
     * Set by loadUserMobile, onResume, loadProStatus and refreshProStatus. The bind and name
     * handlers read it without a null check; they are attached only in onResume after a non-null
     * manager is stored here.
     */
    private PanelUserManager userManager = null;
    private TextView mobileText = null;
    private TextView emailText = null;
    private TextView wechatText = null;
    private TextView honorText = null;
    private TextView huaweiText = null;

    /**
     * Written only by the onNext of loadUserMobile's subscription. It stays null until that
     * Observable emits a result.
     */
    String userMobile;

    /**
     * Phone text shown in mobileText. It is taken from userMobile, or from userManager.getMobile()
     * when userMobile is null or empty.
     */
    String displayMobile = "";

    /**
     * Resolved once, when the activity instance is created. Only loadUserMobile uses it; onResume
     * looks up a fresh local PanelManager instead.
     */
    PanelManager panelManager = getActivatedPanelManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view exists, which works because
        // loadUserMobile touches only fields. displayMobile copies whatever userMobile holds once
        // the subscribe call returns.
        loadUserMobile();
        displayMobile = userMobile;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_info_layout);

        mobileText = findViewById(R.id.bind_mobile);
        emailText = findViewById(R.id.bind_email);
        wechatText = findViewById(R.id.bind_wechat);
        honorText = findViewById(R.id.bind_honor);
        huaweiText = findViewById(R.id.bind_huawei);

        // Only a non-null, non-empty number replaces the layout's default text. For example, null
        // or "" leaves the default text as it is.
        if (displayMobile != null) {
            if (!displayMobile.equals("")) {
                mobileText.setText(displayMobile);
            }
        }

        // These handlers do not need userManager, so they are attached here. Handlers that need it
        // are attached in onResume.
        findViewById(R.id.pro).setOnClickListener(this::openUpgrade);
        findViewById(R.id.change_password).setOnClickListener(this::openChangePassword);
        findViewById(R.id.back).setOnClickListener(this::goBack);
        findViewById(R.id.show_vip_features).setOnClickListener(this::openVipFeatures);
        findViewById(R.id.user_unregister).setOnClickListener(this::showUnregisterDialog);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This local shadows the field, so each resume works with the currently activated
        // PanelManager rather than the one captured at construction.
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();

        loadUserMobile();
        if (panelManager != null && panelManager.getPanelUserManager() != null) {
            userManager = panelManager.getPanelUserManager();
            // checkPro runs off the UI thread; loadProStatus then posts updateProHint back to the
            // UI thread.
            Utils.runInNewThread((value) -> loadProStatus(panelManager, value));


            // Fallback order for the phone: the userMobile value fetched from the server first,
            // then the manager's cached getMobile(). For example, userMobile "" and getMobile()
            // "123" shows "123".
            displayMobile = userMobile;

            if (displayMobile != null && !displayMobile.equals("")) {
                mobileText.setText(displayMobile);
            } else {
                displayMobile = userManager.getMobile();
                if (displayMobile != null && !displayMobile.isEmpty()) {
                    mobileText.setText(displayMobile);
                }
            }

            // This email is captured here and shown later by showEmail once isBindEmail reports
            // true.
            String email = userManager.getEmail();
            if (email != null && !email.isEmpty()) {
                emailText.setText(email);
            }

            // These entries are wired only inside this branch, which guarantees userManager is
            // non-null when their handlers run.
            findViewById(R.id.mobile_view).setOnClickListener(this::openMobileBind);
            findViewById(R.id.email_view).setOnClickListener(this::openEmailBind);
            findViewById(R.id.wechat_view).setOnClickListener(this::openWechatBind);
            findViewById(R.id.huawei_view).setOnClickListener(this::openHuaweiBind);
            findViewById(R.id.honor_view).setOnClickListener(this::openHonorBind);

            setBindStatus(userManager.isBindWechat(), wechatText);
            setBindStatus(userManager.isBindHuaWei(), huaweiText);
            setBindStatus(userManager.isBindHonor(), honorText);

            // A true result posts showMobile, which writes userMobile rather than displayMobile. A
            // false result posts the unbound text. Errors are only logged and leave the current
            // text unchanged.
            userManager.isBindMobile().subscribe(new Observer<BooleanResult>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(BooleanResult b) {
                    XLog.dbg("isBindMobile:" + b.isResult());
                    if (b.isResult()) {
                        PanelUserManager manager = panelManager.getPanelUserManager();
                        Utils.runInUIThread(UserInfoSettingActivity.this::showMobile);
                    } else {
                        Utils.runInUIThread(UserInfoSettingActivity.this::showUnbound);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    XLog.error("isBindMobile", e);
                }

                @Override
                public void onComplete() {
                }
            });
            // Same pattern as the mobile check: true shows the email captured above, false shows
            // the unbound text, and errors are only logged.
            userManager.isBindEmail().subscribe(new Observer<BooleanResult>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(BooleanResult b) {
                    XLog.dbg("isBindEmail:" + b.isResult());
                    if (b.isResult()) {
                        Utils.runInUIThread((value) -> showEmail(email, value));
                    } else {
                        Utils.runInUIThread(UserInfoSettingActivity.this::showEmailUnbound);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    XLog.error("isBindEmail", e);
                }

                @Override
                public void onComplete() {
                }
            });

            EditText nameEditText = findViewById(R.id.user_name);
            String userName = userManager.getUserName();
            if (userName == null || userName.isEmpty()) {
                userName = userManager.getMobile();
            }
            if (userName == null || userName.isEmpty()) {
                userName = userManager.getEmail();
            }
            nameEditText.setText(userName);

            // A tap makes the field editable and opens the keyboard. Done or Enter clears focus,
            // and losing focus saves the name, so these three listeners work as one edit cycle.
            nameEditText.setOnClickListener((view) -> this.focusUserName(nameEditText, view));
            nameEditText.setOnEditorActionListener((view, actionId, event) -> this.onEditorAction(nameEditText, view, actionId, event));
            nameEditText.setOnFocusChangeListener((v, hasFocus) -> onUserNameFocusChange(nameEditText, v, hasFocus));
            findViewById(R.id.login_out).setOnClickListener((view) -> this.onLogoutClick(panelManager, view));
        }

        // Runs even when no user manager was found above; refreshProStatus then falls back to
        // panelManager's user manager. When a manager exists, checkPro therefore runs twice per
        // resume.
        Utils.runInNewThread((value) -> refreshProStatus(panelManager, value));
    }

    /**
     * The logout work runs on a background thread because it calls the server and may throw
     * IOException.
     */
    private void onLogoutClick(PanelManager panelManager, View v) {
        Utils.runInNewThread((value) -> logout(v, panelManager, value));
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Maps one binding Observable onto a TextView as the bound or unbound string. Errors are
     * logged with the view's description and leave the text unchanged. Because onNext sets the
     * text directly, without runInUIThread, the Observable has to emit on the main thread.
     */
    private void setBindStatus(Observable<BooleanResult> supplier, TextView view) {
        supplier.subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BooleanResult b) {
                XLog.dbg("098776" + view.toString() + b.isResult());
                if (b.isResult()) {
                    view.setText(getResources().getString(R.string.bound));
                } else {
                    view.setText(getResources().getString(R.string.unbound));
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error(view.toString(), e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Only a non-VIP user with an activated PanelManager is sent to PayProActivity, with the
     * screen title passed as "page_from". VIP users, or a missing manager, only get the click
     * tracked. A failure to start the activity is shown as a toast naming the exception class.
     */
    private void openUpgrade(View v) {
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if (panelManager != null) {
            if (!panelManager.isVipUser()) {
                try {
                    SensorsCollection.Companion.eventViewClick(v, "升级到高级用户", null);
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(this, PayProActivity.class));
                    intent.putExtra("page_from", getTitle().toString());
                    startActivity(intent);
                } catch (Exception e) {
                    showToast(getResources().getString(R.string.failed) + ". " + e.getClass());
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                // Returning here keeps the click from being tracked a second time by the call at
                // the end of the method.
                return;
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void openChangePassword(View v) {
        Intent changePassWordIntent = new Intent(UserInfoSettingActivity.this,
                MobileChangePasswordActivty.class);
        startActivity(changePassWordIntent);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void goBack(View v) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * If building or starting the intent throws, a generic failure toast is shown; the click is
     * tracked in either case.
     */
    private void openVipFeatures(View v) {
        SensorsCollection.Companion.eventViewClick(v, "会员功能列表", null);
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(this, VipInformationActivity.class));
            startActivity(intent);
            startActivityTransition();
        } catch (Exception e) {
            showToast(R.string.failed);
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Confirming in the dialog calls userManager.unregister off the UI thread and posts the result
     * back. On success the screen shows a toast, dismisses the dialog and finishes the activity.
     * On failure it shows a toast and dismisses the dialog, but the screen stays open.
     */
    private void showUnregisterDialog(View v) {
        SensorsCollection.Companion.clickLeave();
        UnregisterDialog unregisterDialog = new UnregisterDialog(this);
        unregisterDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {            //注销请求
                // Here this refers to the anonymous listener, so unregisterAccount and showResult
                // are its own private helpers.
                Utils.runInNewThread((value) -> this.unregisterAccount(unregisterDialog, value));
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }

            private void unregisterAccount(UnregisterDialog dialog, Object v) throws Exception {
                BooleanResult unregisterResult = userManager.unregister();
                XLog.dbg("unregister: " + Utils.gsonToString(unregisterResult));
                Utils.runInUIThread((value) -> showResult(unregisterResult, dialog, value));
            }

            private void showResult(BooleanResult unregisterResult, UnregisterDialog dialog, Object v) throws Exception {
                if (unregisterResult.isResult()) {
                    Toast.makeText(UserInfoSettingActivity.this, R.string.unregister_success, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    UserInfoSettingActivity.this.finish();
                } else {
                    Toast.makeText(UserInfoSettingActivity.this, R.string.unregister_failed, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
        unregisterDialog.show();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Returns without touching userManager when the construction-time panelManager is null.
     * Otherwise it stores that manager in userManager and requests the phone for the manager's id.
     */
    private void loadUserMobile() {
        if (panelManager == null) {
            return;
        }
        PanelUserManager manager = panelManager.getPanelUserManager();
        userManager = manager;
        manager.getUserMobile(manager.getId()).subscribe(new Observer<StringResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(StringResult stringResult) {
                userMobile = stringResult.getResult();
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("Mobile", e);
            }

            @Override
            public void onComplete() {

            }
        });

        // Logs userMobile as it stands once subscribe returns. That is the new value only if the
        // Observable emitted synchronously.
        XLog.dbg("更新手机号---" + userMobile);
    }

    /**
     * Saves only when the field loses focus. The text is read here on the UI thread before the
     * work moves to a background thread.
     */
    private void onUserNameFocusChange(EditText editText, View v, boolean hasFocus) {
        if (!hasFocus) {
            String userName = editText.getText().toString();
            Utils.runInNewThread((value) -> this.saveUserName(userName, editText, value));
        }
    }

    /**
     * Fills userManager lazily from the given PanelManager when it has not been set yet. checkPro
     * must finish before updateProHint reads isPro.
     */
    private void loadProStatus(PanelManager panelManager, Object v) throws Exception {
        if (userManager == null) {
            userManager = panelManager.getPanelUserManager();
        }
        userManager.checkPro();
        Utils.runInUIThread((value) -> updateProHint(value));
    }

    /**
     * Passes the same name as both arguments. When updateInfo returns false, the field is reset to
     * the manager's stored user name on the UI thread, which undoes the edit.
     */
    private void saveUserName(String userName, EditText editText, Object v) throws Exception {
        if (!userManager.updateInfo(userName, userName)) {
            Utils.runInUIThread((value) -> showUserName(editText, value));
        }
    }

    /**
     * Same steps as loadProStatus, but it posts refreshProHint instead.
     */
    private void refreshProStatus(PanelManager panelManager, Object v) throws Exception {
        if (userManager == null) {
            userManager = panelManager.getPanelUserManager();
        }
        userManager.checkPro();
        Utils.runInUIThread(this::refreshProHint);
    }

    private void showUserName(EditText editText, Object v) throws Exception {
        editText.setText(userManager.getUserName());
    }

    /**
     * A pro user sees the VIP hint and the normal-account bind hint is hidden. Any other user sees
     * the hint in app_color. The pro branch leaves the text color unchanged.
     */
    private void updateProHint(Object v) throws Exception {
        TextView text = findViewById(R.id.pro_tv);
        TextView normalBindHintText = findViewById(R.id.normal_account_bind_hint);

        if (userManager.isPro()) {
            text.setText(R.string.vip_user_hint);
            normalBindHintText.setVisibility(View.GONE);
        } else {
            normalBindHintText.setVisibility(View.VISIBLE);
            text.setText(R.string.normal_user_hint);
            text.setTextColor(getResources().getColor(R.color.app_color));
        }
    }

    /**
     * Applies the same display rules as updateProHint for the status fetched by refreshProStatus.
     */
    private void refreshProHint(Object v) throws Exception {
        TextView text = findViewById(R.id.pro_tv);
        TextView normalBindHintText = findViewById(R.id.normal_account_bind_hint);

        if (userManager.isPro()) {
            text.setText(R.string.vip_user_hint);
            normalBindHintText.setVisibility(View.GONE);
        } else {
            normalBindHintText.setVisibility(View.VISIBLE);
            text.setText(R.string.normal_user_hint);
            text.setTextColor(getResources().getColor(R.color.app_color));
        }
    }

    /**
     * The screen finishes first. The steps then run in order: server logout, the ProStateTracker
     * logout and reset, and clearing auto-login. An IOException is logged and skips the remaining
     * steps. Other exceptions propagate out of the method.
     */
    private void logout(View v, PanelManager panelManager, Object value) throws Exception {
        SensorsCollection.Companion.eventViewClick(v, "退出登录", null);

        try {
            finish();
            userManager.logout().isSuccess();
            ProStateTracker.onLogout(panelManager);
            ProStateTracker.reset();
            userManager.clearAutoLogin();
            XLog.dbg("logout: " + userManager.isLogin());
        } catch (IOException e) {
            XLog.error("logout", e);
        }
    }

    /**
     * Both branches start MobileBindPhoneActivity, so whether a phone is already stored does not
     * change the target.
     */
    private void openMobileBind(View v) {
        if (userManager.getMobile() != null && !userManager.getMobile().isEmpty()) {
            Intent intent = new Intent(this, MobileBindPhoneActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MobileBindPhoneActivity.class);
            startActivity(intent);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Both branches open MobileBindEmailActivity; only the already-bound case writes a debug log
     * first.
     */
    private void openEmailBind(View v) {
        if (userManager.getEmail() != null && !userManager.getEmail().isEmpty()) {
            XLog.dbg("换绑---------");
            Intent intent = new Intent(this, MobileBindEmailActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MobileBindEmailActivity.class);
            startActivity(intent);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void openWechatBind(View v) {
        Intent intent = new Intent(this, MobileBindWechatActivity.class);
        startActivity(intent);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void openHuaweiBind(View v) {
        Intent intent = new Intent(this, MobileBindHuaweiActivity.class);
        startActivity(intent);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void openHonorBind(View v) {
        Intent intent = new Intent(this, MobileBindHonorActivity.class);
        startActivity(intent);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * The field is made focusable here on every tap because onEditorAction turns touch focus off
     * after each edit.
     */
    private void focusUserName(EditText editText, View v) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        showKeyboard(editText);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * The event is null for IME actions, so the key check is guarded. The method returns true for
     * every action, so all editor actions are consumed, not only Done or Enter.
     */
    private boolean onEditorAction(EditText editText, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            editText.clearFocus();
            editText.setFocusableInTouchMode(false);
            hideKeyboard(v);
        }
        return true;
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, 0);
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the userMobile value fetched in loadUserMobile; a null value leaves the text empty.
     */
    private void showMobile(Object value) {
        displayMobile = userMobile;
        XLog.dbg("从后台获取到的新数据--" + displayMobile);
        mobileText.setText(displayMobile);
    }

    /**
     * Receives the email captured in onResume rather than reading it again from userManager.
     */
    private void showEmail(String email, Object value) {
        emailText.setText(email);
    }

    private void showUnbound(Object value) {
        mobileText.setText(R.string.unbound);
    }

    private void showEmailUnbound(Object value) {
        emailText.setText(R.string.unbound);
    }
}
