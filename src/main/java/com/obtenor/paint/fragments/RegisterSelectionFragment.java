/*
 * Shows a choice of registration methods and opens the fragment for the one the user picks. Each
 * time the view is created it builds one mobile, one email and one WeChat registration fragment
 * and gives each this fragment's panel manager. Each button passes its own fragment to
 * transformFragment.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obtenor.paint.R;

public class RegisterSelectionFragment extends BaseFragment {

    private ViewGroup mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().getApplicationContext();

        mView = (ViewGroup)inflater.inflate(R.layout.register_selection
                , container, false);

        Button registerByMobile = mView.findViewById(R.id.register_by_moblle);

        // Built when the view is created, not on click, so repeated taps within one view reuse the
        // same instance.
        RegisterByMobileFragment registerByMobileFragment
                = new RegisterByMobileFragment();
        // The child fragments need this manager for every user-manager call and return early or
        // fail when it is null.
        registerByMobileFragment.setPanelManager(getPanelManager());

        registerByMobile.setOnClickListener(v -> {
            transformFragment(getActivity().getSupportFragmentManager(),
                    registerByMobileFragment
                    , 0, true);
        });

        RegisterByEmailFragment registerByEmailFragment = new RegisterByEmailFragment();
        registerByEmailFragment.setPanelManager(getPanelManager());

        mView.findViewById(R.id.register_by_email).setOnClickListener(v -> {
            transformFragment(getActivity().getSupportFragmentManager(),
                    registerByEmailFragment
                    , 0, true);
        });

        RegisterByWechatFragment registerByWechatFragment = new RegisterByWechatFragment();
        registerByWechatFragment.setPanelManager(getPanelManager());

        mView.findViewById(R.id.register_by_wechat).setOnClickListener(v -> {
            transformFragment(getActivity().getSupportFragmentManager(),
                    registerByWechatFragment
                    , 0, true);
        });

        return mView;
    }
}
