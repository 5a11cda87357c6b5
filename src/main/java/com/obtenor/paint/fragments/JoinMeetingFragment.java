/*
 * Joins a meeting room by room number and password through the panel net manager. One text watcher
 * re-reads both fields after each edit and enables confirm only while the room number is
 * non-empty. Confirm checks connectivity, shows a loading dialog and calls joinRoom on a new
 * thread. The joinRoom callback parses the JSON reply and, on the UI thread, dismisses the dialog
 * and either sends the user dismiss event or shows a toast for the result code. If the panel
 * manager or the net manager is missing, the layout is returned with nothing wired.
 */
package com.obtenor.paint.fragments;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelNetManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.LoadingDialog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinMeetingFragment extends BaseFragment {

    private ViewGroup mView = null;

    private EditText etRoomId;
    private EditText etPassword;

    /**
     * Cached field values, refreshed by checkEditText and read by the join thread when confirm is
     * pressed.
     */
    private String sRoomId = "";
    private String sPassword = "";

    private Button btnConfirm = null;

    private PanelNetManager mPanelNetManager;
    /**
     * The same watcher is attached to both fields, so an edit in either one recomputes the button
     * state.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            checkEditText();
        }
    };

    /**
     * Disables the button first, then re-enables it only for a non-empty room number. The password
     * never affects the button, so an empty password is allowed.
     */
    private void checkEditText() {
        sRoomId = etRoomId.getText().toString();
        sPassword = etPassword.getText().toString();

        sPassword = etPassword.getText().toString();
        btnConfirm.setEnabled(false);

        if (sRoomId.isEmpty()){
            return;
        }

        btnConfirm.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(R.layout.join_meeting,
                container, false);

        PanelManager panelManager = getPanelManager();
        // Returning the bare layout leaves the back and confirm buttons without listeners.
        if (panelManager == null) {
            return mView;
        }

        mPanelNetManager = panelManager.getPanelNetManager();
        if (mPanelNetManager == null) {
            return mView;
        }

        View backBtn = mView.findViewById(R.id.back);
        backBtn.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        etRoomId = (EditText) mView.findViewById(R.id.et_meeting_number);
        etPassword = (EditText) mView.findViewById(R.id.et_password);

        etRoomId.addTextChangedListener(mTextWatcher);
        etPassword.addTextChangedListener(mTextWatcher);

        btnConfirm = mView.findViewById(R.id.confirm);
        // Stays disabled until the watcher sees a room number.
        btnConfirm.setEnabled(false);
        btnConfirm.setOnClickListener(v -> {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // When offline, shows a toast and stops before any dialog appears.
            if (!Utils.isNetworkAvailed(connectivityManager)) {
                showTostOnUi(R.string.network_unavailable_for_join);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            Dialog dialog = new LoadingDialog(getContext());
            dialog.show();
            // Fallback that dismisses the dialog after 5000 ms even if no reply arrives. A reply
            // dismisses it sooner.
            Utils.runInUIThread(5000, obj -> {
                dialog.dismiss();
            });

            // joinRoom runs off the UI thread. Failure can come back as a false return, as a
            // thrown exception, or later as a result code in the callback.
            Utils.runInNewThread(obj -> {
                try {
                    boolean ret = mPanelNetManager.joinRoom(sRoomId, sPassword, objs -> {
                        // The callback's first argument is cast to a JSONObject carrying an
                        // integer result and a string room.
                        JSONObject o = (JSONObject)objs[0];
                        try {
                            int result = o.getInt("result");
                            String room = o.getString("room");

                            Utils.runInUIThread(aa->{
                                dialog.dismiss();

                                // Code 0 sends the user dismiss event. Codes 4, 2 and 3 map to the
                                // wrong-password, no-room and too-much messages, and any other
                                // code shows the generic failure.
                                if (result == 0) {
                                    //成功加入房间
                                    mPanelManager.getPanelUserManager().sendUserDismissEvent();
                                } else if (result == 4) {
                                    showTostOnUi(R.string.join_room_wrong_password);
                                } else if (result == 2) {
                                    showTostOnUi(R.string.join_room_no_room);
                                } else if (result == 3) {
                                    showTostOnUi(R.string.join_room_too_much);
                                } else {
                                    showTostOnUi(R.string.failed_to_join_room);
                                }
                            });

                            XLog.dbg("join room response: " + result + "[" + room + "]");
                        } catch (JSONException e) {
                            Utils.runInUIThread(aa->{
                                dialog.dismiss();
                            });

                            XLog.error("join room: " + Utils.getStackTrace(e));
                            return;
                        }
                    });

                    // A false return shows the generic failure but leaves the dialog to the 5000
                    // ms timeout.
                    if (!ret) {
                        showTostOnUi(R.string.failed_to_join_room);
                    }
                } catch (Exception e) {
                    showTostOnUi(R.string.failed_to_join_room);
                    Utils.runInUIThread(obj1 -> dialog.dismiss());
                }
            });

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        return mView;
    }
}
