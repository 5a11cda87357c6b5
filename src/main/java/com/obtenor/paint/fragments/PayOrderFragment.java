/*
 * Shows the payment screen for one package: it fetches wechat pay info for the package type and
 * id, then shows the package name, the price and a QR code built from the returned code URL. The
 * caller must set type, id and name before onCreateView runs, because that method reads them. The
 * QR bitmap is made on a new thread and set on the UI thread. A one-second interval asks for the
 * order status until it reads success and then sends the pay-done event. onDetach recycles the
 * bitmap and disposes both subscriptions.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PayOrderFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    /**
     * Defaults used when a caller does not call the setters before the view is created.
     */
    private String packageType = "month";
    private int packageId = 0;
    private String packageName = "";

    /**
     * Filled from a successful pay info response; until then the local pay button does nothing and
     * the status poll skips every tick.
     */
    private WXPlaceOrderResult.ResultBean.DataBean wechatData = null;
    private WXPlaceOrderResult.ResultBean.DataBean.OrderDataBean orderData = null;
    private ImageView mWechatQr = null;
    private Bitmap mWechatQrBitmap = null;

    /**
     * Handle of the status poll; stopCheckStatus disposes it and resets it to null.
     */
    private Disposable mCheckStatusDisposable = null;

    /**
     * Captured in onSubscribe of the pay info request; disposed in onDetach.
     */
    private Disposable mPayInfoDisposable = null;

    /**
     * A second call finds the handle null and does nothing, so the success path, the error path
     * and onDetach may all call it.
     */
    private void stopCheckStatus() {
        if (mCheckStatusDisposable != null) {
            if (!mCheckStatusDisposable.isDisposed())
                mCheckStatusDisposable.dispose();

            mCheckStatusDisposable = null;
        }
    }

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        if (mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(R.layout.pay_order, container, false);

        View back = mView.findViewById(R.id.back);

        // getActivity returns null once the fragment is detached, so a late click must not pop the
        // back stack.
        back.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();

            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        TextView packageNameView = mView.findViewById(R.id.package_name);
        TextView priceView = mView.findViewById(R.id.price);
        mWechatQr = mView.findViewById(R.id.wechat_qr);

        XLog.dbg("pay id = " + getPackageId());

        mPanelUserManager.getPayInfoByWechat(getPackageType(), getPackageId()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<WXPlaceOrderResult>() {
            // Recycles any earlier bitmap before building a new one at the sizes from the
            // dimension resources, then passes the display step to the UI thread, because the
            // ImageView may only be changed there.
            private void createQrBitmap(Resources resources, Object o) throws Exception {
                if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled())
                    mWechatQrBitmap.recycle();

                mWechatQrBitmap = Utils.createQRCodeBitmap(wechatData.getCodeUrl(),
                        resources.getDimensionPixelOffset(R.dimen.wechat_login_qr_width),
                        resources.getDimensionPixelOffset(R.dimen.wechat_login_qr_height),
                        null, null, "1",
                        Color.BLACK, Color.WHITE);

                Utils.runInUIThread((o2) -> showQrCode(o2));
            }

            private void showQrCode(Object o) throws Exception {
                mWechatQr.setImageBitmap(mWechatQrBitmap);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onDetach can cancel the request and stop onNext from updating views
                // after the fragment leaves.
                mPayInfoDisposable = d;
            }

            @Override
            public void onNext(WXPlaceOrderResult r) {
                if (BaseResult.isSuccess(r.getCode())) {
                    // A success code with no result shows the server message in the name field and
                    // starts neither the QR code nor the poll.
                    if (r.getResult() == null) {
                        XLog.dbg("get pay info by wechat:" + r.getMsg());

                        packageNameView.setText(r.getMsg());
                        priceView.setText("");
                        return;
                    }

                    Resources resources = context.getResources();

                    wechatData = r.getResult().getData();
                    orderData = wechatData.getOrderData();

                    packageNameView.setText(getPackageName());
                    // The price text is the returned price followed by the yuan string resource.
                    priceView.setText(r.getResult().getData().getPrice() + resources.getString(R.string.yuan));

                    Utils.runInNewThread(o -> createQrBitmap(resources, o));

                    // poll the order status every second until the payment succeeds
                    Observable.interval(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Stored so that a success tick, an error or onDetach can end the
                            // poll.
                            mCheckStatusDisposable = d;
                        }

                        @Override
                        public void onNext(Long o) {
                            // Ticks that come before orderData is set are skipped.
                            if (orderData == null)
                                return;

                            try {
                                // getOrderStatus is called synchronously inside the tick, off the
                                // main thread. Only the exact result "success" stops the poll, and
                                // an IOException is logged while polling goes on.
                                if ("success".equals(mPanelUserManager.getOrderStatus(orderData.getOrderNo()).getResult())) {
                                    stopCheckStatus();
                                    mPanelUserManager.sendPayDoneEvent();
                                }
                            } catch (IOException e) {
                                XLog.error("get order status", e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any other error ends the interval stream; clearing the handle keeps
                            // the fragment state consistent with that.
                            XLog.error("check order status", e);
                            stopCheckStatus();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                } else {
                    XLog.dbg("get pay info by wechat:" + PanelUserManager.gsonToString(r));

                    // A failure code or a request error shows the same failure string and clears
                    // the price.
                    packageNameView.setText(R.string.failed_to_get_wechat_pay_info);
                    priceView.setText("");
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get pay info by wechat", e);

                packageNameView.setText(R.string.failed_to_get_wechat_pay_info);
                priceView.setText("");
            }

            @Override
            public void onComplete() {

            }
        });

        View wxLocal = mView.findViewById(R.id.pay_wechat_local);

        // Uses the partner and prepay ids from the last successful response; a false return means
        // the local pay app could not be started.
        wxLocal.setOnClickListener(v -> {
            if (wechatData != null) {
                if (!PanelUserManager.sendWechatPay(wechatData.getPartnerId(), wechatData.getPrepayId())) {
                    showTostOnUi(R.string.wx_app_is_not_installed);
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });


        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onDestroy and onDetach both release the bitmap; the isRecycled check and the null reset
        // make the second release do nothing.
        if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled())
            mWechatQrBitmap.recycle();

        mWechatQrBitmap = null;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled())
            mWechatQrBitmap.recycle();

        mWechatQrBitmap = null;

        // Cancels a pay info request that is still pending, so its callbacks no longer touch this
        // fragment's views.
        if (mPayInfoDisposable != null && !mPayInfoDisposable.isDisposed())
            mPayInfoDisposable.dispose();

        stopCheckStatus();
    }
}
