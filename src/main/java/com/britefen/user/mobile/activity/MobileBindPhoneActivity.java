/*
 * Lets the user bind a mobile number to the account, or release the bound one, by confirming an
 * SMS captcha. onCreate starts loadMobile, builds the views and the 60-second resend timer, and
 * then checkBindState picks bind or unbind mode through isBound. Typing in either field runs
 * updateButtons through textWatcher. The captcha button calls sendCaptcha, and confirm calls
 * verifyCaptcha, whose result passes through SmsCaptchaVerifyCallback and AccountCheckCallback to
 * bindMobile, which sends phone and captcha to setMobile. Those callbacks read and write the
 * package-visible phone, captcha, isBound, sendStateText and handler fields.
 */
package com.britefen.user.mobile.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.sensors.SensorsCollection;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.StringResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MobileBindPhoneActivity extends BaseActivity {
    /**
     * Taken at construction. checkBindState, loadMobile and bindMobile use it without a null
     * check, while verifyCaptcha and sendCaptcha fetch their own manager and check it.
     */
    PanelManager panelManager=BaseActivity.getActivatedPanelManager();
    /**
     * Filled asynchronously by loadMobile and null until its result arrives.
     */
    String mobileFromServer;
    // 当前用户手机号
    String mobile;
    /**
     * Copy of mobileFromServer taken in onCreate and onMobileBound. It is shown only when mobile
     * is null.
     */
    private String savedMobile;
    PanelUserManager panelUserManager = null;
    private ViewGroup container = null;
    private EditText phoneEdit = null;
    private TextView userInfoText;
    private TextView titleText = null;
    private EditText captchaEdit = null;
    /**
     * Refreshed from the edit fields by updateButtons and read by the callbacks. In isBound mode
     * it is set to an empty string before the captcha check and before the bind.
     */
    String phone= "";
    String captcha = "";
    private Button confirmButton = null;
    private boolean isPhoneValid = true;
    private TextView getCaptchaButton = null;
    TextView sendStateText = null;
    String lastMessage = "";
    /**
     * True only after onMobileBound finds a bound number and a non-empty email. In that mode
     * verifyCaptcha and bindMobile send an empty phone, which is the unbind request.
     */
    Boolean isBound = false;
    /**
     * Attached to both edit fields, so any change re-runs updateButtons.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            updateButtons();
        }
    };

    /**
     * Caches mobile and email from the user manager at call time. The email captured here decides
     * later whether unbinding is allowed.
     */
    private boolean checkBindState() {
        panelUserManager = panelManager.getPanelUserManager();
        mobile=panelUserManager.getMobile();
        final String email = panelUserManager.getEmail();
        panelUserManager.isBindMobile().subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable disposable) {}

            @Override
            public void onNext(BooleanResult booleanResult) {
                XLog.dbg("isBindPhone:"+booleanResult.isResult());
                // 如果已经绑定手机显示解绑UI，否则显示绑定UI
                if (booleanResult.isResult()){
                    // The email passed in is the value read when checkBindState ran, not a fresh
                    // one.
                    Utils.runInUIThread(o -> onMobileBound(email, o));
                } else {
                    Utils.runInUIThread(o -> onMobileUnbound(o));
                }
            }

            private void onMobileBound(String email, Object o) throws Exception {
                // mobileFromServer comes from loadMobile(). While it is still null, the number
                // cached by the user manager is shown.
                savedMobile = mobileFromServer;
                if (mobileFromServer != null) {
                    mobile = mobileFromServer;
                }
                if (mobile!=null) {
                    // Setting the text fires textWatcher, so updateButtons runs now. The
                    // setEnabled calls below come after it and decide the final state.
                    phoneEdit.setText(mobile);
                } else {
                    phoneEdit.setText(savedMobile);
                }
                titleText.setText(R.string.bind_ph);
                userInfoText.setText(R.string.unbind_phone);
                phoneEdit.setEnabled(false); // 如果是绑定框立马添加已经登录的手机号,并且取消可编辑状态！
                captchaEdit.setEnabled(false);
                confirmButton.setEnabled(false);
                // With an empty email, the captcha field and both buttons stay disabled, so the
                // bound number cannot be released from this screen, and isBound stays false.
                if (!email.equals("")) {
                    getCaptchaButton.setEnabled(true);
                    captchaEdit.setEnabled(true);
                    confirmButton.setEnabled(true);
                    isBound = true;
                } else {
                    getCaptchaButton.setEnabled(false);
                    captchaEdit.setEnabled(false);
                    isBound = false;
                }
            }

            private void onMobileUnbound(Object o) throws Exception {
                // In the unbound case the phone stays editable and isBound is false, so confirm
                // binds the typed number.
                getCaptchaButton.setEnabled(true);
                confirmButton.setEnabled(true);
                isBound = false;
            }

            @Override
            public void onError(Throwable t) {
                XLog.error("isBindPhone", t);
            }

            @Override
            public void onComplete() {
            }
        });
        // Returns isBound as it stands when subscribe returns; onCreate ignores the value.
        return isBound;
    }
    @SensorsDataInstrumented
    private void onBackClick(View v) {
        // Cancelled first so onTick stops changing the button once the screen closes.
        countDownTimer.cancel();
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onGetCaptchaClick(View v) {
        sendCaptcha();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onConfirmClick(View v) {
        verifyCaptcha();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Confirm is enabled only when both fields are non-empty. The captcha button is enabled once
     * the phone is non-empty, unless the countdown is running.
     */
    private void updateButtons() {
        phone = phoneEdit.getText().toString();
        captcha = captchaEdit.getText().toString();

        // Disabled first, so each early return below leaves confirm off. For example, a non-empty
        // phone with an empty captcha enables only the captcha button.
        confirmButton.setEnabled(false);

        if (phone.isEmpty()) {
            return;
        }

        // Skipped while the countdown runs, so typing cannot re-enable resend early; onFinish
        // enables it.
        if (!isCountingDown) {
            getCaptchaButton.setEnabled(true);
        }

        if (captcha.isEmpty()) {
            return;
        }

        confirmButton.setEnabled(true);
    }

    private void verifyCaptcha() {
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        // Without an active manager or user manager, confirm does nothing.
        if (panelManager == null || panelManager.getPanelUserManager() == null) {
            return;
        }

        // Unbind mode clears phone before the check, so the captcha is checked with an empty
        // number.
        if (isBound){//==true代表是解绑 设置phone为空
            phone = "";
        }

        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        // Snapshots mobile and email here; AccountCheckCallback compares these copies with null to
        // choose its path.
        String mobile=panelUserManager.getMobile();
        String email = panelUserManager.getEmail();
        // Results arrive on the main thread, so the callbacks can update views directly.
        panelUserManager.checkSmsCaptcha(phone, captcha).observeOn(AndroidSchedulers.mainThread()).subscribe(new SmsCaptchaVerifyCallback(this, panelUserManager, email, mobile));
    }

    /**
     * An invalid number returns silently: no text is shown and the timer does not start.
     */
    private void sendCaptcha() {
        // The 60-second countdown starts only after the manager and number checks pass.
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if (panelManager == null) {
            return;
        }

        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if(panelUserManager == null){
            return;
        }

        isPhoneValid = Utils.isPhoneNumber(phone);
        if (!isPhoneValid) {
            return;
        }

        // The timer starts before the request, so it runs its full 60 seconds whether or not the
        // send succeeds.
        countDownTimer.start();
        isCountingDown = true;
        // The request is sent on the IO scheduler and observed on the main thread.
        panelUserManager.sendSmsCaptchaNoCheck(phone).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(BooleanResult value) {
                if (value.isResult()) {
                    // Success clears the activated state that each failure path sets on the state
                    // text.
                    sendStateText.setActivated(false);
                    Utils.runInUIThread(o -> onSendDone(o));
                } else {
                    sendStateText.setActivated(true);
                    String msg = value.getMsg();
                    // A server message starting with this prefix is replaced by the localized
                    // resource text; any other message is shown as received.
                    if (msg.startsWith("该手机号已经被注册")) {
                        msg = getApplicationContext().getResources().getString(R.string.mobile_already_register_try_login_mobile);
                    }

                    String finalMsg = msg;
                    Utils.runInUIThread(o -> showSendMessage(finalMsg, o));
                    XLog.error("bind mobile: " + msg);
                }
            }

            private void onSendDone(Object o) throws Exception {
                sendStateText.setText(R.string.send_captcha_done);
            }

            private void showSendMessage(String msg, Object o) throws Exception {
                sendStateText.setText(msg);
            }

            @Override
            public void onError(Throwable error) {
                // A NullPointerException leaves the state text untouched, and the countdown keeps
                // running.
                if (error instanceof NullPointerException) {
                    return;
                }

                sendStateText.setActivated(true);
                Utils.runInUIThread(o -> onSendFailed(o));
            }

            private void onSendFailed(Object o) throws Exception {
                sendStateText.setText(R.string.send_captcha_failed);
            }

            @Override
            public void onComplete() {
            }
        });
    }
    /**
     * Only stores the server's number in mobileFromServer; nothing on screen changes when it
     * arrives.
     */
    public void loadMobile(){
        panelUserManager = panelManager.getPanelUserManager();
        panelUserManager.getUserMobile(panelUserManager.getId()).subscribe(new Observer<StringResult>() {
            @Override
            public void onSubscribe(Disposable disposable) {}

            @Override
            public void onNext(StringResult stringResult) {
                mobileFromServer=stringResult.getResult();
            }

            @Override
            public void onError(Throwable t) {
                XLog.error("Mobile", t);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Reached from AccountCheckCallback after the captcha and account checks. In isBound mode the
     * empty phone asks setMobile to release the number.
     */
    public void bindMobile() {
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (isBound) {
            phone = "";
        }
        panelUserManager.setMobile(phone, captcha).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(BooleanResult value) {
                if (value.isResult()) {
                    if (isBound) {
                        showToast(R.string.unbind_mobile_success);
                    } else {
                        showToast(R.string.bind_mobile_success);
                    }

                    // Records the phone that was sent, which is an empty string after an unbind.
                    SensorsCollection.Companion.profileSet("phone", phone);
                } else {
                    sendStateText.setActivated(true);
                    Utils.runInUIThread(o -> showBindError(value, o));
                }
            }

            private void showBindError(BooleanResult value, Object o) throws Exception {
                if (isBound) {
                    // Uses the field set by checkBindState, not the local manager above.
                    PanelUserManager userManager = MobileBindPhoneActivity.this.panelUserManager;
                    // Checks email, Huawei, email again and WeChat. If any is bound, the unbind
                    // failure text is shown; otherwise the message says the phone is the only
                    // linked account.
                    boolean isUnbindSuccess = MobileBindEmailActivity.checkBound(userManager.isBindEmail())
                            || MobileBindEmailActivity.checkBound(userManager.isBindHuaWei())
                            || MobileBindEmailActivity.checkBound(userManager.isBindEmail())
                            || MobileBindEmailActivity.checkBound(userManager.isBindWechat());
                    if (isUnbindSuccess){//判断有没有绑定其它帐号
                        sendStateText.setText(R.string.unbind_mobile_failed);
                    }else{//判断是不是最后一个绑定的帐号
                        showTost(R.string.unbind_failed_phone_only);
                    }

                }else{
                    // A failed bind shows the fixed failure text whatever the server returned.
                    sendStateText.setText(R.string.bind_mobile_failed);
                }
                XLog.dbg("cccc"+value.isResult());
            }

            // Errors are logged and the failure text is shown.
            @Override
            public void onError(Throwable e) {
                XLog.error("bind mobile", e);
                sendStateText.setActivated(true);
                // Unlike the onNext failure path, this one does not look at the other linked
                // accounts.
                sendStateText.setText(isBound ? R.string.unbind_mobile_failed : R.string.bind_mobile_failed);
            }

            @Override
            public void onComplete() {}
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadMobile starts before the layout is set, and onMobileBound reads its answer again
        // later.
        loadMobile();
        savedMobile=mobileFromServer;
        if (mobileFromServer!=null && !mobileFromServer.equals("")) {
            phoneEdit.setText(savedMobile);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_bind_phone_layout);
        findViewById(R.id.back).setOnClickListener(view -> onBackClick(view));
        titleText=findViewById(R.id.bind_phone_tittle);
        phoneEdit = findViewById(R.id.phone);
        userInfoText=(TextView) findViewById(R.id.user_info_text);
        captchaEdit = findViewById(R.id.captcha);
        getCaptchaButton = (TextView) findViewById(R.id.get_captcha);
        sendStateText = findViewById(R.id.send_state);
        confirmButton = (Button) findViewById(R.id.replace_confirm);
        phoneEdit.addTextChangedListener(textWatcher);
        captchaEdit.addTextChangedListener(textWatcher);
        // Both buttons stay disabled until checkBindState's answer or typing enables them.
        getCaptchaButton.setEnabled(false);
        confirmButton.setEnabled(false);
        // Counts 60 000 ms in total, with a tick every 1 000 ms.
        countDownTimer = new CaptchaCountDownTimer(60 * 1000, 1000);
        getCaptchaButton.setOnClickListener(view -> onGetCaptchaClick(view));
        // Runs after the views and the timer exist, because its callbacks change them.
        checkBindState();
        confirmButton.setOnClickListener(view -> onConfirmClick(view));
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching views after destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
    /**
     * Created in onCreate and cancelled by the back button and by onDestroy.
     */
    private CaptchaCountDownTimer countDownTimer;
    /**
     * Set true in sendCaptcha and false in onFinish. updateButtons reads it to keep resend off
     * while counting.
     */
    private boolean isCountingDown = false;
    class CaptchaCountDownTimer extends CountDownTimer {
        public CaptchaCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCaptchaButton.setEnabled(false);
            // Integer division drops the remainder, so 42 500 ms left shows "42s".
            getCaptchaButton.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the label, the flag and the button are all reset.
            getCaptchaButton.setText(MobileBindPhoneActivity.this.getResources().getText(R.string.resend));
            isCountingDown = false;
            getCaptchaButton.setEnabled(true);
        }
    }
    /**
     * Created with no Looper argument while the activity is built, so it runs on the main thread;
     * AccountCheckCallback.onError posts to it.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Concatenating with "" turns a null obj into the text "null".
            sendStateText.setText("" + msg.obj);
            super.handleMessage(msg);
        }
    };
}
