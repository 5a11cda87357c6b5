/*
 * Drives a registration screen where the user enters a phone number or email, requests a captcha,
 * picks a password and accepts the terms before registering. Text watchers on every input, and the
 * agreement checkbox, all lead to updateRegisterButton. That method copies the field texts into
 * the account, captcha and password fields, which the captcha and register paths read later.
 * Sending a captcha sets isPhoneRegister from the account format and starts a 60-second countdown
 * that locks the captcha button. The register click uses that flag to pick the phone or email
 * registration call and runs it on a new thread. Results from both network steps are written into
 * sendStateView, and each step is reported to analytics.
 */
package com.britefen.user.mobile.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.CheckPassword;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.sensors.SensorsCollection;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.Date;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

@SensorsDataIgnoreTrackAppClick
public class MobileRegisterActivity extends BaseActivity {

    private ViewGroup rootView = null;
    private EditText accountInput = null;
    private EditText captchaInput = null;
    private EditText passwordInput = null;
    private EditText confirmPasswordInput = null;
    private EditText extraInput = null;
    /**
     * Snapshots of the inputs, refreshed by updateRegisterButton on every edit; sendCaptcha and
     * the register methods read these copies rather than the views.
     */
    private String account = "";
    private String captcha = "";
    private Button registerButton = null;
    /**
     * Set from the account format each time a captcha is sent and true until then, so
     * onRegisterClick takes the phone path if no captcha was requested on this screen.
     */
    private boolean isPhoneRegister = true;
    private String password = "";
    private String confirmPassword = "";
    private TextView captchaButton;
    private TextView sendStateView;
    private CheckBox agreeCheckBox = null;
    private CaptchaCountDownTimer captchaTimer;
    /**
     * True from the start of a captcha countdown until CaptchaCountDownTimer.onFinish; while it is
     * set, account edits keep the captcha button disabled.
     */
    private boolean isCountingDown = false;
    /**
     * Shared by the captcha field and both password fields; only the final text matters, so only
     * afterTextChanged does any work.
     */
    private TextWatcher formWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateRegisterButton();
        }
    };
    /**
     * Overwritten with the root view's measured size just before the policy or agreement page is
     * opened.
     */
    private int screenWidth = 1920;
    private int screenHeight = 1080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_register_layout);

        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
        registerButton = findViewById(R.id.register_confirm);
        // Stays disabled until updateRegisterButton sees a complete form.
        registerButton.setEnabled(false);
        accountInput = findViewById(R.id.phone_or_email);
        captchaButton = findViewById(R.id.get_captcha);
        sendStateView = findViewById(R.id.send_state);
        // 60 000 ms with 1 000 ms ticks, so the label counts down once per second; this one timer
        // instance is reused for every send.
        captchaTimer = new CaptchaCountDownTimer(60 * 1000, 1000);
        accountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The captcha button is enabled only while the account looks like an email or a
                // phone number and no countdown runs. The register button is re-checked on every
                // edit either way.
                String phoneOrEmail = s.toString();
                boolean isEmail = Utils.isEmailFormat(phoneOrEmail);
                boolean isPhone = Utils.isPhoneNumber(phoneOrEmail);
                if (!isCountingDown && (isEmail || isPhone)) {
                    captchaButton.setEnabled(true);
                } else {
                    captchaButton.setEnabled(false);
                }

                updateRegisterButton();
            }

        });
        captchaInput = findViewById(R.id.captcha);
        captchaInput.addTextChangedListener(formWatcher);
        passwordInput = findViewById(R.id.register_password);
        passwordInput.addTextChangedListener(formWatcher);
        confirmPasswordInput = findViewById(R.id.register_password2);
        confirmPasswordInput.addTextChangedListener(formWatcher);
        captchaButton.setOnClickListener(v -> onGetCaptchaClick(v));
        registerButton.setOnClickListener(v -> onRegisterClick(v));
        TextView policy = findViewById(R.id.privacy_policy);
        // setFlags replaces all paint flags with underline alone, which is why antialiasing is
        // switched back on next.
        policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        policy.getPaint().setAntiAlias(true);
        policy.setOnClickListener(v->onPrivacyPolicyClick(policy,v));

        TextView userAgreement = findViewById(R.id.user_agreement);
        userAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userAgreement.getPaint().setAntiAlias(true);
        userAgreement.setOnClickListener(v->onUserAgreementClick(userAgreement,v));

        agreeCheckBox = findViewById(R.id.agree);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            @SensorsDataInstrumented
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The agreement tick is one of the conditions the register button depends on, so
                // it is re-checked on each change.
                updateRegisterButton();
                SensorsDataAutoTrackHelper.trackViewOnClick(buttonView);
            }

        });
    }

    @SensorsDataInstrumented
    private void onRegisterClick(View view) {
        SensorsCollection.Companion.registerClick(getString(R.string.login_title));
        // The register button is enabled without comparing the two passwords, so a mismatch is
        // caught only here. Every exit path still calls trackViewOnClick so the click is recorded.
        if (!password.equals(confirmPassword)) {
            showToast(R.string.password_do_not_match);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        // With no active panel manager or user manager there is nothing to register against, and
        // the click ends without feedback.
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        if (pm == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        PanelUserManager puser = pm.getPanelUserManager();
        if (puser == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        // Runs on a new thread because registerByPhone and registerByEmail call the user manager
        // directly and post their UI changes back themselves.
        if (isPhoneRegister) {
            Utils.runInNewThread(o -> registerByPhone(puser, o));
        } else {
            Utils.runInNewThread(o -> registerByEmail(puser, o));
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onPrivacyPolicyClick(TextView policy,View view) {
        SensorsCollection.Companion.eventViewClick(view,policy.getText().toString(),null);
        // Read at click time, after layout, so the current root size is passed instead of the
        // 1920x1080 defaults.
        screenWidth = findViewById(R.id.root).getWidth();
        screenHeight = findViewById(R.id.root).getHeight();
        NoteBaseActivity.Companion.showPrivacyPolicy(this, screenWidth, screenHeight, true);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onUserAgreementClick(TextView text,View view) {
        SensorsCollection.Companion.eventViewClick(view,text.getText().toString(),null);
        screenWidth = findViewById(R.id.root).getWidth();
        screenHeight = findViewById(R.id.root).getHeight();
        NoteBaseActivity.Companion.showUserAgreement(this, screenWidth, screenHeight, true);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    private void setSendStateText(String text, Object o) throws Exception {
        // Concatenating with an empty string turns a null message into the text "null" instead of
        // passing null to setText.
        sendStateView.setText(text + "");
    }

    private void setSendStateResId(int resId, Object o) throws Exception {
        sendStateView.setText(resId);
    }

    /**
     * Called from the registration thread and from Rx callbacks, so status changes are routed
     * through Utils.runInUIThread.
     */
    private void runSendStateResIdOnUi(int resId) {
        Utils.runInUIThread(o -> setSendStateResId(resId, o));
    }

    private void runSendStateTextOnUi(String txt) {
        Utils.runInUIThread(o -> setSendStateText(txt, o));
    }

    private void updateRegisterButton() {
        account = accountInput.getText().toString();
        captcha = captchaInput.getText().toString();
        password = passwordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();
        // Disabled first so that every early return leaves it off; it is enabled only when all the
        // checks below pass.
        registerButton.setEnabled(false);
        if (account.isEmpty())
            return;
        if (captcha.isEmpty())
            return;
        if (password.isEmpty())
            return;
        // Unlike the emptiness checks, this one looks at the account and the password together.
        if (!CheckPassword.checkPasswordRule(account, password))
            return;
        if (!agreeCheckBox.isChecked())
            return;

        registerButton.setText(R.string.register);
        registerButton.setEnabled(true);
    }

    /**
     * Locks the captcha button and shows the remaining seconds while running, then restores it as
     * a resend button.
     */
    class CaptchaCountDownTimer extends CountDownTimer {
        public CaptchaCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            captchaButton.setEnabled(false);
            // Integer division truncates: with 59 500 ms left, 59500 / 1000 gives the label "59s".
            captchaButton.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            // onFinish enables the button without re-checking the account format; the next account
            // edit applies that check again.
            isCountingDown = false;
            captchaButton.setText(getResources().getText(R.string.resend));
            captchaButton.setEnabled(true);
        }
    }

    private void sendCaptcha() {
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        if (pm == null) return;
        final PanelUserManager puser = pm.getPanelUserManager();
        if (puser == null) return;
        // account holds the text from the last updateRegisterButton call, which runs on every
        // account edit. A value that passes the phone test takes the SMS path even if it also
        // passes the email test.
        boolean isMobileRegister = Utils.isPhoneNumber(account);
        boolean isEmailRegister = Utils.isEmailFormat(account);
        isPhoneRegister = isMobileRegister;
        if (isMobileRegister) {
            // The countdown starts before the request and is not cancelled on failure, so the
            // button stays locked for the full 60 s either way.
            captchaTimer.start();
            isCountingDown = true;
            // With subscribeOn io and observeOn mainThread, the callbacks below run on the main
            // thread and can set sendStateView's activated state directly.
            puser.sendSmsCaptcha(accountInput.getText().toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onNext(BooleanResult result) {
                            if (result.isResult()) {
                                // The activated state marks the status text: false for a success
                                // message, true for an error message.
                                sendStateView.setActivated(false);
                                runSendStateResIdOnUi(R.string.send_captcha_done);
                            } else {
                                sendStateView.setActivated(true);
                                runSendStateTextOnUi(result.getMsg());
                                Log.e("paint", result.getMsg() + "");
                            }
                            // Reports the send result and the server message for success and
                            // failure alike.
                            SensorsCollection.Companion.getCodeResult("手机注册",result.isResult(),result.getMsg());
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A NullPointerException leaves the status view as it is; any other
                            // error shows the generic send-failed text.
                            if (e instanceof NullPointerException) return;
                            sendStateView.setActivated(true);
                            XLog.error("send sms captcha", e);
                            runSendStateResIdOnUi(R.string.send_captcha_failed);
                            SensorsCollection.Companion.getCodeResult("手机注册",false,"网络或其他原因");
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }
                    });
        } else if (isEmailRegister) {
            captchaTimer.start();
            isCountingDown = true;
            // The email path first asks the server whether the address can be used and only then
            // requests the email captcha. No schedulers are applied here, so every view change
            // goes through Utils.runInUIThread.
            puser.checkEmail(account)
                    .flatMap(new Function<BooleanResult, Observable<BooleanResult>>() {
                        @Override
                        public Observable<BooleanResult> apply(BooleanResult result) throws Exception {
                            XLog.dbg("is email valid:" + result.getMsg());
                            if (result.isResult()) {
                                return puser.sendEmailCapthcaNo(MobileRegisterActivity.this, account);
                            } else {
                                String msg = result.getMsg();
                                XLog.error("send email captcha error, " + msg);
                                // Compares against one exact server message and swaps in the
                                // localized email_exist string; any other message is shown as
                                // received.
                                if ("邮箱已经注册".equals(msg)) {
                                    msg = getResources().getString(R.string.email_exist);
                                }
                                Utils.runInUIThread(ui -> sendStateView.setActivated(true));
                                runSendStateTextOnUi(msg);
                                // Returning null from flatMap makes RxJava signal a
                                // NullPointerException, which onError below skips, so the message
                                // just set stays visible.
                                return null;
                            }
                        }
                    })
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onNext(BooleanResult result) {
                            if (result.isResult()) {
                                Utils.runInUIThread(ui -> sendStateView.setActivated(false));
                                runSendStateResIdOnUi(R.string.send_captcha_done);
                            } else {
                                Utils.runInUIThread(ui -> sendStateView.setActivated(true));
                                runSendStateTextOnUi(result.getMsg());
                            }
                            SensorsCollection.Companion.getCodeResult("邮箱注册",result.isResult(),result.getMsg());
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof NullPointerException) return;
                            XLog.error("send email captcha", e);
                            runSendStateResIdOnUi(R.string.send_captcha_failed);
                            SensorsCollection.Companion.getCodeResult("邮箱注册",false,"网络或其他原因");
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }
                    });
        } else {
            // Neither format matched, so no countdown starts and the user is prompted for an
            // account.
            showToast(R.string.hint_enter_account);
        }

    }

    private void registerByPhone(PanelUserManager puser, Object o) throws Exception {
        try {
            XLog.dbg("手机注册-----");
            // A blocking call on the thread started by runInNewThread; it uses the account,
            // password and captcha copies taken by updateRegisterButton.
            boolean result = puser.register(account, password, captcha);
            if (result) {
                showTostOnUi(R.string.register_success);
                // On success the screen closes and the account is bound in analytics with a
                // registration timestamp; on failure the manager's error text becomes the status
                // message.
                finish();
                SensorsCollection.Companion.bindUser(account);
                SensorsCollection.Companion.profileSet("register_time", new Date(System.currentTimeMillis()), true);
            } else {
                Utils.runInUIThread(ui -> sendStateView.setActivated(true));
                runSendStateTextOnUi(puser.getErrorInfo());
                XLog.dbg("register error: " + puser.getErrorInfo());
            }
            // Reported for both outcomes; an exception reports the server-error string instead.
            SensorsCollection.Companion.registerResult(account,result,puser.getErrorInfo());
        } catch (Exception e) {
            Utils.runInUIThread(ui -> sendStateView.setActivated(true));
            XLog.error("register error", e);
            runSendStateResIdOnUi(R.string.register_server_error);
            SensorsCollection.Companion.registerResult(account,false,getString(R.string.register_server_error));
        }
    }

    /**
     * Same flow as registerByPhone, but through the email registration call.
     */
    private void registerByEmail(PanelUserManager puser, Object o) throws Exception {
        try {
            boolean result = puser.registerByEmail(account, password, captcha);
            if (result) {
                showTostOnUi(R.string.register_success);
                finish();
                SensorsCollection.Companion.bindUser(account);
                SensorsCollection.Companion.profileSet("register_time", new Date(System.currentTimeMillis()), true);
            } else {
                Utils.runInUIThread(ui -> sendStateView.setActivated(true));
                runSendStateTextOnUi(puser.getErrorInfo());
                XLog.dbg("register error: " + puser.getErrorInfo());
            }
            SensorsCollection.Companion.registerResult(account,result,puser.getErrorInfo());
        } catch (Exception e) {
            Utils.runInUIThread(ui -> sendStateView.setActivated(true));
            XLog.error("register error", e);
            runSendStateResIdOnUi(R.string.register_server_error);
            SensorsCollection.Companion.registerResult(account,false,getString(R.string.register_server_error));
        }

    }

    @SensorsDataInstrumented
    private void onBackClick(View view) {
        // Cancelled before finishing so that no later tick or onFinish updates the captcha button
        // after the screen is left.
        captchaTimer.cancel();
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onGetCaptchaClick(View view) {
        // account is the last snapshot taken by updateRegisterButton.
        SensorsCollection.Companion.getCodeClick(account);
        sendCaptcha();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }
}
