/*
 * Shows the package status for this device, looked up by its MAC address. The MAC comes from eth0
 * when PaintView reports acceleration and from wlan0 otherwise. It is passed to
 * gvGetUserPackageInfo, whose result is observed on the Android main thread and turned into a
 * single text in the info view. The subscription is held so that onDestroyView can dispose it, and
 * the back button pops the fragment back stack.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GvUserPacakgeInfoFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    /**
     * Set in onSubscribe and disposed in onDestroyView.
     */
    private Disposable mDisposable = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        if (mPanelUserManager == null) {

            return null ;
        }

        mView = (ViewGroup) inflater.inflate(R.layout.user_package_info,
                container, false);

        TextView infoView = mView.findViewById(R.id.info);
        // After the try block this is either the MAC that was read or unreachable, since the catch
        // returns.
        String mac = "";
        try {
            mac = Utils.getMacAdress(ctx, PaintView.isAccelerate() ? "eth0" : "wlan0");
        } catch (SocketException e) {
            infoView.setText(R.string.failed_to_get_mac);
            return mView;
        }

        mPanelUserManager.gvGetUserPackageInfo(mac)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserPackageInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(UserPackageInfo info) {
                        XLog.dbg("get mac package: " + PanelUserManager.gsonToString(info));

                        Resources res = getResources();

                        if (BaseResult.isSuccess(info.getCode())) {
                            UserPackageInfo.ResultBean resultBean = info.getResult();

                            int remainTime = resultBean.getRemainTime();
                            long endTime = resultBean.getEndTime();

                            String title = "";
                            String sEndTime = "";
                            // A package counts as present when either the remaining time or the
                            // end time is positive. Otherwise only the no-package text is shown.
                            if (remainTime > 0 || endTime > 0) {
                                title = res.getString(R.string.gv_free_3_month) + "\n";

                                String sStartTime = "";

                                // Example: remainTime 10 with endTime 0 gives the free-period
                                // title followed by the unpurchased text. A non-zero endTime gives
                                // start and expiration dates instead.
                                if (resultBean.getEndTime() == 0) {
                                    sEndTime = res.getString(R.string.unpurchased);
                                } else {
                                    // Times go through Date(long), so they are epoch milliseconds.
                                    // SimpleDateFormat renders them as year-month-day in the
                                    // default time zone.
                                    Date dtEndTime = new Date(resultBean.getEndTime());
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                    sEndTime = format.format(dtEndTime);
                                    sStartTime = format.format(new Date(resultBean.getStartTime()));

                                    // Builds two lines, the start date and then the expiration
                                    // date, each after its label.
                                    sEndTime = res.getString(R.string.gv_start_date) + " " + sStartTime + "\n"
                                            + res.getString(R.string.gv_expiration_date) +" " + sEndTime;
                                }

                            } else {
                                title = res.getString(R.string.no_user_package);
                            }

                            // When a package exists, the title already ends with a newline, so the
                            // dates start on the next line.
                            infoView.setText(title + sEndTime);
                        } else {
                            infoView.setText(R.string.error_get_package_info);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XLog.error("get user pacakge info", e);

                        // Request errors show the same text as a non-success code.
                        infoView.setText(R.string.error_get_package_info);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        View backBtn = mView.findViewById(R.id.back);
        backBtn.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        super.onDestroyView();
    }
}
