/*
 * Sets a new account password once a captcha has been obtained elsewhere: the account and captcha
 * arrive as intent extras, and both password fields re-run a check on every edit that enables the
 * confirm button only when the new password passes CheckPassword against the user's mobile and
 * email and both entries have an allowed length. Pressing confirm checks that the entries match
 * and that captcha, account and password are present, then calls resetPassword on the
 * PanelUserManager and handles the reply on the main thread. A successful reply saves the account,
 * shows a toast, sets a static flag and closes the screen.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.CheckPassword;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class BindSetPassword extends BaseActivity {

    /**
     * Set to true after a successful reset; because it is static, the value outlives this activity
     * instance.
     */
    private static Boolean resetSuccess = false;

    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;

    private String account = "";
    private String captcha = "";
    private String newPassword = "";
    private String confirmPassword = "";

    private Button confirmButton = null;

    private boolean ready = true;
    /**
     * Stays null until updateConfirmButton fetches the mobile and email from the user manager;
     * once it is set, later keystrokes skip that lookup.
     */
    private String mobile = null;
    private String email = "";

    /**
     * The button is disabled first, so every early return below leaves it disabled. Whether the
     * two entries are equal is not checked here; onConfirmClicked does that.
     */
    private void updateConfirmButton() {
        newPassword = newPasswordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();
        confirmButton.setEnabled(false);
        int pwlen = newPassword.length();
        // If no panel or user manager is available, mobile stays null, the button stays disabled,
        // and the lookup is retried on the next edit.
        if (mobile == null) {
            PanelManager panelManager = BaseActivity.getActivatedPanelManager();
            if (panelManager == null) return;
            PanelUserManager panelUserManager = panelManager.getPanelUserManager();
            if (panelUserManager == null) return;
            mobile = panelUserManager.getMobile();
            email = panelUserManager.getEmail();
        }
        int maxPwLength = PanelUserManager.getMAxPassword_length();
        // A false from the rule check against either the mobile number or the email keeps the
        // button disabled.
        if (!CheckPassword.checkPasswordRule(mobile, newPassword)) return;
        if (!CheckPassword.checkPasswordRule(email, newPassword)) return;
        // Both bounds are inclusive. For example, with a maximum of 16, a new password "abc123" (6
        // chars) passes, but a confirm entry "abc" (3 chars) keeps the button disabled.
        if (pwlen >= 6 && pwlen <= maxPwLength) {
            pwlen = confirmPassword.length();
            if (pwlen >= 6 && pwlen <= maxPwLength) confirmButton.setEnabled(true);
        }
    }

    @SensorsDataInstrumented
    private void onBackClicked(View v) {
        this.finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onConfirmClicked(View v) {
        // Each exit path calls trackViewOnClick, so the analytics helper records every click, even
        // a rejected one.
        if (!newPassword.equals(confirmPassword)) {
            showTost(R.string.password_do_not_match);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if (panelManager == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }
        // getStringExtra returns null when an extra is absent, so a missing captcha or account
        // lands here and shows the invalid-captcha toast instead of sending a request.
        if (captcha == null || captcha.isEmpty() || account == null || account.isEmpty() || newPassword.isEmpty()) {
            showTost(R.string.invalid_captcha);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }
        resetPassword();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void resetPassword () {
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if (panelManager == null) return;
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        // Uses the user manager without a null check, relying on onConfirmClicked having already
        // confirmed that it exists.
        panelUserManager.resetPassword(account, newPassword, captcha)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseResult>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseResult baseResult) {
                XLog.dbg("reset password: " + PanelUserManager.gsonToString(baseResult));
                // Only a success reply saves the account and closes the screen; a failure reply or
                // an error keeps the screen open so the user can retry.
                if (baseResult.isSuccess()) {
                    panelUserManager.saveAccount();
                    showTost(R.string.reset_password_done);
                    resetSuccess = true;
                    finish();
                } else {
                    XLog.error("reset password:" + baseResult.getMsg());
                    showTost(R.string.reset_password_failed);
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("reset password", e);
                showTost(R.string.reset_password_failed);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays
        // while passwords are typed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.set_password_layout);
        View back = findViewById(R.id.back);
        back.setOnClickListener( v -> onBackClicked(v) );
        Intent intent = getIntent();
        captcha = intent.getStringExtra("captcha");
        account = intent.getStringExtra("account");
        confirmButton = findViewById(R.id.confirm);
        // The button stays disabled until a text watcher's check enables it.
        confirmButton.setEnabled(false);
        newPasswordInput = findViewById(R.id.new_password);
        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Editing either field re-runs the full check against both fields' current text.
                updateConfirmButton();
            }
        });
        confirmPasswordInput = findViewById(R.id.confirm_password);
        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmButton();
            }
        });
        confirmButton.setOnClickListener( v -> onConfirmClicked(v) );
    }
}
