/*
 * Runs the email registration form. Every text change re-reads the four inputs and enables the
 * confirm button only when all of them are filled and both passwords are in the allowed length
 * range. The captcha button first asks the server whether the email is free and only then requests
 * a code, which starts a 60-second countdown. The countdown is kept in a static field so it
 * carries over when the view is rebuilt. Confirming checks that the passwords match, then
 * registers on a background thread and reports the outcome with toasts.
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

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class RegisterByEmailFragment extends BaseFragment {
    /**
     * Seconds left before another captcha may be requested. It is shared by every instance, and 0
     * or less means the button may be enabled.
     */
    private static int sCaptchaTime                 = 0;
    private ViewGroup mView                         = null;
    private EditText etEmail                        = null;
    private EditText etCaptcha                      = null;
    private EditText etPassword                     = null;
    private EditText etConfirmPassword              = null;
    private String sEmail                           = "";
    private String sCaptcha                         = "";
    private String sPassword                        = "";
    private String sConfirmPassword                 = "";
    private Button btnConfirm                       = null;
    /**
     * Holds the running countdown timer. It is non-null only while a timer may still be live.
     */
    private Disposable mTimereDisposable                   = null;
    private Button mSendCaptchaBtn                  = null;

    /**
     * Marks the already-registered case, so onError can show email_exist instead of a generic
     * error.
     */
    private class EmailExistException extends Exception {
    }

    /**
     * Copies the field texts into the s* strings, which both click handlers read, so it must run
     * after every text change.
     */
    private void checkEditText() {
        sEmail = etEmail.getText().toString();
        sCaptcha = etCaptcha.getText().toString();
        sPassword = etPassword.getText().toString();
        sConfirmPassword = etConfirmPassword.getText().toString();

        // The button starts disabled, and each failed check returns early. Only input that passes
        // every check reaches the enable call.
        btnConfirm.setEnabled(false);
        if (sEmail.isEmpty()) {
            return;
        }

        if (sCaptcha.isEmpty()) {
            return;
        }

        // A password is accepted only if its length is between 6 and the manager's maximum. With a
        // maximum of 16, for example, 5 characters keeps the button disabled while 6 to 16
        // characters pass.
        int maxEndPasswordLen = mPanelManager.getPanelUserManager().getMAxPassword_length();
        int endPasswordLen = sPassword.length();
        if (endPasswordLen < 6 ||
                endPasswordLen > maxEndPasswordLen) {
            return;
        }

        endPasswordLen = sConfirmPassword.length();
        if (endPasswordLen < 6 ||
                endPasswordLen > maxEndPasswordLen) {
            return;
        }

        btnConfirm.setEnabled(true);
    }

    private void countdownCaptchaTime() {
        // A new timer starts only when none is running, so repeated calls cannot make the
        // countdown drop twice a second.
        if (mTimereDisposable == null || mTimereDisposable.isDisposed()) {
            Observable.
                    interval(1, TimeUnit.SECONDS).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mTimereDisposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            // The count drops before the button is redrawn. Starting from 60, the
                            // first tick shows 59S, and the 60th tick reaches 0, disposes the
                            // timer and brings back the get_captcha label.
                            --sCaptchaTime;
                            updateSendCaptchaBtn();

                            if (sCaptchaTime == 0) {
                                mTimereDisposable.dispose();
                                mTimereDisposable = null;
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A timer failure sets the count to zero, so the captcha button is
                            // unlocked rather than stuck disabled.
                            if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                                mTimereDisposable.dispose();
                            }
                            mTimereDisposable = null;
                            sCaptchaTime = 0;
                            updateSendCaptchaBtn();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread. It reads the email field
     * directly rather than the cached sEmail.
     */
    private void updateSendCaptchaBtn() {
        Utils.runInUIThread( (o) -> {
            String sEmail = etEmail.getText().toString();
            // While the countdown runs, the button is disabled and shows the remaining seconds.
            // After that it is enabled only for a well-formed email.
            if (sCaptchaTime > 0) {
                mSendCaptchaBtn.setEnabled(false);
                mSendCaptchaBtn.setText(sCaptchaTime + "S");
            }
            else {
                mSendCaptchaBtn.setText(R.string.get_captcha);
                if (Utils.isEmailFormat(sEmail)) {
                    mSendCaptchaBtn.setEnabled(true);
                }
                else {
                    mSendCaptchaBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        mView = (ViewGroup) inflater.inflate(R.layout.register_by_email, container, false);
        mView.findViewById(R.id.back).setOnClickListener((v) -> {
            getActivity().getSupportFragmentManager().popBackStack();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        btnConfirm = (Button) mView.findViewById(R.id.register_confirm);
        btnConfirm.setEnabled(false);

        etEmail = (EditText) mView.findViewById(R.id.register_email);
        // Kept final for capture in the listeners below, and also stored in mSendCaptchaBtn for
        // updateSendCaptchaBtn.
        final Button captchaBtn = (Button)mView.findViewById(R.id.get_captcha);
        captchaBtn.setEnabled(false);
        mSendCaptchaBtn = captchaBtn;

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String emailText = s.toString();
                // Follows the same rule as updateSendCaptchaBtn, so typing during a countdown
                // cannot re-enable the button early.
                if (Utils.isEmailFormat(emailText) && sCaptchaTime <= 0) {
                    captchaBtn.setEnabled(true);
                }
                else {
                    captchaBtn.setEnabled(false);
                }
                checkEditText();
            }
        });

        etCaptcha = (EditText) mView.findViewById(R.id.register_captcha);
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

        etPassword = (EditText) mView.findViewById(R.id.register_password);
        etPassword.addTextChangedListener(new TextWatcher() {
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

        etConfirmPassword = (EditText) mView.findViewById(R.id.confirm_password);
        etConfirmPassword.addTextChangedListener(new TextWatcher() {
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

        captchaBtn.setOnClickListener( (v) -> {

            if (mPanelManager == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            final PanelUserManager panelUserManager = mPanelManager.getPanelUserManager();
            if (panelUserManager == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            // The captcha is requested only after checkEmail reports the address as usable. The
            // send observable then replaces the check result in the chain.
            panelUserManager.checkEmail(sEmail).flatMap(new Function<BooleanResult, Observable<BooleanResult>>() {
                @Override
                public Observable<BooleanResult> apply(BooleanResult r) throws Exception {
                    XLog.dbg("is email valid:" + r.getMsg());
                    if (r.isResult()) {
                        XLog.dbg("send " + sEmail);
                        return panelUserManager.sendEmailCapthca(sEmail);
                    }
                    else {
                        XLog.error("send email captcha error, " + r.getMsg());
                        // When the server rejects the email with this exact message, the case is
                        // turned into EmailExistException. Any other rejection shows
                        // send_captcha_failed here.
                        if ("邮箱已经注册".equals(r.getMsg())) {
                            return Observable.error(new EmailExistException());
                        }
                        showTostOnUi(R.string.send_captcha_failed);
                    }
                    return null;
                }
            }).subscribe(new Observer<BooleanResult>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BooleanResult result) {
                    XLog.dbg("send email captcha: " + PanelUserManager.gsonToString(result));
                    if (result.isResult()) {
                        showTostOnUi(R.string.send_success);
                        // Locks the button for 60 seconds. The update after the timer starts shows
                        // 60S at once, before the first tick.
                        sCaptchaTime = 60;
                        countdownCaptchaTime();
                        updateSendCaptchaBtn();
                    } else {
                        showTostOnUi(R.string.send_failed);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    XLog.error("send email captcha", e);
                    // Any failure clears the countdown so the user can request another captcha
                    // right away.
                    sCaptchaTime = 0;
                    updateSendCaptchaBtn();

                    // a null from the mapping function has already shown its own toast
                    if (!(e instanceof NullPointerException)) {
                        if (e instanceof EmailExistException) {
                            showTostOnUi(R.string.email_exist);
                        } else {
                            showTostOnUi(R.string.server_error);
                        }
                    }
                }

                @Override
                public void onComplete() {

                }
            });

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        mView.findViewById(R.id.register_confirm).setOnClickListener((v) -> {
            if (etEmail.getText().toString().isEmpty()) {
                showTost(R.string.email_cannot_be_empty);
            }

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        btnConfirm.setOnClickListener((v) -> {

            if (mPanelManager == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            final PanelUserManager panelUserManager = mPanelManager.getPanelUserManager();
            if (panelUserManager == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            // Passwords are compared only here; checkEditText checks their lengths but not whether
            // they match.
            if (sPassword.isEmpty() || sConfirmPassword.isEmpty()) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            if (sPassword.equals(sConfirmPassword) == false) {
                showTost(R.string.password_do_not_match);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            // registerByEmail blocks, so it runs on a new thread and reports its result through
            // showTostOnUi.
            Utils.runInNewThread( (o) -> {
                try {
                    if (panelUserManager.registerByEmail(sEmail, sPassword, sCaptcha)) {
                        showTostOnUi(R.string.resgiter_success);
                        panelUserManager.sendRegisterEvent();
                    } else {
                        showTostOnUi(R.string.register_failed);
                        XLog.dbg("register error: " + panelUserManager.getErrorInfo());
                    }
                }
                catch (Exception e) {
                    XLog.error("register error", e);
                    showTostOnUi(R.string.register_failed);
                }
            });

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // Restores the captcha button for the rebuilt view. If an earlier instance left a
        // countdown running, its timer is replaced by a fresh one that drives this view's button.
        updateSendCaptchaBtn();
        if (sCaptchaTime > 0) {
            if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                mTimereDisposable.dispose();
            }
            mTimereDisposable = null;
            countdownCaptchaTime();
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the timer is stopped. sCaptchaTime keeps the remaining seconds, so the next view
        // resumes the countdown from that value.
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            mTimereDisposable.dispose();
        }
    }

}
