/*
 * Requests a WeChat payment order for the pro upgrade and shows its price and a payment QR code.
 * Once the payPro response succeeds, the QR bitmap is built on a worker thread and posted to the
 * UI thread. An interval timer then calls checkPro once a second on the io scheduler until it
 * returns true, which upgrades the panel and sends the pay-done event. The pay button reuses the
 * stored order data to start the WeChat app. The request and polling subscriptions and the bitmap
 * are kept in fields so that onDetach can cancel and free them.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.PayProResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class PayProFragment extends BaseFragment {
    private ViewGroup       mView               = null;
    private PanelManager    mPanelManager       = null;
    private PanelUserManager mPanelUserManager  = null;
    private String          packageType         = "month";
    private int             packageId           = 0;
    private String          packageName         = "";
    /**
     * Null until a successful order arrives, so the local pay button does nothing before then.
     */
    private PayProResult.ResultBean.DataBean wechatData = null;
    private ImageView       mWechatQr           = null;
    /**
     * Written on the worker thread that encodes the QR code and read on the UI thread that
     * displays it.
     */
    private Bitmap mWechatQrBitmap              = null;
    private Disposable mCheckStatusDisposable          = null;
    private Disposable mPayProDisposable               = null;

    /**
     * Null-safe and safe to call repeatedly: it disposes only a live subscription and always
     * clears the field afterwards.
     */
    private void stopCheckStatus() {
        if (mCheckStatusDisposable != null) {
            if (!mCheckStatusDisposable.isDisposed()) {
                mCheckStatusDisposable.dispose();
            }
            mCheckStatusDisposable = null;
        }
    }

    public int getPackageId() {
        return packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is captured here because gotoPayPro needs it later to read the
        // yuan string.
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // Without a user manager no request can be made, so no view is returned.
        if (mPanelUserManager == null) {
            return null;
        }

        mView = (ViewGroup) inflater.inflate(R.layout.pay_pro, container, false);
        mView.findViewById(R.id.back).setOnClickListener((v) -> {
            if (getActivity() == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        TextView priceText = (TextView)mView.findViewById(R.id.price);
        mWechatQr = (ImageView) mView.findViewById(R.id.wechat_qr);

        XLog.dbg("pay id = " + getPackageId());
        mPanelUserManager.payPro().subscribe(new Observer<PayProResult>() {

            // Runs on the UI thread, because ImageView may only be touched there.
            private void showQrCodeOnUi(Object o) throws Exception {
                mWechatQr.setImageBitmap(mWechatQrBitmap);
            }

            private void QrCode(PayProResult.ResultBean.DataBean data,
                                Object o) throws Exception {
                // Any earlier bitmap is recycled before it is replaced, so a repeated order does
                // not keep the old pixel memory alive.
                if (mWechatQrBitmap != null) {
                    if (!mWechatQrBitmap.isRecycled()) {
                        mWechatQrBitmap.recycle();
                    }
                }
                // Encodes the order's code URL as a 100 by 100 QR code in black on white.
                mWechatQrBitmap = Utils.createQRCodeBitmap(data.getCodeUrl(), 100, 100, null, null, "1",
                        Color.BLACK, Color.WHITE);
                Utils.runInUIThread( e -> showQrCodeOnUi(e));
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onDetach can cancel a response that arrives after the fragment has left.
                mPayProDisposable = d;
            }

            @Override
            public void onNext(PayProResult result) {
                // Success is checked at two levels, the outer response code and then the inner
                // result flag. A failure at either level puts the server message in place of the
                // price.
                if (BaseResult.isSuccess(result.getCode())) {
                    PayProResult.ResultBean resultBean = result.getResult();
                    if (resultBean != null && resultBean.isSuccess() == true) {
                        PayProResult.ResultBean.DataBean data = resultBean.getData();
                        gotoPayPro(data);
                    }
                    else {
                        XLog.dbg("pay pro by wechat:" + result.getMsg());
                        priceText.setText(result.getMsg());
                    }
                }
                else {
                    XLog.dbg("get pro info by wechat:" + PanelUserManager.gsonToString(result));
                    priceText.setText(result.getMsg());
                }


            }

            private void gotoPayPro(PayProResult.ResultBean.DataBean data) {
                wechatData = data;
                // The price is divided by 100 before display. For example, 1990 is shown as 19.9
                // followed by the yuan string.
                priceText.setText( (float)(data.getPrice()) / 100f + context.getResources().getString(R.string.yuan));
                // QR encoding runs off the UI thread, and QrCode posts the finished bitmap back to
                // the UI thread.
                Utils.runInNewThread(e -> QrCode(data, e));

                // poll the pro status every second until the payment is confirmed
                Observable.
                        interval(1, TimeUnit.SECONDS).
                        subscribeOn(Schedulers.io()).
                        subscribe(new Observer<Long>() {
                              @Override
                              public void onSubscribe(Disposable d) {
                                  // Stored so that stopCheckStatus and onDetach can end the
                                  // polling.
                                  mCheckStatusDisposable = d;
                              }

                              @Override
                              public void onNext(Long aLong) {
                                  // Without order data there is nothing to poll, so the first tick
                                  // disposes the timer.
                                  if (data == null) {
                                      if (mCheckStatusDisposable != null) {
                                          mCheckStatusDisposable.dispose();
                                      }
                                      return;
                                  }

                                  try {
                                      // checkPro is a blocking call made on the io thread. If it
                                      // throws, the error is logged and the next tick tries again.
                                      if (mPanelUserManager.checkPro()) {
                                          // Polling is stopped before the upgrade so that later
                                          // ticks do not repeat the upgrade and the event.
                                          stopCheckStatus();
                                          mPanelManager.upgradeToPro();
                                          mPanelUserManager.sendPayDoneEvent();
                                      }
                                  } catch (Exception e) {
                                      XLog.error("get pro status", e);
                                  }
                              }

                              @Override
                              public void onError(Throwable e) {
                                  XLog.error("check pay status", e);
                                  stopCheckStatus();
                              }

                              @Override
                              public void onComplete() {
                              }
                          });
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("pay pro by wechat", e);
                // A failed request replaces the price text with a fixed server-error message.
                priceText.setText("服务器出错");
            }

            @Override
            public void onComplete() {

            }
        });

        mView.findViewById(R.id.pay_wechat_local).setOnClickListener((v) -> {
            if (wechatData != null) {
                // If sendWechatPay returns false, the wx_app_is_not_installed toast is shown.
                if (PanelUserManager.sendWechatPay(wechatData.getPartnerId(), wechatData.getPrepayId()) == false) {
                    showTostOnUi(R.string.wx_app_is_not_installed);
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        return mView;
    }

    @Override
    public void onDestroy() {
        // The bitmap is recycled and the field cleared, so the same check in onDetach then skips
        // it.
        super.onDestroy();

        if (mWechatQrBitmap != null) {
            if (!mWechatQrBitmap.isRecycled()) {
                mWechatQrBitmap.recycle();
            }
        }
        mWechatQrBitmap = null;
    }

    @Override
    public void onDetach() {
        // Frees the QR bitmap, then cancels the order request and the status polling so none of
        // them outlives the fragment.
        super.onDetach();

        if (mWechatQrBitmap != null) {
            if (!mWechatQrBitmap.isRecycled()) {
                mWechatQrBitmap.recycle();
            }
        }
        mWechatQrBitmap = null;

        if (mPayProDisposable != null) {
            if (!mPayProDisposable.isDisposed()) {
                mPayProDisposable.dispose();
            }
            mPayProDisposable = null;
        }
        stopCheckStatus();
    }
}
