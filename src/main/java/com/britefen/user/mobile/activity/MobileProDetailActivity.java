/*
 * Shows the pro membership details and sends the upgrade button to PayProActivity for a logged-in
 * user or to the login action otherwise. onCreate caches the panel user manager and, for a
 * logged-in pro user, hides the upgrade button and sets the title to the already-VIP text.
 * onResume repeats that check each time the screen returns to the front.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.PayProActivity;
import com.obtenor.paint.core.PanelUserManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class MobileProDetailActivity extends BaseActivity {

    private ViewGroup container = null;
    private View.OnClickListener clickListener = null;
    private PanelUserManager userManager = null;
    private Button upgradeButton  ;
    private TextView titleView ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_pro_detail);

        findViewById(R.id.back).setOnClickListener((view -> {
            onBackClick(view);
        }));

        upgradeButton = (Button) findViewById(R.id.upgrade);
        titleView = (TextView) findViewById(R.id.title);
        // Without an activated panel manager or user manager, onCreate returns before the upgrade
        // listener is set, so the button then does nothing.
        if (getActivatedPanelManager() == null) {
            return;
        }
        userManager = getPanelManager().getPanelUserManager();
        if (userManager == null) {
            return;
        }
        if (userManager.isLogin() && userManager.isPro()) {
            upgradeButton.setVisibility(View.GONE);
            titleView.setText(""+getResources().getString(R.string.already_vip_user));
        }
        upgradeButton.setOnClickListener(view -> {
            onUpgradeClick(view);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // userManager is still null if onCreate returned early, and this guard skips the check in
        // that case.
        if (userManager != null && userManager.isLogin() && userManager.isPro()) {
            upgradeButton.setVisibility(View.GONE);
            titleView.setText(""+getResources().getString(R.string.already_vip_user));
        }
    }

    @SensorsDataInstrumented
    private void onBackClick(View view) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onUpgradeClick(View view) {
        //需要先登录
        if (getPanelManager() == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        // Logged-in users go straight to payment; anyone else gets the implicit USER_LOGIN action,
        // so login comes before paying.
        if (getPanelManager().getPanelUserManager().isLogin()) {
            Intent intent = new Intent(this, PayProActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent("obtenor.intent.action.USER_LOGIN");
            startActivity(intent);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }
}
