/*
 * Shows the pro feature details with a back button and an upgrade button. The upgrade button opens
 * the payment screen for a logged-in user and the registration choice screen otherwise, passing
 * the panel manager on to the new fragment.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.paint.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class ProDetailFragment extends BaseFragment {
    private ViewGroup mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        mView = (ViewGroup) inflater.inflate(R.layout.pro_detail, container, false);
        mView.findViewById(R.id.back).setOnClickListener( (v) -> {
            getActivity().getSupportFragmentManager().popBackStack();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        mView.findViewById(R.id.upgrade).setOnClickListener( (v) -> {

            // Without a panel manager the login state cannot be read, so the click is only
            // tracked.
            if (getPanelManager() == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            // Both branches push the next fragment onto the back stack, so the back button there
            // returns to this screen.
            if (getPanelManager().getPanelUserManager().isLogin()) {
                BaseFragment frag = new PayProFragment();
                frag.setPanelManager(mPanelManager);
                transformFragment(getActivity().getSupportFragmentManager(), frag, 0, true);
            }
            else {
                BaseFragment frag = new RegisterSelectionFragment();
                frag.setPanelManager(mPanelManager);
                transformFragment(getActivity().getSupportFragmentManager(), frag, 0, true);
            }

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        return mView;
    }
}
