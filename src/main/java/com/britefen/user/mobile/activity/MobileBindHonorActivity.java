/*
 * Screen that binds or unbinds a Honor account for the signed-in user. On create and again on
 * every activity result it queries the binding state, updates the button and info text, and
 * records the outcome in honorBound. The button starts the Honor sign-in; a successful sign-in
 * result for request code 1001 is parsed and passed to bindHonorAccount on a new thread, which
 * sends the account's openId to bindHonor and reports the result. Which success or failure message
 * appears depends on honorBound as it stood when bindHonorAccount started.
 */
package com.britefen.user.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.cloudservice.common.ApiException;
import com.hihonor.cloudservice.support.account.HonorIdSignInManager;
import com.hihonor.cloudservice.support.account.result.SignInAccountInfo;
import com.hihonor.cloudservice.tasks.Task;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.pay.LoginHonor;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class MobileBindHonorActivity extends BaseActivity {
    private TextView resultText;
    /**
     * Read when the activity object is built; checkBindHonor uses it without a null check, while
     * bindHonorAccount fetches its own manager.
     */
    PanelManager panelManager=getActivatedPanelManager();
    private PanelUserManager panelUserManager=null;
    private Button bindButton;
    /**
     * An instance flag, separate from MobileBindEmailActivity's static one; checkBindHonor sets it
     * to false when the query reports bound and to true otherwise, and bindHonorAccount reads it
     * as wasBound.
     */
    Boolean honorBound=false;
    private TextView userInfoText;

    /**
     * 查询荣耀账号绑定状态
     */

    private boolean checkBindHonor() {
        // Also assigns the field that showUnbindFailed later reads for its other-method checks.
        panelUserManager = panelManager.getPanelUserManager();
        Observable<BooleanResult> booleanResultObservable = panelUserManager.isBindHonor();
        booleanResultObservable.subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BooleanResult value) {
                XLog.dbg("isBindHonor:" + value.isResult());
                // The view change is posted to the UI thread, while the flag is written on the
                // emitting thread.
                if (value.isResult()) {
                    Utils.runInUIThread(object -> showBound(object));
                    honorBound = false;
                } else {
                    Utils.runInUIThread(o -> showUnbound(o));
                    honorBound = true;
                }

            }

            @Override
            public void onError(Throwable e) {
                XLog.error("isBindWechat", e);
            }

            @Override
            public void onComplete() {

            }

            private void showUnbound(Object object) throws Exception {
                bindButton.setText(R.string.unbind_hh);
                userInfoText.setText(R.string.bind_honor);
            }

            private void showBound(Object object) throws Exception {

                bindButton.setText(R.string.bind_hh);
                userInfoText.setText(R.string.unbind_honor);
            }

        });
        // Returns the flag as it stands when subscribe returns; callers ignore it.
        return honorBound;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_honor_huawei);
        bindButton=findViewById(R.id.bind_or_not);
        userInfoText= findViewById(R.id.user_info_text);
        resultText=findViewById(R.id.state);
        checkBindHonor();
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        PanelManager activatedPanelManager = BaseActivity.getActivatedPanelManager();
        bindButton.setOnClickListener(this::onLoginClick);

    }

    private void onBackClick(View v) {
        finish();
    }


    private void onLoginClick(View v) {
        LoginHonor.Companion.login(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The state is re-queried for every result, whatever the request code, before the sign-in
        // result is handled.
        checkBindHonor();
        if (requestCode == 1001) {
            XLog.dbg("荣耀账号登录!"+requestCode + resultCode + "\n" + data);
            Task<SignInAccountInfo> result = HonorIdSignInManager.parseAuthResultFromIntent(resultCode, data);
            if (result.isSuccessful()) {
                // The bind request runs off the UI thread; its callbacks post view changes back
                // with runInUIThread.
                Utils.runInNewThread(v-> bindHonorAccount(result,v));
            } else {
                // A failed sign-in is only logged; the screen shows nothing and stays open.
                Exception e = result.getException();
                XLog.dbg("出错了========" + e.toString());
                if (e instanceof ApiException) {

                    ApiException hae = (ApiException) e;
                }
            }
        }
        // Finishes on RESULT_OK for other request codes; a sign-in result waits for the bind
        // request started above.
        if (requestCode != 1001 && resultCode == Activity.RESULT_OK) {
            finish();
        }

    }
    /**
     * 绑定或者解绑荣耀账号
     */
    private void bindHonorAccount(Task<SignInAccountInfo> loginResult, Object object) throws Exception {
        // Snapshot taken first, so a later checkBindHonor run cannot change which message this
        // request reports; true leads to the bind messages, false to the unbind messages.
        final boolean wasBound = honorBound;
        SignInAccountInfo accountInfo = loginResult.getResult();

        // The Honor openId is the value sent to bindHonor.
        String honorToken =accountInfo.getOpenId();
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if (panelManager == null) return;
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        Observable<BooleanResult> bindFunction = panelUserManager.bindHonor(honorToken);
        bindFunction.subscribe(new Observer<BooleanResult>() {
                           @Override
                           public void onSubscribe(Disposable d) {
                           }

                           @Override
                           public void onNext(BooleanResult value) {
                               // Sent for every reply, successful or not, before the result is
                               // examined.
                               panelManager.getPanelUserManager().sendUserDismissEvent();
                               // A null reply counts as a failure. On success finish is called
                               // directly from the emitting callback, while the message is posted
                               // to the UI thread.
                               if (value != null && value.isResult()) {
                                   if (wasBound) {
                                       Utils.runInUIThread(object ->
                                               showBindSuccess(object)
                                       );
                                   } else {
                                       Utils.runInUIThread(o -> showUnbindSuccess(o));
                                   }
                                   finish();
                               } else {
                                   if (wasBound) {
                                       /*绑定失败*/
                                       Utils.runInUIThread(o -> showBindFailed(o));

                                   } else {
                                       /*解绑失败*/
                                       Utils.runInUIThread(o -> showUnbindFailed(o));

                                   }
                               }
                           }

                           @Override
                           public void onError(Throwable e) {
                               // An error is only logged; no message is shown and the screen stays
                               // open.
                               XLog.error("bindHonor", e);
                           }

                           @Override
                           public void onComplete() {
                           }

                           private void showUnbindFailed(Object object) throws Exception {
                               // Checks mobile, Huawei, email and WeChat through
                               // MobileBindEmailActivity.checkBound, stopping at the first that
                               // reports bound; any bound method gives the general failure toast,
                               // none gives the only-login-method toast. Every check shares that
                               // class's static flag.
                               if(MobileBindEmailActivity.checkBound(MobileBindHonorActivity.this.panelUserManager.isBindMobile())||
                                        MobileBindEmailActivity.checkBound(MobileBindHonorActivity.this.panelUserManager.isBindHuaWei())||
                                       MobileBindEmailActivity.checkBound(MobileBindHonorActivity.this.panelUserManager.isBindEmail())||
                                       MobileBindEmailActivity.checkBound(MobileBindHonorActivity.this.panelUserManager.isBindWechat())){
                                   /*荣耀账号解绑检查手机，华为，邮箱，微信是否绑定作为登录方式。至少保留一种登录方式*/
                                   showTostOnUi(R.string.unbind_honor_failed);
                               }else{
                                   /*暂时还不能解绑*/
                                   showTost(R.string.unbind_failed_honor_only);
                               }
                               // The status text is the same in both cases.
                               resultText.setText(R.string.unbind_honor_failed);
                           }

                           private void showBindFailed(Object object) throws Exception {
                               resultText.setText(R.string.bind_honor_failed);
                               showTostOnUi(R.string.bind_honor_failed);
                           }

                           private void showUnbindSuccess(Object object) throws Exception {
                               resultText.setText(R.string.unbind_honor_success);
                               showTostOnUi(R.string.unbind_honor_success);
                           }

                           private void showBindSuccess(Object object) throws Exception {
                               resultText.setText(R.string.bind_honor_success);
                               showTostOnUi(R.string.bind_honor_success);
                           }

                       }

        );

    }

}
