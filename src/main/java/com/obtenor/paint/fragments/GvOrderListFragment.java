/*
 * Fetches an order list through the panel user manager and shows it as a horizontal list; tapping
 * an order opens an invoice request screen for it. When the view is created it clears the order
 * list, binds that same list to the adapter, and subscribes to gvGetOrderInofs(0). Results are
 * appended to the list, and then either the list or an info message is shown. The subscription
 * handle is kept so that onDestroyView can dispose it, and the back button pops the fragment back
 * stack.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.R;
import com.obtenor.paint.adpater.OrderAdpater;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class GvOrderListFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private RecyclerView mOrderListView = null;
    private OrderAdpater mOrderAdpater = null;
    /**
     * Backing list shared by reference with the adapter. It is only cleared and appended to, never
     * replaced, so the adapter always sees the same instance.
     */
    private List<GetOrderListResult.ResultBean.ListBean> mOrderList = new ArrayList<>();
    /**
     * Set in onSubscribe and disposed in onDestroyView. Null means there is nothing to cancel.
     */
    private Disposable mOrderDisposable = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        // Without a user manager there is nothing to query, so no view is returned at all.
        if (mPanelUserManager == null) {

            return null ;
        }

        mView = (ViewGroup) inflater.inflate(R.layout.order_list,
                container, false);

        // The field outlives a destroyed view. Without this clear, recreating the view would
        // append a second copy of the orders after the old ones.
        if (mOrderList != null) {
            mOrderList.clear();
        }

        mOrderListView = mView.findViewById(R.id.order_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ctx);
        // Horizontal orientation, so orders scroll sideways rather than down.
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mOrderListView.setLayoutManager(linearLayoutManager);

        // The adapter gets the list itself, so later addAll calls only need notifyDataSetChanged
        // to appear.
        mOrderAdpater = new OrderAdpater(ctx, mPanelManager, mOrderList);
        mOrderAdpater.setOnItemClickListener(
                (view, position, orderInfo) -> {
                    ApplyInvoiceFragment fragment = new ApplyInvoiceFragment();
                    fragment.setPanelManager(mPanelManager);
                    fragment.setOrderInfo(orderInfo);
                    transformFragment(getActivity().getSupportFragmentManager(),
                            fragment, 0, true);
                }
        );
        mOrderListView.setAdapter(mOrderAdpater);

        TextView infoView = mView.findViewById(R.id.info);
        // The success path and the error path post their view changes through Utils.runInUIThread.
        // The non-success-code branch in onNext sets the views directly.
        mPanelUserManager.gvGetOrderInofs(0)
                .subscribe(new Observer<GetOrderListResult>() {

                    // With at least one order, shows the list, hides the info text and refreshes
                    // the adapter. With none, hides the list and shows the no-order text. obj is
                    // the value passed by runInUIThread and is not read.
                    private void updateListVisibility(TextView infoView, Object obj) throws Exception {
                        if (mOrderList.size() > 0) {
                            mOrderListView.setVisibility(View.VISIBLE);
                            infoView.setVisibility(View.GONE);
                            mOrderAdpater.notifyDataSetChanged();
                        } else {
                            mOrderListView.setVisibility(View.GONE);
                            infoView.setVisibility(View.VISIBLE);
                            infoView.setText(R.string.user_no_order);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mOrderDisposable = d;
                    }

                    @Override
                    public void onNext(GetOrderListResult result) {
                        XLog.dbg("get order list = " + PanelUserManager.gsonToString(result));

                        if (BaseResult.isSuccess(result.getCode())) {
                            // Appended rather than assigned, so the reference held by the adapter
                            // stays valid.
                            mOrderList.addAll(result.getResult().getList());

                            XLog.dbg("order list = " + mOrderList.size());
                            Utils.runInUIThread(obj -> updateListVisibility(infoView, obj));
                        } else {
                            mOrderListView.setVisibility(View.GONE);
                            infoView.setVisibility(View.VISIBLE);
                            infoView.setText(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are logged and shown in place of the list.
                        XLog.error("get order list", e);
                        Utils.runInUIThread(obj -> {
                            mOrderListView.setVisibility(View.GONE);
                            infoView.setVisibility(View.VISIBLE);
                            infoView.setText(R.string.network_error);
                        });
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
        // Disposing stops callbacks that would otherwise touch views from a destroyed layout.
        if (mOrderDisposable != null) {
            mOrderDisposable.dispose();
            mOrderDisposable = null;
        }
        super.onDestroyView();
    }
}
