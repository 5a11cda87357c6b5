/*
 * Collects a phone number, SMS captcha and a password entered twice, and registers an account
 * through the panel user manager. Each text edit runs checkEditText, which caches the four field
 * values and enables the confirm button only when they pass basic checks. The confirm click then
 * compares the two passwords and calls register on a background thread. The captcha button sends
 * an SMS request and, on success, starts a one-second ticker that decrements the static
 * sCaptchaTime and redraws the button through updateSendCaptchaBtn. Because sCaptchaTime is static
 * it outlives the view, so onCreateView resumes a running cooldown and onDestroyView stops the
 * ticker.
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
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;
import io.reactivex.schedulers.Schedulers;

public class RegisterByMobileFragment extends BaseFragment {

    private ViewGroup mView = null;

    private EditText  etMobile = null;
    private EditText etCaptcha = null;
    private EditText etPassword = null;
    private EditText etConfirmPassword = null;

    private String sMobile = "";
    private String sCaptcha = "";
    private String sPassword = "";
    private String sConfirmPassword = "";

    private Button btnConfirm = null;

    /**
     * Handle of the running countdown ticker. A non-null, undisposed handle means a countdown is
     * active, and countdownCaptchaTime checks it so it does not start a second one.
     */
    private Disposable mTimereDisposable = null;
    /**
     * Seconds left in the captcha cooldown; zero or less means the send button may be enabled.
     * Being static, the value is shared by every instance and survives view recreation.
     */
    private static int sCaptchaTime = 0;

    private Button mSendCaptchaBtn = null;

    /**
     * Copies the four fields into the s* strings that the confirm click later reads. It then
     * enables the confirm button only if mobile and captcha are non-empty and both password
     * lengths lie between 6 and the manager's maximum, inclusive. The button is disabled first so
     * that each early return leaves it off; a 5-character password, for example, returns at the
     * length check. Whether the two passwords match is checked on confirm, not here.
     */
    private void checkEditText() {
        sMobile = etMobile.getText().toString();
        sCaptcha = etCaptcha.getText().toString();
        sPassword = etPassword.getText().toString();
        sConfirmPassword = etConfirmPassword.getText().toString();

        btnConfirm.setEnabled(false);

        if (sMobile.isEmpty()) {
            return;
        }

        if (sCaptcha.isEmpty()) {
            return;
        }

        int passLength = sPassword.length();
        if (passLength < 6 || passLength > mPanelManager.getPanelUserManager().getMAxPassword_length()) {
            return;
        }

        int confirmPassLength = sConfirmPassword.length();
        if (confirmPassLength < 6 || confirmPassLength > mPanelManager.getPanelUserManager().getMAxPassword_length()) {
            return;
        }

        btnConfirm.setEnabled(true);
    }

    /**
     * Starts the once-per-second ticker unless one is already active, so repeated calls never run
     * two timers that would each decrement sCaptchaTime.
     */
    private void countdownCaptchaTime() {
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            return;
        }

        // ticks once per second on the main thread until the captcha cooldown reaches zero
        Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Stored so that onNext, onError, onCreateView and onDestroyView can stop
                        // this ticker.
                        mTimereDisposable = disposable;
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                            mTimereDisposable.dispose();
                        }
                        mTimereDisposable = null;
                        // On failure the cooldown is cleared, so the button goes back to following
                        // phone-number validity.
                        sCaptchaTime = 0;
                        updateSendCaptchaBtn();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Example: after a successful send sets 60, the first tick shows "59S". On
                        // the sixtieth tick the value reaches 0, the button shows the get-captcha
                        // label, and the ticker is disposed.
                        --sCaptchaTime;
                        updateSendCaptchaBtn();
                        if (sCaptchaTime == 0) {
                            // The interval never completes by itself, so it must be disposed here.
                            // Nulling the handle lets a later send start a new countdown.
                            mTimereDisposable.dispose();
                            mTimereDisposable = null;
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().getApplicationContext();

        mView = (ViewGroup)inflater.inflate(R.layout.register_by_mobile
                , container, false);

        mView.findViewById(R.id.back).setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        btnConfirm = mView.findViewById(R.id.register_confirm);
        // Starts disabled; only checkEditText turns it on.
        btnConfirm.setEnabled(false);

        etMobile = mView.findViewById(R.id.register_mobile);
        Button getCaptcha = mView.findViewById(R.id.get_captcha);
        // Stays disabled until the watcher or updateSendCaptchaBtn sees a valid phone number
        // outside the cooldown.
        getCaptcha.setEnabled(false);

        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // Outside the cooldown the captcha button follows phone-number validity; every
                // edit also re-validates the whole form.
                if(Utils.isPhoneNumber(s.toString()) && sCaptchaTime <= 0) {
                    getCaptcha.setEnabled(true);
                } else {
                    getCaptcha.setEnabled(false);
                }

                checkEditText();
            }
        });

        etCaptcha = mView.findViewById(R.id.register_captcha);
        etCaptcha.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkEditText();
            }
        });

        etPassword = mView.findViewById(R.id.register_password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkEditText();
            }
        });

        etConfirmPassword = mView.findViewById(R.id.confirm_password);
        etConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkEditText();
            }
        });

        // Kept in a field so updateSendCaptchaBtn can reach the button from the countdown and
        // network callbacks.
        mSendCaptchaBtn = getCaptcha;
        getCaptcha.setOnClickListener(v -> {

            PanelManager panelManager = mPanelManager;
            if (panelManager == null) {
                return;
            }

            PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) {
                return;
            }

            // Sends what the field holds at click time, not the cached sMobile.
            String mobile = etMobile.getText().toString();

            userManager.sendSmsCaptcha(mobile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {

                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }

                        @Override
                        public void onError(Throwable t) {
                            XLog.error("get sms captcha", t);
                            showTostOnUi(R.string.send_captcha_failed);
                            // Resets the cooldown so the user can retry at once.
                            sCaptchaTime = 0;
                            updateSendCaptchaBtn();
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onNext(BooleanResult booleanResult) {
                            XLog.dbg("send captcha: " + userManager.gsonToString(booleanResult));
                            if (booleanResult.isResult()) {
                                // A 60-second cooldown starts only when the server reports
                                // success. countdownCaptchaTime does nothing if a ticker is
                                // already running.
                                sCaptchaTime = 60;
                                countdownCaptchaTime();
                                showTostOnUi(R.string.send_success);
                                updateSendCaptchaBtn();
                            } else {
                                String msg = booleanResult.getMsg();
                                // A failure whose message starts with this server prefix is shown
                                // as an already-registered number. Any other message, or a null
                                // one, gets the generic failure toast.
                                if (msg != null && msg.startsWith("该手机号已经被注册")) {
                                    showTostOnUi(R.string.mobile_exist);
                                } else {
                                    showTostOnUi(R.string.send_captcha_failed);
                                }
                            }
                        }
                    });
        });

        btnConfirm.setOnClickListener(v -> {

            PanelManager panelManager = mPanelManager;
            if (panelManager == null) {
                return;
            }

            PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) {
                return;
            }

            // Uses the values cached by the last checkEditText run rather than reading the fields
            // again.
            if (sPassword.isEmpty() || sConfirmPassword.isEmpty()) {
                return;
            }

            if (!sPassword.equals(sConfirmPassword)) {
                showTost(R.string.password_do_not_match);
                return;
            }

            // register is called off the main thread, so results are shown with showTostOnUi. On
            // success sendRegisterEvent notifies listeners; when it returns false, the manager's
            // error info is logged.
            Utils.runInNewThread(o -> {
                try {
                    boolean success = userManager
                            .register(sMobile, sPassword, sCaptcha);

                    if (success) {
                        showTostOnUi(R.string.resgiter_success);
                        userManager.sendRegisterEvent();
                    } else {
                        showTostOnUi(R.string.register_failed);
                        XLog.dbg("register error: " + userManager.getErrorInfo());
                    }
                } catch (Exception e) {
                    XLog.error("register error", e);
                    showTostOnUi(R.string.register_failed);
                }
            });
        });

        // Sets the button text and enabled state from the current cooldown before any tick
        // arrives.
        updateSendCaptchaBtn();

        // restart a cooldown that was still running when the view was recreated
        if (sCaptchaTime > 0) {
            // Any old handle is dropped first, because countdownCaptchaTime returns early while a
            // handle looks active.
            if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                mTimereDisposable.dispose();
            }
            mTimereDisposable = null;
            countdownCaptchaTime();
        }

        return mView;
    }

    /**
     * Posts the update to the UI thread because the ticker and network callbacks call it. During a
     * cooldown the button shows the remaining seconds, such as "42S", and stays disabled.
     * Otherwise it shows the get-captcha label and is enabled only for a valid phone number.
     */
    private void updateSendCaptchaBtn() {
        Utils.runInUIThread(obj -> {
            String mobile = etMobile.getText().toString();

            if (sCaptchaTime > 0) {
                mSendCaptchaBtn.setEnabled(false);
                mSendCaptchaBtn.setText(sCaptchaTime + "S");
            } else {
                mSendCaptchaBtn.setText(R.string.get_captcha);

                if(Utils.isPhoneNumber(mobile)) {
                    mSendCaptchaBtn.setEnabled(true);
                } else {
                    mSendCaptchaBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the ticker along with the view. sCaptchaTime keeps its remaining value, so a
        // recreated view resumes from it.
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            mTimereDisposable.dispose();
        }
    }
}
