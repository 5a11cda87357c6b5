/*
 * Shows a confirmation screen for an invoice request and submits it on confirm. The invoice title,
 * tax number, consignee, shipping address and shipping mobile are held in package-private fields
 * and formatted into one block of labelled lines. Because the fields are read when the view is
 * built and again on confirm, they must be set before onCreateView runs. Confirm sends them
 * together with orderSn through gvApplyInvoices. A success code with a true result shows a success
 * toast and sends the user-dismiss event, and other outcomes show the server message or a network
 * error.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class GvApplyInvoiceConfirmFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;

    /**
     * The order info is only stored and returned by its setter and getter, and it is not read when
     * building the view or the request.
     */
    private GetOrderListResult.ResultBean.ListBean orderInfo = null;

    String invoiceTitle = "";
    String taxNumber = "";
    String consignee = "";
    String shippingAddress = "";
    String shippingMobile = "";

    String orderSn = "";

    /**
     * The label comes from a string resource. For example, a label of "Tax number" and the value
     * "123" give "Tax number: 123".
     */
    private String addInfo(int nameResId, String value) {
        return getResources().getString(nameResId) + ": " + value;
    }


    public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
        return orderInfo;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        getActivity().getApplicationContext();


        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // Without a user manager the fragment returns no view at all.
        if (mPanelUserManager == null)
            return null;


        mView = (ViewGroup) layoutInflater.inflate(R.layout.apply_invoice_confirm, viewGroup, false);
        TextView tv = mView.findViewById(R.id.invoice_info);
        // The text starts with a header line and adds one labelled line per field, each ending in
        // a newline.
        String invoiceInfo = "";
        invoiceInfo += getResources().getString(R.string.confirm_invoice_info);
        invoiceInfo += "\n";
        invoiceInfo += addInfo(R.string.invoice_title, invoiceTitle);
        invoiceInfo += "\n";
        invoiceInfo += addInfo(R.string.tax_number, taxNumber);
        invoiceInfo += "\n";
        invoiceInfo += addInfo(R.string.consignee, consignee);
        invoiceInfo += "\n";
        invoiceInfo += addInfo(R.string.shipping_address, shippingAddress);
        invoiceInfo += "\n";
        invoiceInfo += addInfo(R.string.shipping_mobile, shippingMobile);
        invoiceInfo += "\n";

        tv.setText(invoiceInfo);

        View back_btn = mView.findViewById(R.id.back);
        back_btn.setOnClickListener(view -> {
            getActivity().getSupportFragmentManager().popBackStack();

            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

        View confirm = mView.findViewById(R.id.confirm);
        confirm.setOnClickListener(view -> {
            // No observeOn is applied to this chain, so the callbacks use showTostOnUi to post
            // their toasts.
            mPanelUserManager.gvApplyInvoices(invoiceTitle, taxNumber, consignee, shippingAddress, shippingMobile, orderSn)
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult booleanResult) {
                            XLog.dbg("apply invoice: " + PanelUserManager.gsonToString(booleanResult));
                            // The response is checked in two steps: the code must be a success,
                            // and then the boolean result decides. When the code succeeds but the
                            // result is false, the server's message is shown as is.
                            if (BaseResult.isSuccess(booleanResult.getCode())) {
                                if (booleanResult.isResult()) {
                                    showTostOnUi(R.string.apply_invoice_success);
                                    mPanelUserManager.sendUserDismissEvent();
                                }
                                else {
                                    showTostOnUi(booleanResult.getMsg());
                                }
                            }
                            else {
                                showTostOnUi(R.string.network_error);
                            }


                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("apply invoice", e);
                            showTostOnUi(R.string.network_error);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

        return mView;
    }

    /**
     * Setting the order info does not fill the invoice fields or orderSn.
     */
    public void setOrderInfo(GetOrderListResult.ResultBean.ListBean orderInfo) {
        this.orderInfo = orderInfo;
    }
}
