/*
 * Loads the user's orders from PanelUserManager.getOrderInofs(0) into mOrderList, which backs an
 * OrderAdpater in a horizontal RecyclerView. The observer fills that list and switches between the
 * list and an info text that shows the no-order message, the server message or a network error.
 * Tapping an order opens ApplyInvoiceFragment with that order's bean. The subscription's
 * Disposable is kept so onDestroyView can stop delivery once the view is gone.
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

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseFragment {
    private ViewGroup mView = null;
    /**
     * Set from getPanelManager() on each onCreateView and passed both to the adapter and to
     * ApplyInvoiceFragment.
     */
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private RecyclerView mOrderListView = null;
    private OrderAdpater mOrderAdpater = null;

    /**
     * The adapter holds this list by reference, so additions show up after notifyDataSetChanged
     * without handing over a new list.
     */
    private List<GetOrderListResult.ResultBean.ListBean> mOrderList = new ArrayList<>();
    private Disposable mOrderDisposable = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context appContext = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // Without a user manager no view is inflated and null is returned, so the fragment
        // displays nothing.
        if (null == mPanelUserManager) {
            return null;
        }

        mView = (ViewGroup) inflater.inflate(R.layout.order_list, container, false);

        // The list is cleared on each view creation so a re-created view does not show earlier
        // orders twice once the new results are appended.
        if (null != mOrderList) {
            mOrderList.clear();
        }

        mOrderListView = (RecyclerView) mView.findViewById(R.id.order_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mOrderListView.setLayoutManager(layoutManager);

        mOrderAdpater = new OrderAdpater(appContext, mPanelManager, mOrderList);
        mOrderAdpater.setOnItemClickListener((view, position, bean)->{
            ApplyInvoiceFragment nextFragment = new ApplyInvoiceFragment();
            nextFragment.setPanelManager(mPanelManager);
            nextFragment.setOrderInfo(bean);
            transformFragment(getActivity().getSupportFragmentManager(), nextFragment, 0, true);
        });

        mOrderListView.setAdapter(mOrderAdpater);

        TextView infoView = (TextView) mView.findViewById(R.id.info);

        // onSubscribe stores the Disposable before any result arrives, which lets onDestroyView
        // cancel a request still in flight.
        mPanelUserManager.getOrderInofs(0).subscribe(new Observer<GetOrderListResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                mOrderDisposable = d;
            }

            @Override
            public void onNext(GetOrderListResult result) {
                XLog.dbg("get order list = " + PanelUserManager.gsonToString(result));
                // The list is appended on the callback's thread, while visibility changes and the
                // adapter refresh are posted to the UI thread.
                if (BaseResult.isSuccess(result.getCode())) {
                    mOrderList.addAll(result.getResult().getList());
                    XLog.dbg("order list = " + mOrderList.size());

                    Utils.runInUIThread((e)->{
                        // A successful response with zero orders hides the list and shows
                        // user_no_order instead.
                        if (mOrderList.size() > 0) {
                            mOrderListView.setVisibility(View.VISIBLE);
                            infoView.setVisibility(View.GONE);
                            mOrderAdpater.notifyDataSetChanged();

                        } else {
                            mOrderListView.setVisibility(View.GONE);
                            infoView.setVisibility(View.VISIBLE);
                            infoView.setText(R.string.user_no_order);
                        }
                    });
                } else {
                    // A non-success code hides the list and shows the server's own message text.
                    mOrderListView.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setText(result.getMsg());
                }

            }

            @Override
            public void onError(Throwable e) {
                // Errors are logged and shown in place of the list.
                XLog.error("get order list", e);
                // View changes are posted to the UI thread because onError may be called on
                // another thread.
                Utils.runInUIThread((o)->{
                    mOrderListView.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setText(R.string.network_error);
                });
            }

            @Override
            public void onComplete() {

            }
        });

        mView.findViewById(R.id.back).setOnClickListener((v)->{
            getActivity().getSupportFragmentManager().popBackStack();
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Disposing before super.onDestroyView stops further callbacks from reaching views of a
        // destroyed layout, and clearing the field prevents a second dispose.
        if (mOrderDisposable != null) {
            mOrderDisposable.dispose();
            mOrderDisposable = null;
        }
        super.onDestroyView();
    }
}
