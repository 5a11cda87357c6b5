/*
 * Runs the video-meeting entry screen together with a three-tab package area. onCreate gets the
 * net and user managers from the active PanelManager and returns before wiring any views if one is
 * missing. Each tab tap marks that tab active, moves an indicator under it and shows a fresh
 * fragment through switchFragment. The create and join buttons reveal overlay forms, and each form
 * finishes with RESULT_OK and an Intent carrying in_room, room_password, room_id and
 * is_room_owner, but only after a network check. onResume hides the create and join buttons while
 * the panel reports being in a room.
 */
package com.britefen.user.mobile.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelNetManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.utils.Utils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import com.obtenor.paint.fragments.OrderListFragment;
import com.obtenor.paint.fragments.PackageListFragment;
import com.obtenor.paint.fragments.UserPacakgeInfoFragment;

public class MeetingDetailsActivity extends BaseActivity {

    private PanelNetManager panelNetManager;
    private PanelUserManager panelUserManager = null;

    private TextView myPackageTab;
    private TextView purchasePackageTab;
    private TextView myOrdersTab;
    /**
     * Computed once in onCreate from the orientation; adding it to a tab's x centres the indicator
     * under that tab.
     */
    private float indicatorOffset = 0.0f;
    private View tabIndicator;

    private View createMeetingButton = null;
    private View joinMeetingButton = null;
    private View createOrJoinLayout;
    private View functionDescriptionLayout;
    private TextView titleView;
    private View createMeetingLayout;
    private View joinMeetingLayout;

    /**
     * Holds the fragment now on screen; switchFragment hides it before adding or showing the next
     * one.
     */
    private Fragment currentFragment = null;

