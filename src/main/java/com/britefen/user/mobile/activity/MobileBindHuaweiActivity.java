/*
 * Shows whether the signed-in user's Huawei account is linked and lets the user link or unlink it.
 * refreshBindState asks the server through the user manager, then sets the button text, the info
 * text and the isBound flag. The button starts Huawei sign-in, and its result comes back to
 * onActivityResult. On request code 8881 a successful sign-in moves to a new thread, where
 * bindHuaweiAccount sends the account's union ID to bindHuaWei. The success or failure message is
 * chosen by the isBound value read at that start, and UI work from the callbacks goes through
 * Utils.runInUIThread.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.result.AuthAccount;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.pay.HuaweiPay;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class MobileBindHuaweiActivity extends BaseActivity {

    /**
     * Read once at construction. bindHuaweiAccount fetches the panel manager again and checks it
     * for null instead.
     */
    PanelManager panelManager=BaseActivity.getActivatedPanelManager();
    private PanelUserManager panelUserManager = null;
    private TextView userInfoText;
    private TextView stateView;
    private Button bindButton;
    /**
     * Set by refreshBindState: true after the server reports no Huawei link, false after it
     * reports one. bindHuaweiAccount reads it as wasBound to pick its wording.
     */
    Boolean isBound=false;
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_honor_huawei);
        bindButton=(Button) findViewById(R.id.bind_or_not);
        userInfoText=(TextView) findViewById(R.id.user_info_text);
        stateView =(TextView) findViewById(R.id.state);
        findViewById(R.id.back).setOnClickListener(view -> onBackClick(view));
        BaseActivity.getActivatedPanelManager();

        // Sets the labels before the click listener exists, although the server's answer may
        // arrive later.
        refreshBindState();

        bindButton.setOnClickListener(view -> onBindClick(view));
    }

    // 查询华为账号绑定状态，更新按钮文字
    private boolean refreshBindState() {
        // Keeps the user manager in a field, because showUnbindFailed later reads the other link
        // states through it.
        panelUserManager = panelManager.getPanelUserManager();
        panelUserManager.isBindHuaWei().subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable disposable) {}

            @Override
            public void onNext(BooleanResult booleanResult) {
                XLog.dbg("isBindHuaWei:"+booleanResult.isResult());
                // A true result shows the bind_hh label and sets isBound to false. A false result
                // shows unbind_hh and sets isBound to true.
                if (booleanResult.isResult()){//检查账号是否被绑定 如果绑定修改文字状态
                    Utils.runInUIThread(o -> showBound(o));
                    isBound=false;
                } else{
                    Utils.runInUIThread(o -> showUnbound(o));
                    isBound=true;
                }
            }

            private void showBound(Object o) throws Exception {
                bindButton.setText(R.string.bind_hh);
                userInfoText.setText(R.string.unbind_huawei);
            }

            private void showUnbound(Object o) throws Exception {
                bindButton.setText(R.string.unbind_hh);
                userInfoText.setText(R.string.bind_huawei);
            }

            @Override
            public void onError(Throwable t) {
                XLog.error("isBindHuaWei", t);
            }

            @Override
            public void onComplete() {
            }
        });
        // Returns whatever isBound holds when subscribe returns; the callers here ignore the
        // value.
        return isBound;
    }

    @SensorsDataInstrumented
    private void onBackClick(View v) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onBindClick(View v) {
        // The sign-in result arrives in onActivityResult, which handles request code 8881.
        HuaweiPay.Companion.login(this);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, so the labels and isBound are refreshed before any binding
        // starts.
        refreshBindState();
        if (requestCode == 8881) {
            try {
                XLog.dbg("华为账号绑定"+requestCode+resultCode+data);
                Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
                if (authAccountTask.isSuccessful()) {
                    // The network bind runs off the UI thread, and the task is captured so the new
                    // thread can read its result.
                    Utils.runInNewThread(o -> bindHuaweiAccount(authAccountTask, o));
                } else {
                    // The task's exception is cast to ApiException to log its status code. Any
                    // exception here, including a failed cast, is swallowed by the surrounding
                    // catch.
                    String error = "sign in failed:" + ((ApiException) authAccountTask.getException()).getStatusCode();
                    Log.e("paint", error);
                }
            } catch (Exception e) {
            }
        } else {
            // Any other request code finishes the screen only when the result is RESULT_OK.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    private void bindHuaweiAccount(Task<AuthAccount> authAccountTask, Object o) throws Exception {
        try {
            // Snapshot taken before the request, so a later update of isBound cannot change which
            // message is shown.
            final boolean wasBound = isBound;
            String openId = authAccountTask.getResult().getUnionId();
            XLog.dbg("华为OpenId"+openId);
            PanelManager panelManager = BaseActivity.getActivatedPanelManager();
            // With no active panel manager, the bind is skipped and no message appears.
            if (panelManager == null) {
                return;
            }
            // 绑定华为账号到用户
            panelManager.getPanelUserManager().bindHuaWei(openId).subscribe(new Observer<BooleanResult>() {
                @Override
                public void onNext(BooleanResult value) {
                    // Sent for both success and failure, before the result is inspected.
                    panelManager.getPanelUserManager().sendUserDismissEvent();
                    // A null value counts as a failure.
                    if (value != null && value.isResult()) {
                        if (wasBound){
                            Utils.runInUIThread(o1 -> showBindSuccess(o1));
                        } else{
                            Utils.runInUIThread(o1 -> showUnbindSuccess(o1));
                        }
                        // Posted after the message so the toast is queued before finish. The
                        // screen closes only on success.
                        Utils.runInUIThread(o1 -> finishActivity(o1));
                    } else {
                        if (wasBound){
                            Utils.runInUIThread(o1 -> showBindFailed(o1));
                        } else{
                            Utils.runInUIThread(o1 -> showUnbindFailed(o1));
                        }
                    }
                }

                private void showBindSuccess(Object o1) throws Exception {
                    stateView.setText(R.string.bind_huawei_success);
                    showTostOnUi(R.string.bind_huawei_success);
                }

                private void showUnbindSuccess(Object o1) throws Exception {
                    stateView.setText(R.string.unbind_hauwei_success);
                    showTostOnUi(R.string.unbind_hauwei_success);
                }
                private void finishActivity(Object o1) throws Exception {
                    finish();
                }

                private void showBindFailed(Object o1) throws Exception {
                    stateView.setText(R.string.bind_huawei_failed);
                    showTostOnUi(R.string.bind_huawei_failed);
                }

                private void showUnbindFailed(Object o1) throws Exception {
                    // Checks the other links: mobile, Honor, email and WeChat. If any is bound,
                    // the general failure toast is shown; otherwise the message says Huawei is the
                    // only linked account.
                    boolean isUnbindSuccess = MobileBindEmailActivity.checkBound(panelUserManager.isBindMobile())
                            || MobileBindEmailActivity.checkBound(panelUserManager.isBindHonor())
                            || MobileBindEmailActivity.checkBound(panelUserManager.isBindEmail())
                            || MobileBindEmailActivity.checkBound(panelUserManager.isBindWechat());
                    if (isUnbindSuccess){//判断有没有绑定其它帐号
                        showTostOnUi(R.string.unbind_huawei_failed);
                    }else{//判断是不是最后一个绑定的帐号
                        showTost(R.string.unbind_failed_huawei_only);
                    }
                    stateView.setText(R.string.unbind_huawei_failed);
                }

                @Override
                public void onSubscribe(Disposable disposable) {}

                @Override
                public void onError(Throwable e) {
                    // Errors are only logged, so no text or toast is shown and the screen stays
                    // open.
                    XLog.error("bindHuaWei", e);
                }

                @Override
                public void onComplete() {}
            });
        } catch (Exception e) {
        }
    }

}
