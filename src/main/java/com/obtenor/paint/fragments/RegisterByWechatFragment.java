/*
 * Offers two WeChat sign-in paths and turns an authorization code into a login through the panel
 * user manager. The local-app button asks the manager to send a request to the installed WeChat
 * app, and the result comes back as a broadcast handled by mReceiver, which is registered in
 * onAttach and removed in onDetach. The other path asks the manager for a QR code, shows the
 * decoded image, and in onAuthFinish uses the returned message as the code. Both paths call
 * wechatLogin on a new thread and send a login event on success; the QR bitmap is recycled when
 * the view is destroyed.
 */
package com.obtenor.paint.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public class RegisterByWechatFragment extends BaseFragment {

    private ViewGroup mView = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("panelmanager.wechat.login.result");

        // Registered on the attach context for the whole attachment, not just the view's lifetime,
        // and not exported, so only broadcasts from this app arrive.
        context.registerReceiver(mReceiver, intentFilter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Handles the result of the local-app request. The error code defaults to 1 when the extra is
     * missing, which falls to the default branch and shows a generic failure.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            PanelManager eventManager = mPanelManager;

            int wechat_err_code = intent.getIntExtra("wx_resp_error_code", 1);

            XLog.dbg("wechat login: " + wechat_err_code);

            // 0: success, -4: auth denied, -2: user cancelled
            switch (wechat_err_code) {
                case 0:
                    String wechatCode = intent.getStringExtra("wx_code");
                    XLog.dbg("wechat code = " + wechatCode);
                    // A missing or empty code, or no panel manager, counts as a failed login.
                    if (wechatCode == null || wechatCode.isEmpty() || eventManager == null) {
                        showTost(R.string.failed_login_by_wechat);
                        return;
                    }

                    PanelUserManager userManager = eventManager.getPanelUserManager();

                    if (userManager == null) {
                        showTost(R.string.failed_login_by_wechat);
                        return;
                    }

                    // wechatLogin runs off the main thread. Failures are reported through
                    // showTostOnUi, with the manager's error info added when it returns false.
                    Utils.runInNewThread(o -> {
                        XLog.dbg("userManager.wechatLogin:" + wechatCode);
                        try {
                            boolean ok = userManager.wechatLogin(wechatCode);

                            XLog.dbg("wechat login: " + ok);

                            if (ok) {
                                userManager.sendLoginEvent();
                            } else {
                                showTostOnUi(context.getResources().getString(R.string.failed_login_by_wechat)
                                        + ": " + userManager.getErrorInfo());
                            }
                        } catch (Exception e) {
                            XLog.error("wechat qr login", e);
                            showTostOnUi(R.string.failed_login_by_wechat);
                        }
                    });

                    return;

                case -4:
                    XLog.error("拒绝登录");
                    showTost(R.string.refuse_login);
                    return;

                case -2:
                    showTost(R.string.cancel_login);
                    XLog.error("取消登录");
                    return;

                default:
                    XLog.error("未知错误");
                    showTost(R.string.failed_login_by_wechat);
                    return;
            }
        }
    };

    /**
     * Decoded QR image, held so onDestroyView can recycle it.
     */
    private Bitmap qrBitmap = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Context appContext = getActivity().getApplicationContext();

        mView = (ViewGroup)inflater.inflate(R.layout.login_by_wechat
                , container, false);

        mView.findViewById(R.id.back).setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        mView.findViewById(R.id.local_wechat).setOnClickListener(v -> {

            PanelManager panelManager = mPanelManager;
            if (panelManager == null) {
                return;
            }

            PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) {
                return;
            }

            // A false return is shown to the user as WeChat not being installed.
            boolean isSending = userManager.sendWechatLoginReq();

            if (!isSending) {
                showTostOnUi(R.string.wx_app_is_not_installed);
            }
        });

        ImageView qrImageView = (ImageView)mView.findViewById(R.id.other_wechat_qr);

        // The QR path starts only when both a panel manager and a user manager exist; otherwise
        // the image stays empty.
        if (mPanelManager != null && mPanelManager.getPanelUserManager() != null) {

            PanelUserManager userManager = mPanelManager.getPanelUserManager();

            userManager.getWechatLoginQr(new OAuthListener() {

                @Override
                public void onAuthGotQrcode(String file, byte[] bytes) {
                    if (bytes != null) {
                        // Null bytes only log an error and leave the image view unchanged.
                        qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        qrImageView.setImageBitmap(qrBitmap);
                    } else {
                        XLog.error("get wechat qr code error, bytes == null");
                    }
                }

                @Override
                public void onQrcodeScanned() {
                    XLog.dbg("on qr code scaned");
                }

                // Same login steps as the broadcast path, for a code that comes from the QR flow.
                // It runs on the background thread started in onAuthFinish.
                private void loginWithWechat(PanelUserManager userManager, String code, Context appContext, Object o) {
                    XLog.dbg("wechat login");
                    try {
                        boolean ok = userManager.wechatLogin(code);

                        XLog.dbg("wechat login: " + ok);

                        if (ok) {
                            userManager.sendLoginEvent();
                        } else {
                            showTostOnUi(appContext.getResources().getString(R.string.failed_login_by_wechat)
                                    + ": " + userManager.getErrorInfo());
                        }
                    } catch (Exception e) {
                        XLog.error("wechat qr login", e);
                        showTostOnUi(R.string.failed_login_by_wechat);
                    }
                }

                @Override
                public void onAuthFinish(OAuthErrCode errCode, String msg) {
                    XLog.dbg("@######## " + errCode + " , " + msg);

                    // Skips all handling once a user is logged in, so a late QR result cannot
                    // start a second login.
                    if (mPanelManager.getPanelUserManager().isLogin()) {
                        return;
                    }

                    switch (errCode) {
                        case WechatAuth_Err_OK:

                            // On success msg carries the authorization code that is passed to
                            // wechatLogin.
                            Utils.runInNewThread(o -> {
                                loginWithWechat(userManager, msg, appContext, o);
                            });

                            break;

                        case WechatAuth_Err_Cancel:
                            showTostOnUi(R.string.cancel_login);
                            break;

                        case WechatAuth_Err_Timeout:
                            // A timeout is shown with the same cancel message as a user cancel.
                            showTostOnUi(R.string.cancel_login);
                            break;

                        default:
                            // Any other error code is added to the end of the failure text.
                            showTostOnUi(appContext.getResources().getString(R.string.failed_login_by_wechat)
                                    + ": " + errCode);
                            break;
                    }
                }
            });
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Recycling frees the bitmap memory, and nulling the field makes a second call skip it.
        if (qrBitmap != null) {
            if (!qrBitmap.isRecycled()) {
                qrBitmap.recycle();
            }
        }
        qrBitmap = null;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Removes the receiver added in onAttach so that broadcasts stop once the fragment is
            // detached.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // the receiver may already be unregistered
        }
    }
}
