/*
 * Lets a user sign in with WeChat in two ways and closes the screen with RESULT_OK once the panel
 * user manager accepts a WeChat authorization code. The local WeChat button asks the user manager
 * to send a login request, and the code is then expected in a broadcast with the action
 * panelmanager.wechat.login.result, handled by the receiver registered in onCreate. In parallel,
 * onCreate requests a QR code through getWechatLoginQr, and that path gets its code through the
 * OAuthListener callbacks. Both paths run wechatLogin on a new thread and report through toasts.
 * onDestroy clears the QR session, recycles the shared bitmap and unregisters the receiver.
 */
package com.britefen.user.mobile.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.sensors.SensorsCollection;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public class MobileLoginByWechatActivity extends BaseActivity {

    /**
     * Decoded QR image: it is written in onAuthGotQrcode, shown by setQrImage on the UI thread,
     * and recycled and set to null in onDestroy.
     */
    private Bitmap qrBitmap = null;

    /**
     * Always true here, so onCreate shows the local WeChat button and its hint; the hiding branch
     * only runs if a subclass overrides this.
     */
    public boolean isWechatLoginVisible() { return true; }

    private BroadcastReceiver loginResultReceiver = new BroadcastReceiver() {

        // Runs on the thread started in onReceive, so UI feedback goes through showTostOnUi. On
        // success it sets RESULT_OK with an empty Intent and finishes. On a false result it shows
        // the failure text plus getErrorInfo and leaves the screen open for another try. The
        // analytics login result is sent after either outcome; if an exception is thrown, it sends
        // false with a fixed reason instead.
        private void loginWithCode(String wechatCode, PanelUserManager userManager, Context context, Object arg) throws Exception {
            XLog.dbg("userManager.wechatLogin");
            try {
                boolean bRet = userManager.wechatLogin(wechatCode);
                XLog.dbg("wechat login: " + bRet);
                if (bRet) {
                    showTostOnUi(R.string.login_success);
                    Intent data = new Intent();
                    MobileLoginByWechatActivity.this.setResult(Activity.RESULT_OK, data);
                    setIntent(data);
                    finish();
                } else {
                    String msg = context.getResources().getString(R.string.failed_login_by_wechat) + ": "
                            + userManager.getErrorInfo();
                    showTostOnUi(msg);
                }

                //神策
                SensorsCollection.Companion.loginResult(userManager.getId()+"","微信登录", bRet,userManager.getErrorInfo());

            } catch (Exception e) {
                XLog.error("wechat qr login", e);
                showTostOnUi(R.string.failed_login_by_wechat);

                //神策
                SensorsCollection.Companion.loginResult(userManager.getId()+"","微信登录",false,"网络或其他原因");
            }
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            // A missing error code defaults to 1, which matches no case and ends in the generic
            // failure toast. Only 0 carries a code, while -2 and -4 get their own cancel and
            // refuse toasts.
            int errCode = intent.getIntExtra("wx_resp_error_code", 1);
            XLog.dbg("wechat login: " + errCode);
            switch (errCode) {
                case 0:
                    final String code = intent.getStringExtra("wx_code");
                    XLog.dbg("wechat code received");
                    final PanelManager panelManager = getActivatedPanelManager();
                    // With no code or no activated panel manager there is nothing to log in with,
                    // so only a failure toast is shown.
                    if (code == null || code.isEmpty() || panelManager == null) {
                        showTost(R.string.failed_login_by_wechat);
                    } else {
                        final PanelUserManager userManager = panelManager.getPanelUserManager();
                        if (userManager == null) {
                            showTost(R.string.failed_login_by_wechat);
                            // Leaves the switch without starting the login thread.
                            break;
                        }
                        // onReceive runs on the main thread, so showTost is called directly above,
                        // while the login call is moved to a new thread.
                        Utils.runInNewThread(arg -> {
                            loginWithCode(code, userManager, context, arg);
                        });
                    }
                    break;
                case -2:
                    showTost(R.string.cancel_login);
                    XLog.error("取消登录");
                    break;
                case -4:
                    XLog.error("拒绝登录");
                    showTost(R.string.refuse_login);
                    break;
                default:
                    XLog.error("未知错误");
                    showTost(R.string.failed_login_by_wechat);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_user_login_by_wechat);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("panelmanager.wechat.login.result");
        // Android 13 added the export flag for receivers registered at runtime;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(loginResultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(loginResultReceiver, intentFilter);
        }

        findViewById(R.id.back).setOnClickListener((view) -> {
            onBackClick(view);
        });

        View localWechat = findViewById(R.id.local_wechat);
        View localWechatHint = findViewById(R.id.local_wechat_hint);
        if (isWechatLoginVisible()) {
            localWechat.setVisibility(View.VISIBLE);
            localWechatHint.setVisibility(View.VISIBLE);
        } else {
            localWechat.setVisibility(View.GONE);
            localWechatHint.setVisibility(View.GONE);
        }
        localWechat.setOnClickListener((view) -> {
            onWechatLoginClick(view);
        });

        /**
         * 渲染二维码
         */
        final ImageView qrView = (ImageView) findViewById(R.id.other_wechat_qr);
        // Without a panel manager or user manager, onCreate stops here: the QR image never loads,
        // but the back and local WeChat buttons are already wired.
        final PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null || panelManager.getPanelUserManager() == null) {
            return;
        }

        PanelUserManager userManager1 = panelManager.getPanelUserManager();
        // The listener gets the QR image, a scan notice and the final result carrying the auth
        // code.
        userManager1.getWechatLoginQr(new OAuthListener() {

            // Unlike loginWithCode in the receiver, this one also finishes the screen when login
            // fails, and it sends no analytics event.
            private void loginWithWechatCode(PanelUserManager userManager, String code, Object arg) throws Exception {
                XLog.dbg("wechat login");
                try {
                    boolean bRet = userManager.wechatLogin(code);
                    XLog.dbg("wechat login: " + bRet);
                    if (bRet) {
                        showTostOnUi(R.string.login_success);
                        final Intent data = new Intent();
                        XLog.dbg("微信 code---");
                        setResult(Activity.RESULT_OK, data);
                        setIntent(data);
                        finish();
                    } else {
                        String msg = getResources().getString(R.string.failed_login_by_wechat) + ": "
                                + userManager.getErrorInfo();
                        showTostOnUi(msg);
                        finish();
                    }
                } catch (Exception e) {
                    XLog.error("wechat qr login", e);
                    showTostOnUi(R.string.failed_login_by_wechat);
                    finish();
                }
            }

            // Reads the qrBitmap field when it runs on the UI thread instead of taking the decoded
            // bitmap as an argument.
            private void setQrImage(ImageView qrView, Object arg) throws Exception {
                qrView.setImageBitmap(qrBitmap);
            }

            @Override
            public void onAuthGotQrcode(String s, byte[] bytes) {
                // With null bytes no image is decoded; the QR view gets a white background
                // instead, and the error is logged.
                if (bytes != null) {
                    qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    Utils.runInUIThread(arg -> {
                        setQrImage(qrView, arg);
                    });
                } else {
                    Utils.runInUIThread(arg->{
                        qrView.setBackgroundColor(Color.WHITE);
                    });
                    XLog.error("get wechat qr code error, bytes == null.");
                }
            }

            @Override
            public void onQrcodeScanned() {
                XLog.dbg("on qr code scaned");
            }

            @Override
            public void onAuthFinish(OAuthErrCode errCode, String code) {
                // The QR session is cleared first, so it is cleared for every outcome, including
                // the early returns below.
                userManager1.clearWechatQr();
                XLog.dbg("@######## " + errCode);
                final PanelManager panelManager = getActivatedPanelManager();
                if (panelManager == null) {
                    return;
                }
                PanelUserManager userManager = panelManager.getPanelUserManager();
                // If the user is already logged in, the QR result is dropped and the screen stays
                // open.
                if (userManager.isLogin()) {
                    return;
                }
                // On success the login uses userManager1, the manager captured when the QR was
                // requested. Cancel and timeout both show the cancel toast and close the screen.
                switch (errCode) {
                    case WechatAuth_Err_OK: {
                        Utils.runInNewThread((arg) -> {
                            loginWithWechatCode(userManager1, code, arg);
                        });
                    }
                    break;
                    case WechatAuth_Err_Cancel: {
                        showTostOnUi(R.string.cancel_login);
                        finish();
                    }
                    break;
                    case WechatAuth_Err_Timeout: {
                        showTostOnUi(R.string.cancel_login);
                        finish();
                    }
                    break;

                    default: {
                        showTostOnUi(getResources().getString(R.string.failed_login_by_wechat));
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final PanelManager panelManager = getActivatedPanelManager();
        if (panelManager != null && panelManager.getPanelUserManager() != null) {
            panelManager.getPanelUserManager().clearWechatQr();
        }
        // Recycling frees the bitmap's pixel memory, and the field is set to null at the end of
        // teardown.
        if (qrBitmap != null) {
            if (!qrBitmap.isRecycled()) {
                qrBitmap.recycle();
            }
        }
        try {
            // If the receiver is not registered, unregisterReceiver throws
            // IllegalArgumentException; the empty catch lets teardown finish anyway.
            unregisterReceiver(loginResultReceiver);
        } catch (Exception e) {
        }
        qrBitmap = null;
    }

    @SensorsDataInstrumented
    private void onBackClick(View view) {
        finish();
        // finish() only schedules the close, so the click is still tracked afterwards.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onWechatLoginClick(View view) {
        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) {
            // Each early exit still records the click, so analytics sees every tap.
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        PanelUserManager userManager = panelManager.getPanelUserManager();
        if (userManager == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        // A false return is taken to mean the WeChat app is missing and is shown as that toast.
        if (!userManager.sendWechatLoginReq()) {
            showTostOnUi(R.string.wx_app_is_not_installed);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

}
