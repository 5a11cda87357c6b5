/*
 * Shows the user's time package and month package status in one text view. On view creation it
 * fetches the package info from the user manager, formats it on the main thread, and keeps the
 * subscription's Disposable. That lets onDestroyView cancel a request still in flight. If the user
 * manager is null, no view is created.
 */
package com.obtenor.paint.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserPacakgeInfoFragment extends BaseFragment {
    private ViewGroup mView = null;

    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;

    /**
     * Set in onSubscribe; disposed and cleared in onDestroyView so later callbacks no longer reach
     * infoView after the view is gone.
     */
    private Disposable mDisposable = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        // Returning null here yields a fragment with no view, so neither the request nor the back
        // button is set up.
        PanelUserManager pum = mPanelUserManager;
        if (pum == null) {
            return null;
        }

        mView = (ViewGroup) inflater.inflate(
                R.layout.user_package_info,
                container, false);

        final TextView infoView = mView.findViewById(R.id.info);
        pum.getUserPackageInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserPackageInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(UserPackageInfo userPackageInfo) {
                        XLog.dbg("get user package: " + PanelUserManager.gsonToString(userPackageInfo));
                        Resources resources = getResources();
                        // The reply carries its own status code; a non-success code is shown with
                        // the same error text as a failed request in onError.
                        if (BaseResult.isSuccess(userPackageInfo.getCode())) {
                            UserPackageInfo.ResultBean result = userPackageInfo.getResult();
                            String info;
                            // Both values at or below zero means no package at all. Example:
                            // remain 0 and end -1 gives the no-package text, while remain 30 and
                            // end -1 gives the 30-minute line followed by the unpurchased text.
                            if (result.getRemainTime() <= 0 && result.getEndTime() <= 0) {
                                info = resources.getString(R.string.no_user_package);
                            } else {
                                info = resources.getString(R.string.time_package_remain);
                                info += result.getRemainTime();
                                info += resources.getString(R.string.minute);

                                String free = "";
                                // The free marker is appended directly after the minute unit,
                                // before the line break.
                                if (result.isFree()) {
                                    free = "(" + resources.getString(R.string.free) + ")";
                                }

                                info += free + "\n";

                                info += resources.getString(R.string.month_package_expiration_date);
                                // An end time of -1 takes the unpurchased text; the member limit
                                // is appended only when a date is shown.
                                if (result.getEndTime() == -1) {
                                    info += resources.getString(R.string.unpurchased);
                                } else {
                                    // Date treats the end time as epoch milliseconds, and
                                    // SimpleDateFormat formats it in the device's default time
                                    // zone, so the shown day follows the device's zone.
                                    Date date = new Date(result.getEndTime());
                                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                    info += sf.format(date);
                                    info += ", " + resources.getString(R.string.max_meeting_member)
                                            + result.getMaximumMember();
                                }
                            }

                            infoView.setText(info);
                        } else {
                            infoView.setText(R.string.error_get_package_info);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XLog.error("get user pacakge info", e);

                        infoView.setText(R.string.error_get_package_info);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        mView.findViewById(R.id.back).setOnClickListener(view -> {
            getActivity().getSupportFragmentManager().popBackStack();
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
