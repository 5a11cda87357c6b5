/*
 * Shows an about screen whose version text joins the installed package's version name with a Pro
 * or Base label taken from the panel manager, plus a back button that pops the top entry of the
 * activity's fragment back stack.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.paint.R;
import com.obtenor.paint.core.ProStateTracker;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class AboutMeFragment extends BaseFragment {
	private ViewGroup mView = null;

	/**
	 * Looks up this app's own package in the package manager and returns its version name, or null
	 * when the lookup throws NameNotFoundException; a null result is appended by the caller as the
	 * text "null".
	 */
	public String getVersionName() {
		Context context = getContext();
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return packageInfo.versionName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context appContext = getActivity().getApplicationContext();
		mView = (ViewGroup) inflater.inflate(R.layout.about_me, container, false);

		mView.findViewById(R.id.back).setOnClickListener(view -> {
			getActivity().getSupportFragmentManager().popBackStack();
			SensorsDataAutoTrackHelper.trackViewOnClick(view);
		});

		TextView tvVersion = (TextView) mView.findViewById(R.id.tv_version);
		StringBuilder builder = new StringBuilder();
		// For example, version name 2.1.0 on an account that ProStateTracker reports as Pro gives
		// "2.1.0 Pro", otherwise "2.1.0 Base"; the label is computed once, when the view is
		// created.
		builder.append(getVersionName()).append(" ").append(ProStateTracker.isPro(getPanelManager()) ? "Pro" : "Base");
		tvVersion.setText(builder.toString());

		return mView;
	}

}
