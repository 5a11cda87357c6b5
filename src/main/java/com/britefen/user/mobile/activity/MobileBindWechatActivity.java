/*
 * Shows a WeChat QR code and, once the user scans it, binds or unbinds the WeChat account on the
 * current user, depending on whether one is already bound. onCreate registers a broadcast
 * receiver, works out the bind state through refreshWechatBindState and requests the QR image
 * through an OAuthListener. A WeChat code from either the broadcast or the listener goes to
 * bindWechat, which sends it to the user manager and shows a bind or unbind message chosen by
 * bindWechatMode. onDestroy clears the QR, recycles its bitmap and unregisters the receiver.
 */
package com.britefen.user.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Screen that shows a WeChat QR code and then binds or unbinds the WeChat account, as
 * bindWechatMode decides. A WeChat code can arrive two ways, through the
 * "panelmanager.wechat.login.result" broadcast or through the QR OAuthListener, and both paths end
 * in bindWechat.
 */
public class MobileBindWechatActivity extends BaseActivity {
    private ViewGroup container = null;
    private Bitmap qrBitmap = null;
    private TextView scanText;
    private TextView userInfoText;

    /**
     * Set once, when the activity object is constructed and before onCreate;
     * refreshWechatBindState and loadPanelUserManager read it, while the other methods fetch the
     * panel manager again on each call.
     */
    PanelManager panelManager = getActivatedPanelManager();
    private PanelUserManager panelUserManager = null;
    /**
     * Re-reads the user manager into the panelUserManager field, which the unbind-failure check in
     * bindWechat reads.
     */
    private boolean loadPanelUserManager() {
        boolean success = false;

        panelUserManager = panelManager.getPanelUserManager();
        return success;
    }

    /**
     * Handles the login result broadcast: a zero error code carries a WeChat code to bind, and
     * every other code shows a message and closes the screen.
     */
    private BroadcastReceiver wechatResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            // A missing extra reads as 1, which falls to the default branch, so a malformed
            // broadcast shows the generic failure and finishes.
            int errcode = intent.getIntExtra("wx_resp_error_code", 1);
            XLog.dbg("wechat login: " + errcode);

