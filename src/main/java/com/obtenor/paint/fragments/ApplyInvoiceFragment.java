/*
 * Collects invoice title, tax number, consignee, shipping address and mobile number from a form,
 * checks each is non-empty, then opens a confirmation fragment carrying those values and the order
 * number. The order must be supplied through setOrderInfo, and the panel manager through
 * setPanelManager, before the view is created and the confirm button is used, because onCreateView
 * reads the manager and the confirm handler reads the order number from the stored order.
 * UserSettingsFragment.isGoodView() picks between GvApplyInvoiceConfirmFragment and
 * ApplyInvoiceConfirmFragment as the destination, and both are filled with the same values.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class ApplyInvoiceFragment extends BaseFragment {
	private ViewGroup mView = null;
	private PanelManager mPanelManager = null;
	private PanelUserManager mPanelUserManager = null;
	private GetOrderListResult.ResultBean.ListBean orderInfo = null;
	private String invoiceTitle = "";
	private String taxNumber = "";
	private String consignee = "";
	private String shippingAddress = "";
	private String shippingMobile = "";

	EditText etInvoiceTitle = null;
	EditText etTaxNumber = null;
	EditText etConsignee = null;
	EditText etShippingAddress = null;
	EditText etShippingMobile = null;


	/**
	 * Reads the inputs in form order and stops at the first empty one, so each tap shows at most
	 * one hint. Only the empty string fails; a field holding spaces counts as filled. Fields read
	 * before the failing one keep their new values in this fragment's state.
	 */
	private boolean checkInfo() {
		invoiceTitle = etInvoiceTitle.getText().toString();
		if (invoiceTitle.isEmpty()) {
			showEmptyHint(R.string.invoice_title);
			return false;
		}

		taxNumber = etTaxNumber.getText().toString();
		if (taxNumber.isEmpty()) {
			showEmptyHint(R.string.tax_number);
			return false;
		}

		consignee = etConsignee.getText().toString();
		if (consignee.isEmpty()) {
			showEmptyHint(R.string.consignee);
			return false;
		}

		shippingAddress = etShippingAddress.getText().toString();
		if (shippingAddress.isEmpty()) {
			showEmptyHint(R.string.shipping_address);
			return false;
		}

		shippingMobile = etShippingMobile.getText().toString();
		if (shippingMobile.isEmpty()) {
			showEmptyHint(R.string.shipping_mobile);
			return false;
		}

		return true;
	}
	/**
	 * Builds the hint from the field's label and the shared cannot-be-empty text joined by a
	 * space, so the consignee label gives "<consignee label> <cannot be empty text>".
	 */
	private void showEmptyHint(int type_id) {
		Resources resource = getResources();
		String warningInfo = resource.getString(type_id) + " " + resource.getString(R.string.cannot_be_empty);
		showTostOnUi(warningInfo);
	}

	public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
		return orderInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context appContext = getActivity().getApplicationContext();

		mPanelManager = getPanelManager();
		mPanelUserManager = mPanelManager.getPanelUserManager();
		// Without a user manager the fragment returns no view, so the form is never shown.
		if (null == mPanelUserManager) {
			return null;
		}

		mView = (ViewGroup) inflater.inflate(R.layout.apply_invoice, container, false);

		etInvoiceTitle = mView.findViewById(R.id.invoice_title);
		etTaxNumber = mView.findViewById(R.id.tax_number);
		etConsignee = mView.findViewById(R.id.consignee);
		etShippingAddress = mView.findViewById(R.id.shipping_address);
		etShippingMobile = mView.findViewById(R.id.mobile);

		mView.findViewById(R.id.back).setOnClickListener(view -> {
			getActivity().getSupportFragmentManager().popBackStack();
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
		});

		mView.findViewById(R.id.confirm).setOnClickListener(view -> {
			// The values are copied onward only after checkInfo has refreshed all five fields from
			// the inputs, so the confirmation screen always gets what is currently typed.
			if (checkInfo()) {
				if (UserSettingsFragment.isGoodView()) {
					Fragment targetFragment = new GvApplyInvoiceConfirmFragment();
					((GvApplyInvoiceConfirmFragment)targetFragment).setPanelManager(this.mPanelManager);
					((GvApplyInvoiceConfirmFragment)targetFragment).invoiceTitle = this.invoiceTitle;
					((GvApplyInvoiceConfirmFragment)targetFragment).taxNumber = this.taxNumber;
					((GvApplyInvoiceConfirmFragment)targetFragment).consignee = this.consignee;
					((GvApplyInvoiceConfirmFragment)targetFragment).shippingAddress = this.shippingAddress;
					((GvApplyInvoiceConfirmFragment)targetFragment).shippingMobile = this.shippingMobile;
					((GvApplyInvoiceConfirmFragment)targetFragment).orderSn = getOrderInfo().getOrderSn();
					// Replaces this fragment inside the content container and records the
					// transaction on the back stack, so going back from the confirmation screen
					// returns to this form.
					transformFragment(getActivity().getSupportFragmentManager(), targetFragment, 0, true);
				} else {
					Fragment targetFragment = new ApplyInvoiceConfirmFragment();
					((ApplyInvoiceConfirmFragment)targetFragment).setPanelManager(this.mPanelManager);
					((ApplyInvoiceConfirmFragment)targetFragment).invoiceTitle = this.invoiceTitle;
					((ApplyInvoiceConfirmFragment)targetFragment).taxNumber = this.taxNumber;
					((ApplyInvoiceConfirmFragment)targetFragment).consignee = this.consignee;
					((ApplyInvoiceConfirmFragment)targetFragment).shippingAddress = this.shippingAddress;
					((ApplyInvoiceConfirmFragment)targetFragment).shippingMobile = this.shippingMobile;
					((ApplyInvoiceConfirmFragment)targetFragment).orderSn = getOrderInfo().getOrderSn();
					transformFragment(getActivity().getSupportFragmentManager(), targetFragment, 0, true);
				}
			}
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
		});

		return mView;
	}

	public void setOrderInfo(GetOrderListResult.ResultBean.ListBean orderInfo) {
		this.orderInfo = orderInfo;
	}
}
