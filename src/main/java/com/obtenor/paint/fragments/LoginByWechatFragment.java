/*
 * Provides two WeChat login paths that end the same way. Tapping local_wechat asks
 * PanelUserManager to send a request to the installed app, and the outcome arrives later as a
 * "panelmanager.wechat.login.result" broadcast handled by mReceiver. A QR code fetched through
 * getWechatLoginQr drives the second path, whose OAuthListener receives the image, the scan notice
 * and the final auth code. Both paths call wechatLogin with the code on a new thread, then call
 * sendLoginEvent on success or show a toast built from getErrorInfo on failure. The receiver is
 * registered in onAttach and unregistered in onDetach, and the decoded QR bitmap is recycled in
 * onDestroyView.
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
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public class LoginByWechatFragment extends BaseFragment {
    private ViewGroup mView = null;
    /**
     * Holds the decoded QR image so onDestroyView can recycle it; it stays null when no image was
     * decoded.
     */
    private Bitmap qrBitmap = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration happens at attach time rather than view creation, so a result broadcast
        // from the installed-app path is still received while the fragment is attached;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction("panelmanager.wechat.login.result");
        context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is captured so the listener callbacks below can read string
        // resources without going through the activity.
        final Context appContext = getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(R.layout.login_by_wechat, container, false);

        mView.findViewById(R.id.back).setOnClickListener((v)->{
            getActivity().getSupportFragmentManager().popBackStack();
        });

        // A true return only means the request was sent; the login result comes back later through
        // mReceiver, and a false return is reported as the app not being installed.
        mView.findViewById(R.id.local_wechat).setOnClickListener((v)->{
            if (null == mPanelManager) {
                return;
            }

            PanelUserManager manager = mPanelManager.getPanelUserManager();
            if (null == manager) {
                return;
            }

            if (!manager.sendWechatLoginReq()) {
                showTostOnUi(R.string.wx_app_is_not_installed);
            }
        });

        ImageView qrView = (ImageView)mView.findViewById(R.id.other_wechat_qr);
        // The QR code is requested only when both managers exist; otherwise qrView is left empty
        // and only the installed-app path remains usable.
        if (null != mPanelManager && null != mPanelManager.getPanelUserManager()) {
            PanelUserManager userManager = mPanelManager.getPanelUserManager();
            userManager.getWechatLoginQr(new OAuthListener() {
                @Override
                public void onAuthGotQrcode(String url, byte[] bytes) {
                    if (bytes != null) {
                        // BitmapFactory returns null for bytes it cannot decode, in which case the
                        // view is simply cleared and qrBitmap stays null.
                        qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        qrView.setImageBitmap(qrBitmap);
                    } else {
                        qrView.setImageBitmap(null);
                        XLog.error("get wechat qr code error, bytes == null.");
                    }
                }

                @Override
                public void onQrcodeScanned() {
                    XLog.dbg("on qr code scaned");
                }

                @Override
                public void onAuthFinish(OAuthErrCode oAuthErrCode, String authCode) {
                    XLog.dbg("@######## " + oAuthErrCode + " , " + authCode);
                    // If the user is already logged in, for example through the broadcast path,
                    // the QR result is ignored so login is not performed twice.
                    if (mPanelManager.getPanelUserManager().isLogin()) {
                        return;
                    }

                    // Timeout and Cancel both show cancel_login; every other non-OK code shows the
                    // generic failure message.
                    switch (oAuthErrCode) {
                        case WechatAuth_Err_OK:
                            // wechatLogin runs on a separate thread so the listener's calling
                            // thread is not held while it works.
                            Utils.runInNewThread((e)->{
                                loginWithWechatQrCode(userManager, authCode, appContext, e);
                            });
                            break;
                        case WechatAuth_Err_Timeout:
                            showTostOnUi(R.string.cancel_login);
                            break;

                        case WechatAuth_Err_Cancel:
                            showTostOnUi(R.string.cancel_login);
                            break;

                        default:
                            showTostOnUi(appContext.getResources().getString(R.string.failed_login_by_wechat));
                            break;
                    }
                }

                // Unlike the broadcast path, success here also shows login_success; every
                // exception is caught and logged, so the outcome is reported only through toasts.
                private void loginWithWechatQrCode(PanelUserManager userManager, String authCode, Context context, Object emitter) throws Exception {
                    XLog.dbg("wechat login");
                    try {
                        boolean ret = userManager.wechatLogin(authCode);
                        XLog.dbg("wechat login: " + ret);
                        if (ret) {
                            showTostOnUi(R.string.login_success);
                            userManager.sendLoginEvent();
                        } else {
                            String errMsg = context.getResources().getString(R.string.failed_login_by_wechat)
                                    + ": " + userManager.getErrorInfo();
                            showTostOnUi(errMsg);
                        }
                    } catch (Exception e) {
                        XLog.error("wechat qr login", e);
                        showTostOnUi(R.string.failed_login_by_wechat);
                    }
                }
            });

        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bitmap is recycled only if it has not been already, and the field is cleared so a
        // re-created view starts without a stale image.
        if (null != qrBitmap && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }

        qrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any exception from unregistering, such as when the receiver is not currently registered,
        // is swallowed so detach always completes.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0: success, -2: cancelled by the user, -4: denied by the user
            int errorCode = intent.getIntExtra("wx_resp_error_code", 1);
            XLog.dbg("wechat login: " + errorCode);
            // A missing extra yields the default 1, which matches no case and falls through to the
            // generic failure toast.
            switch (errorCode) {
                case 0:
                    String code = intent.getStringExtra("wx_code");
                    // Only code 0 carries a code to exchange; an empty or missing code, or no
                    // panel manager, is treated as a failure before any thread is started.
                    if (null == code || code.isEmpty() ||
                            null == mPanelManager) {
                        showTost(R.string.failed_login_by_wechat);
                        return;
                    }

                    PanelUserManager manager = mPanelManager.getPanelUserManager();
                    if (null == manager) {
                        showTost(R.string.failed_login_by_wechat);
                        return;
                    }

                    // The exchange runs on a new thread, so failures from it must use
                    // showTostOnUi, while the early returns above use showTost directly.
                    Utils.runInNewThread((e)->{
                        try {
                            if (manager.wechatLogin(code)) {
                                manager.sendLoginEvent();
                            } else {
                                String errMsg = context.getResources().getString(R.string.failed_login_by_wechat)
                                        + ": " + manager.getErrorInfo();
                                showTostOnUi(errMsg);
                            }
                        } catch (Exception exception) {
                            XLog.error("wechat qr login", exception);
                            showTostOnUi(R.string.failed_login_by_wechat);
                        }
                    });
                    break;

                case -4:
                    XLog.error("拒绝登录");
                    showTost(R.string.refuse_login);
                    break;

                case -2:
                    showTost(R.string.cancel_login);
                    XLog.error("取消登录");
                    break;

                default:
                    XLog.error("未知错误");
                    showTost(R.string.failed_login_by_wechat);
                    break;
            }
        }
    };
}
