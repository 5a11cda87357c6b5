/*
 * Runs a password recovery screen where the user types a phone number or email address, requests a
 * captcha, types it in and confirms. Text watchers on both inputs turn the get-captcha and confirm
 * controls on or off as the text changes. A 60-second CaptchaTimer, together with the
 * isCountingDown flag, blocks repeat requests. sendCaptcha picks the phone or email path from the
 * account text, stores that choice in isPhoneAccount and reports results in sendStateView.
 * onConfirmClick later uses isPhoneAccount, account and captcha to verify the code and, on
 * success, passes both strings to MobileResetPasswordActivity.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observer;
import io.reactivex.functions.Function;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class MobileForgotPasswordActivity extends BaseActivity {
    private ViewGroup container = null;
    private EditText accountInput = null;
    private EditText captchaInput = null;
    /**
     * Copied from the inputs by updateConfirmButton on every text change, so sendCaptcha and
     * onConfirmClick read the latest typed values without querying the EditTexts again.
     */
    private String account = "";
    private String captcha = "";
    private Button confirmButton = null;
    /**
     * Set by sendCaptcha and true by default, so pressing confirm before any captcha request takes
     * the SMS verification path.
     */
    private boolean isPhoneAccount = true;

    private TextView sendStateView;
    private TextView getCaptchaView;

    private CaptchaTimer timer;
    /**
     * True from the moment sendCaptcha runs until the timer finishes; the account watcher reads it
     * so that editing during the countdown cannot enable the get-captcha view again.
     */
    private boolean isCountingDown = false;

    /**
     * Ticks at the interval given in onCreate (60000 ms in 1000 ms steps), shows the remaining
     * whole seconds on getCaptchaView and hands off to onCountdownFinished at the end.
     */
    class CaptchaTimer extends CountDownTimer {

        public CaptchaTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            onCountdownFinished();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The view stays disabled for the whole countdown.
            getCaptchaView.setEnabled(false);
            // Integer division truncates, so with 59500 ms left the label reads "59s".
            getCaptchaView.setText((millisUntilFinished / 1000 + "s"));
        }
    };

    /**
     * The Object parameter and throws clause give these helpers the shape of the single-argument
     * lambdas passed to Utils.runInUIThread, whose callback must allow a checked Exception.
     */
    private void setSendStateText(String text, Object o) throws Exception {
        sendStateView.setText(text);
    }

    private void setSendStateTextRes(int textId, Object o) throws Exception {
        sendStateView.setText(textId);
    }

    /**
     * Replaces the seconds label with the resend text and enables the view without checking
     * whether the current account text is still a phone number or an email.
     */
    private void enableResendButton(Object o) throws Exception {
        getCaptchaView.setText(getResources().getText(R.string.resend));
        getCaptchaView.setEnabled(true);
    }

    /**
     * Routes the update through Utils.runInUIThread so it can be called from the flatMap functions
     * in sendCaptcha, which run before observeOn moves the chain to the main thread.
     */
    private void showSendStateResId(int textId) {
        Utils.runInUIThread((o) -> setSendStateTextRes(textId, o));
    }

    private void showSendStateMessage(String text) {
        Utils.runInUIThread((o) -> setSendStateText(text, o));
    }

    /**
     * Clears the flag before resetting the view, so the next edit to the account can enable the
     * get-captcha view normally.
     */
    private void onCountdownFinished() {
        isCountingDown = false;
        Utils.runInUIThread((o) -> enableResendButton(o));
    }

    private void updateConfirmButton() {
        account = accountInput.getText().toString();
        captcha = captchaInput.getText().toString();

        confirmButton.setEnabled(false);
        if (account.isEmpty()) {
            return;
        }
        if (captcha.isEmpty()) {
            return;
        }
        confirmButton.setEnabled(true);
    }

    /**
     * The countdown starts and isCountingDown is set before any checks, so the get-captcha view
     * stays locked for the full period even when a manager lookup returns early or the account
     * matches neither format.
     */
    private void sendCaptcha() {
        timer.start();
        isCountingDown = true;

        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) {
            return;
        }
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }

        // Text that passes both checks takes the phone path because that path is tested first;
        // isPhoneAccount is false for an email or for text that matches neither format.
        boolean isValidPhone = Utils.isPhoneNumber(account);
        boolean isValidEmail = Utils.isEmailFormat(account);
        isPhoneAccount = isValidPhone;
        if (isValidPhone) {
            // The account-check result goes into flatMap, which either switches to the SMS send
            // request or shows the outcome itself and ends the chain.
            panelUserManager.checkMobileAccount(account)
                    .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                        @Override
                        public ObservableSource<BooleanResult> apply(BooleanResult o) throws Exception {
                            XLog.dbg("check mobile: " + PanelUserManager.gsonToString(o));
                            // When isResult() is false, the SMS captcha is requested; when it is
                            // true, the toast and state message are shown here and no request is
                            // sent.
                            boolean isExist = o.isResult();
                            if (!isExist) {
                                return panelUserManager.sendSmsCaptchaNoCheck(account);
                            } else {
                                showToast(R.string.send_captcha_failed);
                                showSendStateResId(R.string.mobile_is_not_eixst);
                                // null ends the chain with a NullPointerException, which onError ignores
                                return null;
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult o) {
                            // A false send result activates sendStateView and shows the server
                            // message from getMsg(); a true result clears the activated state.
                            if (o.isResult()) {
                                sendStateView.setActivated(false);
                                showSendStateResId(R.string.send_success);
                            } else {
                                sendStateView.setActivated(true);
                                showSendStateMessage(o.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The message for this case was already shown inside flatMap, so
                            // dropping the error keeps the failure text from replacing it.
                            if (e instanceof NullPointerException) {
                                return;
                            }
                            sendStateView.setActivated(true);
                            XLog.error("send sms captcha", e);
                            showSendStateResId(R.string.failed_to_send_capthca);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else if (isValidEmail) {
            // Follows the phone path, except that a false send result shows a fixed failure string
            // rather than the server message, and the exists branch also activates sendStateView.
            panelUserManager.checkEmailAccount(account)
                    .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                        @Override
                        public ObservableSource<BooleanResult> apply(BooleanResult o) throws Exception {
                            boolean isExist = o.isResult();
                            if (!isExist) {
                                return panelUserManager.sendEmailCapthcaNo(account);
                            } else {
                                sendStateView.setActivated(true);
                                showToast(R.string.send_captcha_failed);
                                showSendStateResId(R.string.email_is_not_exit);
                                // null ends the chain with a NullPointerException, which onError ignores
                                return null;
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult o) {
                            if (o.isResult()) {
                                sendStateView.setActivated(false);
                                showSendStateResId(R.string.send_success);
                            } else {
                                sendStateView.setActivated(true);
                                showSendStateResId(R.string.failed_to_send_capthca);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof NullPointerException) {
                                return;
                            }
                            sendStateView.setActivated(true);
                            XLog.error("send email captcha", e);
                            showSendStateResId(R.string.failed_to_send_capthca);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            // Reached when the account is neither a phone number nor an email; only a toast is
            // shown, and the countdown started above keeps running.
            showToast("账号不对");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_forgot_password);

        findViewById(R.id.back).setOnClickListener((view)->onBackClick(view));

        confirmButton = findViewById(R.id.confirm);
        // Both controls start disabled; confirm is enabled only through updateConfirmButton, and
        // the get-captcha view is enabled by the account watcher or when the countdown ends.
        confirmButton.setEnabled(false);

        accountInput = findViewById(R.id.account);
        sendStateView = findViewById(R.id.send_state);

        // 60 * 1000 = 60000 ms in total with a 1000 ms tick, giving a 60-second wait between
        // captcha requests.
        timer = new CaptchaTimer(60 * 1000, 1000);

        getCaptchaView = findViewById(R.id.get_captcha);
        getCaptchaView.setEnabled(false);

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the edited text directly; updateConfirmButton below then copies it into
                // the account field.
                String account = s.toString();

                boolean isValidPhone = Utils.isPhoneNumber(account);
                boolean isValidEmail = Utils.isEmailFormat(account);
                // Getting a captcha is allowed only for text that is a phone number or an email,
                // and not while the countdown runs.
                if (!isCountingDown && (isValidPhone || isValidEmail)) {
                    getCaptchaView.setEnabled(true);
                } else {
                    getCaptchaView.setEnabled(false);
                }
                // Runs after the get-captcha state is set, so both controls reflect the same text.
                updateConfirmButton();
            }
        });

        captchaInput = findViewById(R.id.captcha);
        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmButton();
            }
        });

        getCaptchaView.setOnClickListener((view)->onResendClick(view));
        confirmButton.setOnClickListener((view)->onConfirmClick(view));
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops any pending ticks, so onTick and onFinish never update views after the
        // activity is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @SensorsDataInstrumented
    private void onBackClick(View view) {
        // Cancelling before finish stops further countdown callbacks once the screen is closing.
        timer.cancel();
        finish();
        // Each click handler reports the click to the analytics helper; onConfirmClick does this
        // on every return path.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onResendClick(View view) {
        sendCaptcha();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onConfirmClick(View view) {
        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        // Does not check the account format again; it relies on isPhoneAccount from the last
        // sendCaptcha call, or on its default of true.
        if (isPhoneAccount) {
            panelUserManager.checkSmsCaptcha(account, captcha)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult o) {
                            if (o.isResult()) {
                                // The verified account and captcha go into the "account" and
                                // "captcha" extras, and this screen finishes so that going back
                                // skips it.
                                Intent intent = new Intent(MobileForgotPasswordActivity.this, MobileResetPasswordActivity.class);
                                intent.putExtra("account", account);
                                intent.putExtra("captcha", captcha);
                                startActivity(intent);
                                finish();
                            } else {
                                // An SMS failure activates sendStateView and shows the
                                // invalid-captcha text both as a toast and in the state view; the
                                // email branch below shows only the toast.
                                sendStateView.setActivated(true);
                                XLog.error("reset password, sms captcha:" + o.getMsg());
                                showToast(R.string.invalid_captcha);
                                showSendStateResId(R.string.invalid_captcha);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Stream errors show a connection-failure toast and leave
                            // sendStateView unchanged.
                            XLog.error("reset password, sms captcha", e);
                            showToast(R.string.connection_failed);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            panelUserManager.checkEmailCaptchaNo(account, captcha)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult o) {
                            if (o.isResult()) {
                                Intent intent = new Intent(MobileForgotPasswordActivity.this, MobileResetPasswordActivity.class);
                                intent.putExtra("account", account);
                                intent.putExtra("captcha", captcha);
                                startActivity(intent);
                                finish();
                            } else {
                                // Logs the server message and shows only a toast, leaving
                                // sendStateView as it was after the send step.
                                XLog.error("reset password, email captcha:" + o.getMsg());
                                showToast(R.string.invalid_captcha);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("reset password, email captcha", e);
                            showToast(R.string.connection_failed);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

}
