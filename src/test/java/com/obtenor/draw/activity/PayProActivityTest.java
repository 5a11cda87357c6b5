package com.obtenor.draw.activity;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.NoteConstants;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.io.StartupTasks;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The purchase rule: pro features stay locked until the account server confirms a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PayProActivityTest {
    private Context ctx;
    private PanelManager pm;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        pm = new PanelManager().create(ctx, true); // the editor's panel, as PadActivity.newPanelManager makes it
    }

    @After
    public void tearDown() {
        BaseActivity.getPanelManagers().remove(pm);
        pm.destory();
    }

    @Test
    public void freshInstallStaysLocked() {
        StartupTasks.checkActivity(ctx); // PadActivity's start-up check
        StartupTasks.checkManager(pm);

        assertFalse(pm.canUseProFeature());
        assertFalse(pm.isVipUser());
    }

    @Test
    public void unpaidHuaweiPaymentLeavesItLocked() {
        ctx.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("privacy", true).commit();
        BaseActivity.getPanelManagers().add(pm);
        BaseActivity.setActivatedPanelManager(pm, true);
        PayProActivity pay = Robolectric.buildActivity(PayProActivity.class).setup().get();

        // the HUAWEI payment screen returns; the IAP stand-in reports no payment
        pay.onActivityResult(4104, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();

        assertFalse(pm.canUseProFeature());
        assertFalse(pm.isVipUser());
    }
}