    @SensorsDataInstrumented
    private void onCreateMeetingClicked(View v) {
        showCreateMeetingLayout();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onJoinMeetingClicked(View v) {
        showJoinMeetingLayout();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onBackClicked(View v) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void hideCreateMeetingLayout(View v) {
        createMeetingLayout.setVisibility(View.GONE);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onCreateRoomConfirmClicked(View v) {
        // Sends whatever password is cached in createRoomPassword; enterRoom marks the result as a
        // new room owned by this user.
        enterRoom(createRoomPassword);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private EditText createMeetingPassword;
    private EditText meetingIdInput;
    private EditText joinPasswordInput;

    private Button createConfirmButton = null;
    private Button joinConfirmButton = null;

    /**
     * Written by both the create form's watcher and the join form's updateJoinConfirmState, so the
     * value comes from whichever form was edited last.
     */
    private String createRoomPassword = "";
    private String joinRoomId = "";

    private void showCreateMeetingLayout() {
        createMeetingLayout.setVisibility(View.VISIBLE);
        createConfirmButton = createMeetingLayout.findViewById(R.id.confirm);
        createMeetingPassword = createMeetingLayout.findViewById(R.id.meeting_password);
        // Clearing both the field and the cached value means a reopened form starts empty instead
        // of reusing the previous password.
        createMeetingPassword.setText("");
        createRoomPassword = "";
        createMeetingPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                createRoomPassword = createMeetingPassword.getText().toString();
            }
        });
        createMeetingLayout.findViewById(R.id.create_back).setOnClickListener(v -> hideCreateMeetingLayout(v));
        createConfirmButton.setOnClickListener(v -> onCreateRoomConfirmClicked(v));
    }

    /**
     * A target that has not been added is put into meeting_content, with the current fragment (if
     * any) hidden first; an already-added target is simply shown while the current one is hidden.
     * On the first tap currentFragment is null, so nothing is hidden.
     */
    private FragmentTransaction switchFragment(Fragment target) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!target.isAdded()) {
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.add(R.id.meeting_content, target);
        } else {
            transaction.hide(currentFragment).show(target);
        }
        // commitAllowingStateLoss does not throw if state has already been saved, but the change
        // may be lost when the activity is restored. The returned transaction is already
        // committed.
        transaction.commitAllowingStateLoss();
        currentFragment = target;
        return transaction;
    }

    // The join form shares the password field with the create form.
    private void updateJoinConfirmState() {
        // Only the meeting id is required; the password may be empty. For example, id "123" with
        // an empty password enables the button.
        joinRoomId = meetingIdInput.getText().toString();
        createRoomPassword = joinPasswordInput.getText().toString();
        joinConfirmButton.setEnabled(false);
        if (joinRoomId.isEmpty()) return;
        joinConfirmButton.setEnabled(true);
    }

    /**
     * One watcher instance is shared by the meeting-id and join-password fields, so an edit in
     * either field updates both cached values.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateJoinConfirmState();
        }
    };

    /**
     * Returns without a result if the network is down. Otherwise an empty room_id together with
     * is_room_owner true marks a request to create a room.
     */
    private void enterRoom(String roomPassword) {
        ConnectivityManager commManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        if (!Utils.isNetworkAvailed(commManager)) {
            showTostOnUi(R.string.network_unavailable);
            return;
        }

        Intent result = new Intent();
        result.putExtra("in_room", true);
        result.putExtra("room_password", roomPassword);
        result.putExtra("room_id", "");
        result.putExtra("is_room_owner", true);
        // setResult must come before finish for the caller to receive the extras; setIntent also
        // replaces this activity's own intent with the result.
        setResult(Activity.RESULT_OK, result);
        setIntent(result);
        finish();
    }

    private void showJoinMeetingLayout() {
        joinMeetingLayout.setVisibility(View.VISIBLE);
        joinPasswordInput = joinMeetingLayout.findViewById(R.id.meeting_password);
        meetingIdInput = joinMeetingLayout.findViewById(R.id.meeting_id);
        joinConfirmButton = joinMeetingLayout.findViewById(R.id.confirm);
        // The watchers are attached before the fields are cleared, so the setText("") calls below
        // trigger updateJoinConfirmState and reset joinRoomId and createRoomPassword to empty.
        joinPasswordInput.addTextChangedListener(textWatcher);
        meetingIdInput.addTextChangedListener(textWatcher);
        meetingIdInput.setText("");
        joinPasswordInput.setText("");
        // Explicitly disabled so the form always opens with confirm unavailable until a meeting id
        // is typed.
        joinConfirmButton.setEnabled(false);
        joinMeetingLayout.findViewById(R.id.back).setOnClickListener(v -> hideJoinMeetingLayout(v));
        joinConfirmButton.setOnClickListener(v -> onJoinRoomClicked(v));
    }

    @SensorsDataInstrumented
    private void hideJoinMeetingLayout(View v) {
        joinMeetingLayout.setVisibility(View.GONE);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onJoinRoomClicked(View v) {
        ConnectivityManager commManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        if (!Utils.isNetworkAvailed(commManager)) {
            showTostOnUi(R.string.network_unavailable);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }

        Intent result = new Intent();
        result.putExtra("in_room", true);
        result.putExtra("room_password", createRoomPassword);
        result.putExtra("room_id", joinRoomId);
        result.putExtra("is_room_owner", false);
        setResult(Activity.RESULT_OK, result);
        setIntent(result);
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_meeting_layout);
        PanelManager manager = BaseActivity.getActivatedPanelManager();
        // Returning here leaves every view unbound, which is why onResume checks the buttons for
        // null.
        if (manager == null) return;
        panelNetManager = manager.getPanelNetManager();
        if (panelNetManager == null) return;
        panelUserManager = manager.getPanelUserManager();
        if (panelUserManager == null) return;

        myPackageTab = findViewById(R.id.my_package);
        purchasePackageTab = findViewById(R.id.purchase_package);
        myOrdersTab = findViewById(R.id.my_orders);
        titleView = findViewById(butterknife.R.id.title);

        tabIndicator = findViewById(R.id.indicator);
        createOrJoinLayout = findViewById(R.id.createor_join_meeting);
        functionDescriptionLayout = findViewById(R.id.function_description_layout);
        createMeetingLayout = findViewById(R.id.create_meeting_layout);
        joinMeetingLayout = findViewById(R.id.join_meeting_layout);

        // The first tab starts active, and the indicator is placed at the offset alone. No
        // fragment is shown until a tab is tapped.
        myPackageTab.setActivated(true);
        // Offset that centers the indicator under a tab.
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // In landscape, the tab width is taken as a fixed fraction of the screen width; the
            // offset is half the difference between that width and the user_info_item dimension.
            indicatorOffset = (float) (0.1904762f * displayMetrics.widthPixels - getResources().getDimension(R.dimen.user_info_item)) / 2.0f;
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // In portrait, each tab is a third of the width. For example, with 1080 px and a 200
            // px dimension, (360 - 200) / 2 gives an offset of 80. In any other orientation the
            // offset stays 0.
            indicatorOffset = (float) (displayMetrics.widthPixels / 3.0f - getResources().getDimension(R.dimen.user_info_item)) / 2.0f;
        }
        tabIndicator.setX(indicatorOffset);
        myPackageTab.setOnClickListener(v -> {
            myPackageTab.setActivated(true);
            purchasePackageTab.setActivated(false);
            myOrdersTab.setActivated(false);
            tabIndicator.setX(myPackageTab.getX() + indicatorOffset);
            // A new fragment is built on every tap, so switchFragment always takes its add branch;
            // earlier fragments stay added but hidden.
            UserPacakgeInfoFragment fragment = new UserPacakgeInfoFragment();
            fragment.setPanelManager(manager);
            switchFragment(fragment);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        purchasePackageTab.setOnClickListener(v -> {
            myPackageTab.setActivated(false);
            purchasePackageTab.setActivated(true);
            myOrdersTab.setActivated(false);
            tabIndicator.setX(purchasePackageTab.getX() + indicatorOffset);
            PackageListFragment fragment = new PackageListFragment();
            fragment.setPanelManager(manager);
            switchFragment(fragment);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        myOrdersTab.setOnClickListener(v -> {
            myPackageTab.setActivated(false);
            purchasePackageTab.setActivated(false);
            myOrdersTab.setActivated(true);
            tabIndicator.setX(myOrdersTab.getX() + indicatorOffset);
            OrderListFragment fragment = new OrderListFragment();
            fragment.setPanelManager(manager);
            switchFragment(fragment);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        createMeetingButton = findViewById(R.id.create_meeting);
        createMeetingButton.setOnClickListener(v -> onCreateMeetingClicked(v));
        joinMeetingButton = findViewById(R.id.join_meeting);
        joinMeetingButton.setOnClickListener(v -> onJoinMeetingClicked(v));
        findViewById(R.id.back).setOnClickListener( v -> onBackClicked(v) );
        showFunctionDescription();
    }

    /**
     * Shows the description and the create/join area and sets the title; onCreate calls it last,
     * once all views are bound.
     */
    public void showFunctionDescription() {
        functionDescriptionLayout.setVisibility(View.VISIBLE);
        createOrJoinLayout.setVisibility(View.VISIBLE);
        titleView.setText(getResources().getString(R.string.open_the_video_conferencing));
    }

    @Override
    public void onResume() {
        super.onResume();
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if (panelManager == null) return;
        // Both buttons are null when onCreate returned early, so the visibility update is skipped.
        if (createMeetingButton == null || joinMeetingButton == null) return;
        // Both lines give the same result: the create and join buttons are visible only while the
        // panel is not in a room.
        createMeetingButton.setVisibility(panelManager.isInRoom() ? View.GONE : View.VISIBLE);
        joinMeetingButton.setVisibility(!panelManager.isInRoom() ? View.VISIBLE : View.GONE);
    }
}
