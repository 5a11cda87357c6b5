/*
 * Base for the panel fragments: it holds a panel manager set from outside, offers toast helpers
 * for the current thread and for any thread, and a helper that swaps the shown fragment inside a
 * fixed content container while pushing a back-stack entry. Each lifecycle and visibility callback
 * it overrides calls the framework first and then forwards the event to the analytics fragment
 * tracker.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.sensorsdata.analytics.android.sdk.autotrack.aop.FragmentTrackHelper;

public class BaseFragment extends Fragment {

	/**
	 * Package-private so subclasses in this package can read it directly; it stays null until
	 * setPanelManager is called.
	 */
	PanelManager mPanelManager = null;

	public int getContentId() {
		return R.id.subject_content;
	}

	public int getLayoutId() {
		return R.layout.user_content_layout;
	}

	public PanelManager getPanelManager() {
		return this.mPanelManager;
	}

	public void setPanelManager(PanelManager panelManager){
		this.mPanelManager = panelManager;
	}


	/**
	 * Shows the toast at once with getContext(), so it must be called on the UI thread while the
	 * fragment is attached.
	 */
	public void showTost(String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts the toast through Utils.runInUIThread and skips it if the fragment has no activity by
	 * the time it runs, so a network callback can call it after the user has left the screen.
	 */
	public void showTostOnUi(String msg) {
		Utils.runInUIThread(o -> {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * returnCode is not read here. The back-stack entry is named after the target's simple class
	 * name, for example "ApplyInvoiceConfirmFragment", and the replace happens in the container
	 * given by getContentId.
	 */
	public void transformFragment(FragmentManager fragmentManager, Fragment targetFragment, int returnCode, boolean enableSlideAnim) {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (enableSlideAnim) {
			fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_from_bottom, R.anim.fragment_out,
					R.anim.fragment_slide_in_from_bottom, R.anim.fragment_out);
		} else {
			fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_from_bottom, R.anim.fragment_out,
					R.anim.fragment_slide_in_from_bottom, R.anim.fragment_out);
		}
		fragmentTransaction.replace(getContentId(), targetFragment);
		fragmentTransaction.addToBackStack(targetFragment.getClass().getSimpleName());
		fragmentTransaction.commit();
	}

	public void showTost(int rid) {
		Toast.makeText(getContext(), rid, Toast.LENGTH_SHORT).show();
	}

	public void showTostOnUi(int rid) {
		Utils.runInUIThread(o -> {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), rid, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
	}

	@Override
	public void onPause() {
		super.onPause();
		FragmentTrackHelper.trackFragmentPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentTrackHelper.trackFragmentResume(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
	}
}