            switch (errcode) {
                case 0: {
                    String code = intent.getStringExtra("wx_code");
                    XLog.dbg("wechat code = " + code);
                    PanelManager panelManager = getActivatedPanelManager();

                    // A missing code only shows a toast and leaves the screen open for another
                    // scan, whereas a missing user manager below also finishes the activity.
                    if (code == null || code.isEmpty() || panelManager == null) {
                        showTost(R.string.failed_login_by_wechat);
                        return;
                    }

                    if (panelManager.getPanelUserManager() == null) {
                        showTost(R.string.failed_login_by_wechat);
                        finish();
                        return;
                    }

                    bindWechat(code);

                    break;
                }

                // Each handled non-zero code shows its own message and then finishes, the same as
                // the unknown-code branch.
                case -2: {
                    showTost(R.string.cancel_login);
                    XLog.error("取消登录");
                    finish();
                    break;
                }

                case -4: {
                    XLog.error("拒绝登录");
                    showTost(R.string.refuse_login);
                    finish();
                    break;
                }

                default: {
                    XLog.error("未知错误");
                    showTost(R.string.failed_login_by_wechat);
                    finish();
                    break;
                }
            }
        }
    };

    /**
     * Sends the code through the user manager; one call serves both binding and unbinding, and
     * only the messages shown afterwards depend on bindWechatMode.
     */
    private void bindWechat(final String code) {
        XLog.dbg("userManager.bindWechat:" + code);
        final PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) return;

        // The call is made for its side effect of refreshing panelUserManager, which the
        // unbind-failure branch in onNext reads.
        if (!loadPanelUserManager()) {
            XLog.dbg("解绑微信-----------");
        }


        panelManager.getPanelUserManager().bindWechat(code).subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BooleanResult booleanResult) {
                XLog.dbg("bindWechat:" + PanelUserManager.gsonToString(booleanResult));
                // The dismiss event is sent before the result is checked, so it fires on success
                // and on failure alike.
                panelManager.getPanelUserManager().sendUserDismissEvent();
                if (booleanResult == null || !booleanResult.isResult()) {
                    if (bindWechatMode) {
                        showTostOnUi(R.string.bind_wechat_failed);
                    } else {
                       // When checkBound reports none of mobile, HuaWei, email or Honor as bound,
                       // an extra toast explains the failure before the general unbind-failed
                       // message.
                       if(!MobileBindEmailActivity.checkBound(panelUserManager.isBindMobile()) && !MobileBindEmailActivity.checkBound(panelUserManager.isBindHuaWei())&& !MobileBindEmailActivity.checkBound(panelUserManager.isBindEmail())&& !MobileBindEmailActivity.checkBound(panelUserManager.isBindHonor())){
                          showTost(R.string.unbind_failed_wechat_only);
                       }
                        showTostOnUi(R.string.unbind_wechat_failed);
                    }

                    // Finishes on failure too, so each answer from the server closes the screen.
                    finish();
                    return;
                }

                if (bindWechatMode) {
                    showTostOnUi(R.string.bind_wechat_success);
                } else {
                    showTostOnUi(R.string.unbind_wechat_success);
                }

                finish();

            }

            @Override
            public void onError(Throwable t) {
                // An error is only logged; no toast is shown and the screen stays open.
                XLog.error("bindWechat", t);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    // true when no WeChat account is bound yet, so the scan binds one
    Boolean bindWechatMode = false;

    /**
     * Asks the user manager whether WeChat is bound and sets bindWechatMode and the two labels
     * from the answer: bound means this screen unbinds, unbound means it binds.
     */
    private boolean refreshWechatBindState() {
        if (panelManager == null) return bindWechatMode;
        panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) return bindWechatMode;
        panelUserManager.isBindWechat().subscribe(new Observer<BooleanResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BooleanResult booleanResult) {
                XLog.dbg("isBindWechat:" + booleanResult.isResult());
                // For example, a result of true sets bindWechatMode to false, so a later failure
                // in bindWechat shows unbind_wechat_failed.
                if (booleanResult.isResult()) {
                    // Label changes are posted to the UI thread because onNext may run on another
                    // thread, while the flag itself is set directly.
                    Utils.runInUIThread(o -> {
                        scanText.setText(R.string.bind_we);
                        userInfoText.setText(R.string.unbind_wechat);
                    });
                    bindWechatMode = false;
                } else {
                    Utils.runInUIThread(o -> {
                        scanText.setText(R.string.unbind_we);
                        userInfoText.setText(R.string.bind_wechat);
                    });
                    bindWechatMode = true;
                }
            }

            @Override
            public void onError(Throwable t) {
                XLog.error("isBindWechat", t);
            }

            @Override
            public void onComplete() {

            }
        });

        // Returns whatever bindWechatMode holds once subscribe returns; it reflects the server
        // answer only if onNext has already run, and otherwise it is the previous value, false at
        // first.
        return bindWechatMode;
    }

    @SensorsDataInstrumented
    private void onBackClicked(View v) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_bind_by_wechat);

        IntentFilter wechatFilter = new IntentFilter();
        wechatFilter.addAction("panelmanager.wechat.login.result");
        // Android 13 and later require an exported flag, and RECEIVER_NOT_EXPORTED limits the
        // receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wechatResultReceiver, wechatFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wechatResultReceiver, wechatFilter);
        }
       scanText = findViewById(R.id.scan_text);
       userInfoText = findViewById(R.id.user_info_text);
       scanText.setText(R.string.scan_text_info);

       ImageView qrImage = findViewById(R.id.other_wechat_qr);
       findViewById(R.id.back).setOnClickListener(this::onBackClicked);

        final PanelManager panelManager = getActivatedPanelManager();

        // A false result, including the case where no panel manager or user manager is available,
        // replaces the scan text with the unbind prompt.
        if (!refreshWechatBindState()) {
           scanText.setText("解绑当前微信");
        }

        // With no user manager, no QR code is requested and the screen shows only the labels.
        if (panelManager == null || panelManager.getPanelUserManager() == null) {
            return;
        }

        final PanelUserManager userManager = panelManager.getPanelUserManager();
        userManager.getWechatLoginQr(new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String path, byte[] imageData) {
                if (imageData != null) {
                    // The bitmap is kept in a field so onDestroy can recycle it.
                    qrBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    qrImage.setImageBitmap(qrBitmap);
                } else {
                    XLog.error("get wechat qr code error, bytes == null");
                }
            }

            @Override
            public void onAuthFinish(OAuthErrCode oAuthErrCode, String wechatCode) {
                XLog.dbg("@######## " + oAuthErrCode + " , " + wechatCode);

                // The QR is cleared before the result is handled, so each outcome, success
                // included, starts from a cleared QR.
                userManager.clearWechatQr();
                switch (oAuthErrCode) {
                    case WechatAuth_Err_OK:
                        bindWechat(wechatCode);
                        break;

                    case WechatAuth_Err_Cancel:
                        showTostOnUi(R.string.cancel_login);
                        finish();
                        break;

                    // A timeout is reported with the same cancel message as a user cancel.
                    case WechatAuth_Err_Timeout:
                        showTostOnUi(R.string.cancel_login);
                        finish();
                        break;

                    default:
                        // Other error codes are appended to the failure text so the user sees
                        // which code ended the login.
                        showTostOnUi(getResources().getString(R.string.failed_login_by_wechat) + ": " + oAuthErrCode);
                        finish();
                        break;
                }
            }

            @Override
            public void onQrcodeScanned() {
                XLog.dbg("on qr code scaned");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final PanelManager panelManager = getActivatedPanelManager();
        // Clears the QR here as well, since the activity can be destroyed before onAuthFinish
        // runs.
        if (panelManager != null && panelManager.getPanelUserManager() != null) {
            panelManager.getPanelUserManager().clearWechatQr();
        }

        // The isRecycled check keeps recycle from running twice on the same bitmap.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }

        try {
            unregisterReceiver(wechatResultReceiver);
        } catch (Exception e) {
            // receiver may already be unregistered
        }

        // Dropping the reference lets the recycled bitmap be collected and keeps it from being
        // reused.
        qrBitmap = null;
    }
}
