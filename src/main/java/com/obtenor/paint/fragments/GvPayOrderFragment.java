/*
 * Activates a package from a typed key: the key, the device MAC address and the device model go to
 * the user manager's buyBySn request. The MAC is read from eth0 when PaintView reports
 * acceleration and from wlan0 otherwise. If it can't be read or fails validation, an error text is
 * shown and the method returns before the activate button and key field are wired. The activate
 * button starts disabled, and a text watcher enables it only while the key field is non-empty.
 * onDestroy and onDetach release the QR bitmap, and onDetach also stops the status-check
 * subscription.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.LongResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.SocketException;

public class GvPayOrderFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;

    private String packageType = "month";
    private int packageId = 0;
    private String packageName = "";

    private String orderNo = "";

    private ImageView mWechatQr = null;
    private Bitmap mWechatQrBitmap = null;
    /**
     * Released by stopCheckStatus. Null means there is nothing to stop.
     */
    private Disposable mCheckStatusDisposable = null;

    /**
     * Holds the key field's latest text, updated by the text watcher after every edit.
     */
    private String sn = "";

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Replaces the package name with the pay-info failure message and blanks the price.
     */
    private void showErro(TextView packageNameView, TextView priceView) {
        packageNameView.setText(R.string.failed_to_get_wechat_pay_info);
        priceView.setText("");
    }

    /**
     * Disposes only a subscription that is still live, then clears the field so repeated calls do
     * nothing.
     */
    private void stopCheckStatus() {
        if (mCheckStatusDisposable != null) {

            if (!mCheckStatusDisposable.isDisposed()) {
                mCheckStatusDisposable.dispose();
            }

            mCheckStatusDisposable = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        // Without a user manager, no view is created.
        if (mPanelUserManager == null) {

            return null;
        }

        mView = (ViewGroup) inflater.inflate(R.layout.gv_pay_order,
                container, false);

        View backBtn = mView.findViewById(R.id.back);
        // getActivity() returns null once the fragment is detached. In that case the click is
        // still recorded for analytics, but no back-stack pop is attempted.
        backBtn.setOnClickListener(v -> {
            if (getActivity() == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        TextView packageNameView = mView.findViewById(R.id.package_name);
        TextView priceView = mView.findViewById(R.id.price);
        mWechatQr = mView.findViewById(R.id.wechat_qr);

        String mac;
        try {
            // The interface follows PaintView.isAccelerate(): eth0 when true, wlan0 otherwise.
            mac = Utils.getMacAdress(ctx, PaintView.isAccelerate() ? "eth0" : "wlan0");
        } catch (SocketException e) {
            packageNameView.setText(R.string.failed_to_get_mac);
            priceView.setText("");
            return mView;
        }

        XLog.dbg("mac: " + mac);

        // A MAC that reads without error but fails Utils.isValidMac is handled exactly like a read
        // failure.
        if (!Utils.isValidMac(mac)) {
            packageNameView.setText(R.string.failed_to_get_mac);
            priceView.setText("");
            return mView;
        }

        Button activeBtn = mView.findViewById(R.id.active);
        EditText etKey = mView.findViewById(R.id.et_key);
        activeBtn.setOnClickListener(v -> {
            // Sends the text currently in the field rather than the cached sn, together with the
            // MAC and Build.MODEL.
            mPanelUserManager.buyBySn(etKey.getText().toString(), mac, Build.MODEL)
                    .subscribe(new Observer<LongResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(LongResult result) {
                            XLog.dbg("buy by sn: " + PanelUserManager.gsonToString(result));

                            if (BaseResult.isSuccess(result.getCode())) {
                                // The long result is narrowed to an int outcome code. 0 shows
                                // success and sends the user dismiss event. 1, 2 and 3 show their
                                // own key or MAC messages. Any other value shows nothing.
                                int code = (int) result.getResult();

                                switch (code) {
                                    case 0:
                                        showTostOnUi(R.string.gv_active_success);
                                        mPanelUserManager.sendUserDismissEvent();
                                        break;

                                    case 1:
                                        showTostOnUi(R.string.gv_active_sn_or_mac_error);

                                        break;

                                    case 2:
                                        showTostOnUi(R.string.gv_active_invalid_sn);
                                        break;

                                    case 3:
                                        showTostOnUi(R.string.gv_active_alread_used);
                                        break;
                                }
                            } else {
                                // A non-success response code shows a generic activation error,
                                // whatever the result value.
                                showTostOnUi(R.string.gv_active_error);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Request errors are only logged, and no message reaches the user.
                            XLog.error("buy by sn", e);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // Starts disabled so an empty key can't be submitted; the watcher below enables it once
        // text is entered.
        activeBtn.setEnabled(false);
        etKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing one character enables the button, and deleting it leaves sn
                // empty and disables it again.
                sn = s.toString();

                if (sn.isEmpty()) {
                    activeBtn.setEnabled(false);
                } else {
                    activeBtn.setEnabled(true);
                }
            }
        });

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycles only a bitmap that exists and isn't already recycled. Nulling it afterwards
        // makes the later onDetach pass skip it.
        if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }

        mWechatQrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }

        mWechatQrBitmap = null;

        // Also stops any status-check subscription, which onDestroy leaves untouched.
        stopCheckStatus();
    }
}
