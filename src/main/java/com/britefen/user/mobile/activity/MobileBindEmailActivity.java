/*
 * Screen for binding an email address to the signed-in account, or unbinding the one already
 * bound. On create it loads the account's mobile number and asks whether an email is bound,
 * switching the page into unbind mode only when a non-empty mobile is known. Text edits keep the
 * email and captcha fields in sync, the captcha button sends a code and starts a 60-second
 * countdown, and confirm sends the captcha check to EmailCaptchaCheckObserver, whose follow-up
 * ends in saveEmailBinding. The unbinding flag decides whether saveEmailBinding sends the typed
 * email or an empty one.
 */
package com.britefen.user.mobile.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MobileBindEmailActivity extends BaseActivity {
    private TextView bindTitle = null;
    private EditText emailInput = null;
    private EditText captchaInput = null;
    /**
     * Kept equal to the input fields by onInputChanged and read by sendCaptcha, onConfirmClick,
     * saveEmailBinding and both observer classes; both unbind paths overwrite email with an empty
     * string.
     */
    String email = "";
    String captcha = "";
    private Button confirmButton = null;
    private boolean emailFormatValid = true;
    private TextView getCaptchaButton = null;
    private TextView sendStateView = null;
    private TextView userInfoText;
    private ViewGroup rootView = null;
    /**
     * Set once, when the activity object is built and before onCreate runs; loadMobile,
     * checkEmailBinding and saveEmailBinding use it without a null check.
     */
    PanelManager panelManager=getActivatedPanelManager();
    /**
     * True only while the page shows a bound email and a non-empty mobile is known; it turns
     * confirm into an unbind request.
     */
    Boolean unbinding=false;
    /**
     * Assigned by loadMobile and checkEmailBinding; the unbind failure path in saveEmailBinding
     * reads this field rather than doing a fresh lookup.
     */
    PanelUserManager panelUserManager=null;
    /*外层类的引用可以存在于内层类里面,但是内层类不能定义static成员,所以如果要写成线程类,记得申明为static*/
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The empty-string prefix turns msg.obj into text, so a null obj shows as the word
            // null.
            sendStateView.setText("" + msg.obj);
            super.handleMessage(msg);
        }
    };
    /**
     * Filled asynchronously by loadMobile; showBound treats null or empty as no mobile, which
     * leaves the bound email read-only.
     */
    String mobile;
    /**
     * 重发计时
     */
    class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCaptchaButton.setText(getResources().getText(R.string.resend));
            // Clearing the flag lets onInputChanged enable the button again on the next edit.
            isCountingDown = false;
            getCaptchaButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCaptchaButton.setEnabled(false);
            // Integer division truncates, so 59400 ms left shows as 59s.
            getCaptchaButton.setText(millisUntilFinished / 1000 + "s");
        }
    }

    private ResendTimer resendTimer;
    private boolean isCountingDown = false;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            onInputChanged();
        }
    };

    /**
     * 发送验证码到邮箱
     */
    private void sendCaptcha() {
        // A missing manager or user manager makes the click do nothing.
        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) return;
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) return;
        // Checked again on each send. An invalid address sends nothing, shows no message and starts
        // no countdown.
        emailFormatValid = Utils.isEmailFormat(email);
        if (emailFormatValid) {
            // The countdown starts before the request, so the button stays locked for the full
            // minute even if sending fails.
            resendTimer.start();
            isCountingDown = true;
            panelUserManager.sendEmailCapthcaNo(email).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BooleanResult value) {

                            // Success clears the activated state. Failure marks the view activated
                            // and shows the server's own message.
                            if (value.isResult()) {
                                sendStateView.setActivated(false);
                                postSendStateResource(R.string.sent_capthca_to_email);
                            } else {
                                sendStateView.setActivated(true);
                                postSendStateText(value.getMsg());
                                Log.e("booleanResult",""+value.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A NullPointerException leaves the view unchanged; other errors mark
                            // it activated and show a generic failure.
                            if (!(e instanceof NullPointerException)) {
                                sendStateView.setActivated(true);
                                XLog.error("send sms captcha", e);
                                postSendStateResource(R.string.failed_to_send_capthca);
                            }
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }

    }


    /**
     * Shared by every checkBound call, including those from MobileBindHonorActivity, so each
     * call's emission replaces the previous one's result.
     */
    public static Boolean honorBound=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_bind_email_layout);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        // Called before the views are looked up; it only writes mobile, which showBound reads
        // later.
        loadMobile();
        emailInput = findViewById(R.id.email);
        userInfoText=findViewById(R.id.user_info_text);
        bindTitle=findViewById(R.id.bind_email_tittle);
        captchaInput = findViewById(R.id.captcha);
        getCaptchaButton = findViewById(R.id.get_captcha);
        sendStateView = findViewById(R.id.send_state);
        confirmButton = findViewById(R.id.replace_confirm);
        emailInput.addTextChangedListener(textWatcher);
        captchaInput.addTextChangedListener(textWatcher);
        getCaptchaButton.setEnabled(false);
        confirmButton.setEnabled(false);
        // 60000 ms in total with 1000 ms ticks makes the button count down once per second from
        // about 60s; the timer must exist before the captcha button can be clicked.
        resendTimer = new ResendTimer(60000, 1000);
        getCaptchaButton.setOnClickListener(this::onCaptchaClick);
        // Runs after every view is assigned, because the bound and unbound handlers write to them;
        // its return value is ignored.
        checkEmailBinding();
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    /**
     * Confirm is disabled on every edit and re-enabled only when both fields are non-empty. The
     * captcha button needs only an email, unless the countdown is running, and once enabled it is
     * never disabled here, so clearing the email leaves it on.
     */
    private void onInputChanged() {
        // Both fields are re-read on every edit to either input, including programmatic setText
        // calls such as the one in showBound.
        email = emailInput.getText().toString();
        captcha = captchaInput.getText().toString();
        confirmButton.setEnabled(false);
        if (email.isEmpty()) {
            return;
        }
        if (!isCountingDown) {
            getCaptchaButton.setEnabled(true);
        }
        if (captcha.isEmpty()) {
            return;
        }
        confirmButton.setEnabled(true);
    }


    public void loadMobile() {
        panelUserManager = panelManager.getPanelUserManager();
        // Subscribes without a scheduler, so onNext runs on whatever thread the observable emits
        // on; a failure leaves mobile null.
        Observable<StringResult> userMobile = panelUserManager.getUserMobile(panelUserManager.getId());
        userMobile.subscribe(new Observer<StringResult>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(StringResult value) {
                 mobile=value.getResult();
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("Mobile",e);
            }

            @Override
            public void onComplete() {

            }
        });

    }
    private boolean checkEmailBinding() {
        panelUserManager = panelManager.getPanelUserManager();
        String userMobile = panelUserManager.getMobile();
        String userEmail = panelUserManager.getEmail();
        // userMobile and userEmail are read once here; showBound displays this userEmail, not any
        // later value.
        Observable<BooleanResult> booleanResultObservable = panelUserManager.isBindEmail();
        booleanResultObservable.subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BooleanResult value) {
                XLog.dbg("isBindEmail:" + value.isResult());
                if (value.isResult()) {
                    // Both outcomes are applied on the UI thread, because they change view state.
                    Utils.runInUIThread(object -> showBound(userEmail, object));
                } else {
                    Utils.runInUIThread(o -> showUnbound(o));
                }

            }

            @Override
            public void onError(Throwable e) {
                XLog.error("isBindEmail", e);
            }

            @Override
            public void onComplete() {

            }

            private void showUnbound(Object object) throws Exception {
                emailInput.setEnabled(true);
                unbinding=false;
            }

            private void showBound(String userEmail, Object object) throws Exception {
                // setText fires the text watcher, so onInputChanged copies this address into email
                // and may enable the captcha button before the lines below adjust the controls.
                emailInput.setText(userEmail);
                bindTitle.setText(R.string.bind_ea);
                userInfoText.setText(R.string.unbind_email);
                emailInput.setEnabled(false);
                captchaInput.setEnabled(false);
                confirmButton.setEnabled(false);
                // With a known mobile the page becomes an unbind form, with captcha entry and
                // confirm enabled; without one every control stays off, so the bound email cannot
                // be removed here.
                if (mobile != null && !mobile.equals("")) {
                    getCaptchaButton.setEnabled(true);
                    captchaInput.setEnabled(true);
                    confirmButton.setEnabled(true);
                    unbinding = true;
                }else{
                    getCaptchaButton.setEnabled(false);
                    confirmButton.setEnabled(false);
                    captchaInput.setEnabled(false);
                    unbinding=false;
                }
            }

        });
        // Returns the flag as it stands when subscribe returns, which reflects this query only if
        // it emitted synchronously.
        return unbinding;
    }




    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from writing to the captcha button once the activity is
        // destroyed.
        resendTimer.cancel();
        super.onDestroy();
    }

    private void onBackClick(View v) {
        resendTimer.cancel();
        finish();
    }

    private void onCaptchaClick(View view) {
        sendCaptcha();
    }

    private void onConfirmClick(View view) {
        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null|| panelManager.getPanelUserManager()==null) {
            return;
        }
        // In unbind mode the captcha check is sent with an empty email.
        if(unbinding){
            email="";
        }
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        // The current mobile and email are captured here and handed to the observer;
        // BindResultObserver uses them to choose between the password screen and a plain return.
        String userMobile = panelUserManager.getMobile();
        String userEmail=panelUserManager.getEmail();
        panelUserManager.checkEmailCaptchaNo(email,captcha).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new EmailCaptchaCheckObserver(this, panelUserManager, userEmail, userMobile));

    }



    private void setSendStateText(String text, Object object) throws Exception {
        sendStateView.setText(text);
    }

    private void setSendStateResource(int resourceId, Object object) throws Exception {
        sendStateView.setText(resourceId);
    }

    final void saveEmailBinding() {
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        // Unbinding sends an empty email so the server clears the address, and that same empty
        // string is then stored locally and in the profile.
        if(unbinding){
            email="";
            XLog.dbg("解绑===========");
        }
        // Work runs on the IO scheduler and results come back on the main thread, so the callbacks
        // can touch views directly.
        panelUserManager.setEmail(email, captcha).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BooleanResult value) {
                if(value.isResult()){
                    if (unbinding) {
                        showTost(R.string.unbind_email_success);
                    } else {
                        showTost(R.string.bind_email_success);
                    }
                    // The local copy and the analytics profile are updated only after the server
                    // reports success.
                    panelManager.getPanelUserManager().setLocalEmail(email);
                    SensorsCollection.Companion.profileSet("email", email);

                }else{
                    sendStateView.setActivated(true);
                    if (unbinding) {
                        /*继续提示邮箱账号解绑失败*/
                        postSendStateResource(R.string.unbind_email_failed);
                        // The || chain stops at the first method that reports bound, checking
                        // mobile, Huawei, Honor and WeChat in that order. If none reports bound,
                        // the toast says email is the only login method left; each check reads the
                        // shared static flag described at checkBound.
                        if(checkBound(MobileBindEmailActivity.this.panelUserManager.isBindMobile())||checkBound(MobileBindEmailActivity.this.panelUserManager.isBindHuaWei())
                        || checkBound(MobileBindEmailActivity.this.panelUserManager.isBindHonor())|| checkBound(MobileBindEmailActivity.this.panelUserManager.isBindWechat())){
                            /*邮箱解绑检查手机，华为，荣耀,微信是否绑定作为登录方式。至少保留一种登录方式*/
                            showTost(R.string.unbind_email_failed);
                        }else{
                            showTost(R.string.unbind_failed_email_only);
                        }
                    } else {
                        /*绑定邮箱账号失败*/
                        showTost(R.string.bind_email_failed);

                        postSendStateResource(R.string.bind_email_failed);
                    }

                }
            }

            @Override
            public void onError(Throwable e) {
                // An error shows the same toast and status text as a false reply, but when
                // unbinding it skips the other-method check.
                XLog.error("setEmail", e);
                sendStateView.setActivated(true);
                if (unbinding) {
                    showTost(R.string.unbind_email_failed);
                    postSendStateResource(R.string.unbind_email_failed);
                } else {
                    showTost(R.string.bind_email_failed);
                    postSendStateResource(R.string.bind_email_failed);
                }
            }

            @Override
            public void onComplete() {

            }
        });

    }

    final void postSendStateResource(int resourceId) {
        // Both post helpers route through Utils.runInUIThread so callers on any thread can update
        // the status view; the lambda's argument is ignored.
        Utils.runInUIThread(object -> setSendStateResource(resourceId, object));
    }

    private void postSendStateText(String text) {
        Utils.runInUIThread(object -> setSendStateText(text, object));
    }
    /*订阅绑定查询，返回最近一次记录的绑定结果*/
    public static Boolean checkBound(Observable<BooleanResult> booleanResultObservable){
        // Each emission overwrites the static honorBound, and an error leaves it as it was.
        // Because the value is returned right after subscribe, a query that has not yet emitted
        // returns the previous caller's result, or false before any call has emitted.
        booleanResultObservable.subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BooleanResult value) {
                XLog.dbg("098776"+value.isResult());
                if(value.isResult()){
                    honorBound=true;

                }else{
                    honorBound=false;
                }

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        return honorBound;

    }

}
