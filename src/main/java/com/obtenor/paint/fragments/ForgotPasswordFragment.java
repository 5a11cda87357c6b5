/*
 * Handles the first step of a password reset: the user enters a phone number or email, asks for a
 * captcha, types it in and confirms. Text watchers keep two buttons in step. Confirm is enabled
 * only when both fields are non-empty, and send-captcha only when the account looks like a phone
 * number or email and no countdown is running. Sending first runs an account check and sends the
 * captcha only when that check returns false; a sent captcha sets sCaptchaTime to 60, and a
 * one-second Rx interval counts it down while refreshing the button label. Confirm verifies the
 * captcha through SMS or email to match the last send, then opens ResetPasswordFragment.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;
import io.reactivex.Observable;

public class ForgotPasswordFragment extends BaseFragment {
    private ViewGroup mView = null;

    private EditText etAccount = null;
    private EditText etCaptcha = null;

    /**
     * These snapshots of the two fields are refreshed by checkEditText on every text change, and
     * the click handlers read them instead of the EditTexts.
     */
    private String sAccount = "";
    private String sCaptcha = "";

    private Button btnConfirm = null;

    /**
     * This static field holds the seconds left before another captcha may be requested, and 0
     * means none is pending. Because it is static, the value outlives this instance and is shared
     * by every instance, which is what lets onCreateView resume a countdown.
     */
    private static int sCaptchaTime = 0;
    /**
     * This flag is set on each send-captcha click and chooses SMS or email verification on
     * confirm. It starts true, so confirming before any send uses the SMS check.
     */
    private boolean isPhone = true;
    /**
     * This holds the countdown ticker's subscription, and null or disposed means no ticker is
     * running.
     */
    private Disposable mTimereDisposable = null;
    private final CompositeDisposable mCheckDisposables = new CompositeDisposable();

    private Button mSendCaptchaBtn = null;

    private void checkEditText() {
        sAccount = etAccount.getText().toString();
        sCaptcha = etCaptcha.getText().toString();

        btnConfirm.setEnabled(false);
        if (sAccount.isEmpty()) {
            return;
        }

        if (sCaptcha.isEmpty()) {
            return;
        }

        btnConfirm.setEnabled(true);
    }

    private void countdownCaptchaTime() {
        // Returns while a subscription is held and isDisposed() is false, so repeated calls do not
        // start a second ticker.
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) return;
        // Ticks once a second until the captcha wait time reaches zero
        Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mTimereDisposable = d;
                    }

                    @Override
                    public void onNext(Long number) {
                        // Each tick removes one second. Starting from 60, the sixtieth tick
                        // reaches 0 and stops the ticker.
                        sCaptchaTime--;

                        updateSendCaptchaBtn();

                        if (sCaptchaTime == 0) {
                            // Nulling the field after disposing lets a later countdownCaptchaTime
                            // call start a fresh ticker.
                            mTimereDisposable.dispose();
                            mTimereDisposable = null;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the countdown is cleared so the send button becomes usable
                        // again.
                        if (mTimereDisposable != null && !mTimereDisposable.isDisposed())
                            mTimereDisposable.dispose();
                        mTimereDisposable = null;

                        sCaptchaTime = 0;
                        updateSendCaptchaBtn();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Hands the verified account and captcha, plus the panel manager, to ResetPasswordFragment and
     * switches to it through transformFragment.
     */
    private void goNext() {
        ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
        resetPasswordFragment.setPanelManager(getPanelManager());
        resetPasswordFragment.setAccount(sAccount);
        resetPasswordFragment.setCaptcha(sCaptcha);

        transformFragment(getActivity().getSupportFragmentManager(), resetPasswordFragment, 0, true);
    }

    private void updateSendCaptchaBtn() {

        // This work is posted to the UI thread because the method is called from Rx callbacks and
        // the ticker. While counting, the label shows the remaining seconds, such as "42S", and
        // the button is disabled. At zero the label is restored and the button is enabled only for
        // a phone number or email.
        Utils.runInUIThread(r->{
            String account = etAccount.getText().toString();
            if (sCaptchaTime > 0) {
                mSendCaptchaBtn.setEnabled(false);
                mSendCaptchaBtn.setText(sCaptchaTime + "S");
            }
            else {
                mSendCaptchaBtn.setText(R.string.get_captcha);

                if (Utils.isPhoneNumber(account) || Utils.isEmailFormat(account))
                    mSendCaptchaBtn.setEnabled(true);
                else
                    mSendCaptchaBtn.setEnabled(false);
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        mView = (ViewGroup) layoutInflater.inflate(R.layout.forgot_password_captcha, viewGroup, false);

        View back = mView.findViewById(R.id.back);
        back.setOnClickListener(view -> {
            getActivity().getSupportFragmentManager().popBackStack();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

        btnConfirm = mView.findViewById(R.id.confirm);
        // Both buttons start disabled until the text watchers find enough input.
        btnConfirm.setEnabled(false);

        etAccount = mView.findViewById(R.id.account);
        Button captchaBtn = mView.findViewById(R.id.get_captcha);
        captchaBtn.setEnabled(false);
        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String account = s.toString();
                // The send button is enabled only when no countdown is pending and the text is a
                // phone number or email. checkEditText then refreshes the snapshots and the
                // confirm button.
                if (sCaptchaTime <= 0 && (Utils.isPhoneNumber(account) || Utils.isEmailFormat(account))) {
                    captchaBtn.setEnabled(true);
                } else {
                    captchaBtn.setEnabled(false);
                }

                checkEditText();
            }
        });

        etCaptcha = mView.findViewById(R.id.captcha);
        etCaptcha.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkEditText();
            }
        });

        // The button is kept in a field so that updateSendCaptchaBtn can reach it outside this
        // method.
        mSendCaptchaBtn = captchaBtn;
        captchaBtn.setOnClickListener(v -> {
            // Without a panel manager or user manager, the click is only tracked.
            if (mPanelManager == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            PanelUserManager panelUserManager = mPanelManager.getPanelUserManager();
            if (panelUserManager == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            // The format check uses the sAccount snapshot, and recording isPhone here makes the
            // later confirm use the matching verification.
            boolean isPhoneNumberFormat = Utils.isPhoneNumber(sAccount);
            boolean isEmailFormat = Utils.isEmailFormat(sAccount);
            isPhone = isPhoneNumberFormat;

            if (isPhoneNumberFormat) {
                // In the flatMap, a false check result switches to sending the SMS captcha. A true
                // result shows a toast and returns null instead of a source.
                panelUserManager.checkMobileAccount(sAccount)
                        .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                            @Override
                            public ObservableSource<BooleanResult> apply(BooleanResult booleanResult) throws Exception {
                                XLog.dbg("check mobile: " + PanelUserManager.gsonToString(booleanResult));
                                if (!booleanResult.isResult()) {
                                    return panelUserManager.sendSmsCaptchaNoCheck(sAccount);
                                }
                                else {
                                    showTostOnUi(R.string.mobile_is_not_eixst);
                                    // Ends the chain with a NullPointerException, which onError does not report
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
                            public void onNext(BooleanResult booleanResult) {
                                if (booleanResult.isResult()) {
                                    showTost(R.string.send_success);

                                    // This starts the 60-second wait. countdownCaptchaTime returns
                                    // early if a ticker is already running, and
                                    // updateSendCaptchaBtn shows "60S" at once.
                                    sCaptchaTime = 60;
                                    countdownCaptchaTime();
                                    updateSendCaptchaBtn();
                                }
                                else {
                                    showTost(R.string.send_captcha_failed);
                                    XLog.error("发送验证码失败:" + booleanResult.getMsg());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The wait is cleared so the button is restored. A
                                // NullPointerException, which comes from the null-return path, is
                                // not reported because that path already showed its own toast.
                                sCaptchaTime = 0;
                                updateSendCaptchaBtn();

                                if (!(e instanceof NullPointerException)) {
                                    XLog.error("send sms captcha", e);
                                    showTost(R.string.send_captcha_failed);
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } else if (isEmailFormat) {
                // This repeats the SMS flow for email: a false check result sends the email
                // captcha, and the rest of the handling is the same.
                panelUserManager.checkEmailAccount(sAccount)
                        .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                            @Override
                            public ObservableSource<BooleanResult> apply(BooleanResult booleanResult) throws Exception {
                                if (!booleanResult.isResult()) {
                                    return panelUserManager.sendEmailCapthca(sAccount);
                                }
                                else {
                                    showTostOnUi(R.string.email_is_not_exit);
                                    // Ends the chain with a NullPointerException, which onError does not report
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
                            public void onNext(BooleanResult booleanResult) {
                                if (booleanResult.isResult()) {
                                    showTost(R.string.send_success);

                                    sCaptchaTime = 60;
                                    countdownCaptchaTime();
                                    updateSendCaptchaBtn();
                                }
                                else {
                                    showTost(R.string.send_captcha_failed);
                                    XLog.error("发送验证码失败:" + booleanResult.getMsg());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                sCaptchaTime = 0;
                                updateSendCaptchaBtn();

                                if (!(e instanceof NullPointerException)) {
                                    XLog.error("send email captcha", e);
                                    showTost(R.string.send_captcha_failed);
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } else {
                showTost(R.string.account_is_wrong_format);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        btnConfirm.setOnClickListener(v -> {
            if (mPanelManager == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            PanelUserManager panelUserManager = mPanelManager.getPanelUserManager();
            if (panelUserManager == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            // The choice follows isPhone from the last send-captcha click.
            if (isPhone) {
                panelUserManager.checkSmsCaptcha(sAccount, sCaptcha)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<BooleanResult>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // The subscriptions are collected so that onDestroyView can drop
                                // any checks still pending.
                                mCheckDisposables.add(d);
                            }

                            @Override
                            public void onNext(BooleanResult booleanResult) {
                                // A true result moves on to the reset screen. A false result shows
                                // an invalid-captcha toast, and a stream error shows a
                                // network-error toast.
                                if (booleanResult.isResult()) {
                                    goNext();
                                }
                                else {
                                    XLog.error("reset password, sms captcha:" + booleanResult.getMsg());
                                    showTost(R.string.invalid_captcha);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XLog.error("reset password, sms captcha", e);
                                showTost(R.string.network_error);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
            else {
                // This is the email counterpart of the SMS captcha check above, with the same
                // result handling.
                panelUserManager.checkEmailCaptcha(sAccount, sCaptcha)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<BooleanResult>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mCheckDisposables.add(d);
                            }

                            @Override
                            public void onNext(BooleanResult booleanResult) {
                                if (booleanResult.isResult()) {
                                    goNext();
                                }
                                else {
                                    XLog.error("reset password, email captcha:" + booleanResult.getMsg());
                                    showTost(R.string.invalid_captcha);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XLog.error("reset password, email captcha", e);
                                showTost(R.string.network_error);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });


        // This sets the send button's starting state from the current account text and any
        // remaining wait.
        updateSendCaptchaBtn();

        // A countdown from an earlier instance is still running: restart it for this view
        if (sCaptchaTime > 0) {
            // Any ticker this instance still holds is dropped first so that countdownCaptchaTime
            // does not return early. The new ticker then continues from the static remaining
            // seconds.
            if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) mTimereDisposable.dispose();
            mTimereDisposable = null;

            countdownCaptchaTime();
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the ticker is stopped here. sCaptchaTime keeps its value, so the next onCreateView
        // can resume the countdown from it.
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) mTimereDisposable.dispose();
        // Pending captcha checks are dropped with the view.
        mCheckDisposables.clear();
    }
}
