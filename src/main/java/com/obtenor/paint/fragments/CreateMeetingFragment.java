/*
 * Builds the create-meeting screen, where the back button pops the back stack and confirm starts
 * room creation with the typed password. On confirm a loading dialog is shown and a worker thread
 * may look up this device's MAC address, then calls createRoom on the panel's net manager. On
 * success the code asks for the room's abilities and sends the user-dismiss event. A false return
 * or any exception shows a failure toast and closes the dialog.
 */
package com.obtenor.paint.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelNetManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.views.LoadingDialog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.net.SocketException;

public class CreateMeetingFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelNetManager mPanelNetManager;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The context is captured here so the worker thread can later use it for the MAC address
        // lookup.
        Context context = getActivity().getApplicationContext();
        mView = (ViewGroup) layoutInflater.inflate(R.layout.create_meeting, viewGroup, false);

        PanelManager panelManager = getPanelManager();
        // Without a panel manager or net manager, the bare layout is returned with no listeners
        // attached, so back and confirm do nothing.
        if (panelManager == null) {
            return mView;
        }

        mPanelNetManager = panelManager.getPanelNetManager();
        if (mPanelNetManager == null) {
            return mView;
        }

        View back = mView.findViewById(R.id.back);
        back.setOnClickListener(view -> {
            getActivity().getSupportFragmentManager().popBackStack();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

        EditText et = mView.findViewById(R.id.et_password);
        View confirm = mView.findViewById(R.id.confirm);
        confirm.setOnClickListener(v -> {
            String password = et.getText().toString();
            final Dialog dialog = new LoadingDialog(getContext());
            dialog.show();
            Utils.runInNewThread(r -> {

                // The address stays null unless UserSettingsFragment.isGoodView() is true, and a
                // null address is still passed to createRoom.
                String macAddress = null;
                if (UserSettingsFragment.isGoodView()) {
                    try {
                        String intFaceName = "wlan0";
                        // The interface is eth0 when PaintView.isAccelerate() is true and wlan0
                        // otherwise. A SocketException from the lookup leaves the address null.
                        if (PaintView.isAccelerate()) {
                            intFaceName = "eth0";
                        }

                        macAddress = Utils.getMacAdress(context, intFaceName);
                    } catch (SocketException e) {
                        macAddress = null;
                    }
                }

                try {
                    // The callback given to createRoom closes the dialog on the UI thread, and a
                    // false return takes the failure branch. The dialog can therefore be dismissed
                    // by the callback, by the failure paths and by the five-second timer below, so
                    // dismiss may be called more than once.
                    if (!mPanelNetManager.createRoom(password, (r1)-> Utils.runInUIThread(r2 -> dialog.dismiss()), macAddress)) {
                        showTostOnUi(R.string.failed_to_create_room);
                        Utils.runInUIThread(r2 -> dialog.dismiss());
                    }
                    else {
                        mPanelNetManager.getRoomAbility();
                        mPanelManager.getPanelUserManager().sendUserDismissEvent();
                    }

                } catch (Exception e) {
                    showTostOnUi(R.string.failed_to_create_room);
                    Utils.runInUIThread(r1 -> dialog.dismiss());
                }

            });
            // Close the loading dialog after five seconds in any case
            Utils.runInUIThread(5000, o -> dialog.dismiss());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        return mView;
    }

}
