/*
 * Shows a read-only summary of invoice details entered on the previous form and, on confirm,
 * submits them together with the order number through the user manager. The calling fragment
 * writes the package-private string fields and the panel manager before committing this fragment,
 * so onCreateView can build the summary from them. The request result arrives through an RxJava
 * Observer whose callbacks report each outcome with showTostOnUi, which posts the toast to the UI
 * thread.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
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

public class ApplyInvoiceConfirmFragment extends BaseFragment {
	private ViewGroup mView = null;
	private PanelManager mPanelManager = null;
	private PanelUserManager mPanelUserManager = null;
	private GetOrderListResult.ResultBean.ListBean orderInfo = null;
	/**
	 * Package-private so the form fragment can assign them directly before showing this screen; a
	 * field left empty appears as a blank value after its label.
	 */
	String invoiceTitle = "";
	String taxNumber = "";
	String consignee = "";
	String shippingAddress = "";
	String shippingMobile = "";
	String orderSn = "";

	/**
	 * Prefixes a value with its localized label, so a label "Tax number" and a value "123" give
	 * "Tax number: 123".
	 */
	private String addInfo(int resId, String info) {
		String strInvoiceTitle = getResources().getString(resId);
		return strInvoiceTitle + ": " + info;
	}

	public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
		return orderInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context appContext = getActivity().getApplicationContext();

		mPanelManager = getPanelManager();
		mPanelUserManager = mPanelManager.getPanelUserManager();
		// With no user manager there is nothing to submit through, so no view is created and the
		// fragment stays empty.
		if (null == mPanelUserManager) {
			return null;
		}

		mView = (ViewGroup) inflater.inflate(R.layout.apply_invoice_confirm, container, false);

		TextView tvInfo = mView.findViewById(R.id.invoice_info);
		// The summary is a heading line followed by one "label: value" line per field, each ending
		// in a newline, in the same order as the form.
		String basicInfo = getResources().getString(R.string.confirm_invoice_info) + "\n";
		basicInfo += addInfo(R.string.invoice_title, invoiceTitle) + "\n";
		basicInfo += addInfo(R.string.tax_number, taxNumber) + "\n";
		basicInfo += addInfo(R.string.consignee, consignee) + "\n";
		basicInfo += addInfo(R.string.shipping_address, shippingAddress) + "\n";
		basicInfo += addInfo(R.string.shipping_mobile, shippingMobile) + "\n";
		tvInfo.setText(basicInfo);

		mView.findViewById(R.id.back).setOnClickListener(view -> {
			getActivity().getSupportFragmentManager().popBackStack();
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
		});

		mView.findViewById(R.id.confirm).setOnClickListener(view -> {
			mPanelUserManager.applyInvoices(invoiceTitle, taxNumber, consignee, shippingAddress,
					shippingMobile, orderSn).subscribe(new Observer<BooleanResult>() {
				@Override
				public void onSubscribe(Disposable d) {
				}

				@Override
				public void onNext(BooleanResult booleanResult) {
					XLog.dbg("apply invoice: " + PanelUserManager.gsonToString(booleanResult));

					// Two checks decide the outcome: a non-success response code is shown as a
					// network error, while a success code with a false result shows the message
					// carried in the response instead of the success text.
					if (BaseResult.isSuccess(booleanResult.getCode())) {
						if (booleanResult.isResult()) {
							showTostOnUi(R.string.apply_invoice_success);
							// The dismiss event is sent only after an accepted invoice, not after
							// a rejection or an error.
							mPanelUserManager.sendUserDismissEvent();
                        } else {
							showTostOnUi(booleanResult.getMsg());
						}
					} else {
						showTostOnUi(appContext.getString(R.string.network_error));
					}
				}

				@Override
				public void onError(Throwable e) {
					XLog.error("apply invoice", e);
					showTostOnUi(appContext.getString(R.string.network_error));
				}

				@Override
				public void onComplete() {

				}
			});
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
		});

		return mView;
	}

	public void setOrderInfo(GetOrderListResult.ResultBean.ListBean orderInfo) {
		this.orderInfo = orderInfo;
	}
}
