/*
 * Shows two horizontal lists of purchasable packages, one for month packages and one for time
 * packages, and starts an order when an item is tapped. onCreateView binds each RecyclerView to a
 * PackageAdapter that reads a list owned by this fragment. It then sends three independent
 * requests through PanelUserManager: user package info, month packages and time packages. Each
 * list response is observed on the main thread, refills its list in place through parseResult and
 * notifies its adapter. A tap on an item in either list calls placeOrder, and a successful order
 * opens a PayOrderFragment set up with the same type, position and name.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.R;
import com.obtenor.paint.adpater.PackageAdapter;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.purchase.model.PackageItem;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.GetOrderResult;
import com.obtenor.paint.gson.user.MonthPackageListResult;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class PackageListFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private boolean purchased = false;

    private RecyclerView mMonthListView;
    private RecyclerView mTimeListView;
    private PackageAdapter mMonthAdapter;
    private PackageAdapter mTimeAdapter;
    /**
     * The adapters keep these exact list objects, so parseResult clears and refills them in place
     * rather than replacing them.
     */
    private List<PackageItem> mMonthList = new ArrayList<>();
    private List<PackageItem> mTimeList = new ArrayList<>();

    /**
     * Copied from the user package info response in onCreateView.
     */
    private boolean free;
    private long remainTime;
    private long endTime;
    private long maxMember;

    /**
     * Both adapters share this listener; packageType is the string given to the adapter's setType,
     * so it tells the two lists apart.
     */
    private PackageAdapter.OnItemClickListener mOnItemClickListener = new PackageAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(String packageType, int pos, PackageItem item) {
            mPanelUserManager.placeOrder(packageType, pos).subscribe(new Observer<GetOrderResult>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(GetOrderResult result) {
                    // Only a success code opens the pay screen; a failure code does nothing
                    // visible here.
                    if (BaseResult.isSuccess(result.getCode())) {
                        PayOrderFragment fragment = new PayOrderFragment();

                        fragment.setPanelManager(mPanelManager);
                        fragment.setPackageName(item.getName());
                        // The list position, not item.getId(), is passed as the package id,
                        // matching the pos already sent to placeOrder.
                        fragment.setPackageId(pos);
                        fragment.setPackageType(packageType);

                        transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    XLog.error("palce order(" + packageType + "," + pos + ")", e);
                }

                @Override
                public void onComplete() {

                }
            });
        }
    };

    /**
     * Returns false and leaves the list untouched when the code is not a success; otherwise it
     * rebuilds the list from the response beans.
     */
    private boolean parseResult(MonthPackageListResult result, List<PackageItem> list) {
        if (!BaseResult.isSuccess(result.getCode()))
            return false;

        List<MonthPackageListResult.ResultBean> r = result.getResult();

        // Clearing first makes a repeated response replace the items rather than append to them;
        // an empty result leaves an empty list.
        list.clear();
        for (MonthPackageListResult.ResultBean b : r) {
            PackageItem item = new PackageItem();

            item.setName(b.getName());
            item.setDescribe(b.getDescribe());
            // The price becomes text by string concatenation, so its numeric type decides the
            // format.
            item.setPrice(b.getPrice() + "");
            item.setId(b.getId());

            list.add(item);
        }

        return true;
    }

    /**
     * Same conversion as the month overload, needed because the two responses use different bean
     * types.
     */
    private boolean parseResult(TimePackageListResult result, List<PackageItem> list) {
        if (!BaseResult.isSuccess(result.getCode()))
            return false;

        List<TimePackageListResult.ResultBean> r = result.getResult();


        list.clear();
        for (TimePackageListResult.ResultBean b : r) {
            PackageItem item = new PackageItem();

            item.setName(b.getName());
            item.setDescribe(b.getDescribe());
            item.setPrice(b.getPrice() + "");
            item.setId(b.getId());

            list.add(item);
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is used for both layout managers and both adapters.
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        // With no user manager the fragment has no view, and no lists or requests are set up.
        if (mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(R.layout.base_package_list, container, false);

        mMonthListView = mView.findViewById(R.id.month_package);
        mTimeListView = mView.findViewById(R.id.time_package);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mMonthListView.setLayoutManager(linearLayoutManager);
        mMonthListView.setLayoutManager(linearLayoutManager);


        // A second LinearLayoutManager is created because a layout manager can be attached to only
        // one RecyclerView at a time.
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mTimeListView.setLayoutManager(linearLayoutManager);

        mMonthAdapter = new PackageAdapter(context, mPanelManager, mMonthList);
        // This type string comes back as packageType in the click listener and is sent to
        // placeOrder.
        mMonthAdapter.setType("month");
        mMonthAdapter.setOnItemClickListener(mOnItemClickListener);


        mTimeAdapter = new PackageAdapter(context, mPanelManager, mTimeList);
        mTimeAdapter.setType("time");
        mTimeAdapter.setOnItemClickListener(mOnItemClickListener);

        mMonthListView.setAdapter(mMonthAdapter);
        mTimeListView.setAdapter(mTimeAdapter);

        // The three requests below run independently, so their responses may arrive in any order.
        mPanelUserManager.getUserPackageInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserPackageInfo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(UserPackageInfo r) {
                XLog.dbg("get user package: " + PanelUserManager.gsonToString(r));

                if (BaseResult.isSuccess(r.getCode())) {
                    UserPackageInfo.ResultBean b = r.getResult();

                    free = b.isFree();
                    remainTime = b.getRemainTime();
                    endTime = b.getEndTime();
                    maxMember = b.getMaximumMember();

                    String body;

                    // The summary takes the detailed form when either time value is positive; for
                    // example remainTime 30 with endTime -1 reports 30 minutes and then the
                    // not-purchased text.
                    if (b.getRemainTime() > 0 || b.getEndTime() > 0) {
                        body = "计时套餐剩余时间:" + b.getRemainTime() + "分钟" + (b.isFree() ? "(免费)" : "") +
                                "\n包时套餐到期时间: ";

                        // -1 marks an end time that was never bought; any other value is read as
                        // epoch milliseconds and formatted as yyyy-MM-dd in the default time zone.
                        if (b.getEndTime() == -1) {
                            body += "未购买";
                        } else {
                            Date date = new Date(b.getEndTime());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String formatDate = sdf.format(date);

                            body += formatDate + ", 最大方数:" + b.getMaximumMember();
                        }

                    } else {
                        purchased = false;
                        body = "未购买套餐";
                    }

                    // The summary is only logged; no view shows it.
                    XLog.dbg(body);
                } else {
                    XLog.error("error_get_package_info");
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get user pacakge info", e);
            }

            @Override
            public void onComplete() {

            }
        });

        mPanelUserManager.getMonthPackages().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<MonthPackageListResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(MonthPackageListResult r) {
                XLog.dbg("get month packages: " + PanelUserManager.gsonToString(r));
                if (BaseResult.isSuccess(r.getCode())) {
                    // parseResult checks the code again, so its result can be ignored here.
                    parseResult(r, mMonthList);
                    // The refill happens on the main thread because of observeOn, so notifying the
                    // adapter right after it is correct.
                    mMonthAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get month packages", e);
            }

            @Override
            public void onComplete() {

            }
        });


        mPanelUserManager.getTimePackages().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<TimePackageListResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(TimePackageListResult r) {
                XLog.dbg("get time packages: " + PanelUserManager.gsonToString(r));
                if (BaseResult.isSuccess(r.getCode())) {
                    parseResult(r, mTimeList);
                    mTimeAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get time packages", e);
            }

            @Override
            public void onComplete() {

            }
        });

        // The back button pops the back stack and then reports the click to the analytics helper.
        View view = mView.findViewById(R.id.back);
        view.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        return mView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Only logs the detach.
        XLog.dbg("package list detach");
    }
}
