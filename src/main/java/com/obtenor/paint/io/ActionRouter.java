package com.obtenor.paint.io;

import android.content.Context;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.XLog;
import com.umeng.analytics.MobclickAgent;

/**
 * Reports the user's actions to Umeng analytics (initialised by PanelManager): toolbar and menu
 * actions by name, the upgrade page being shown and a finished upgrade. A failing report is only
 * logged.
 */
public class ActionRouter {
    private final PanelManager panelManager;

    public ActionRouter(PanelManager panelManager) {
        this.panelManager = panelManager;
    }

    private static void event(Context context, String name) {
        if (context == null || name == null) {
            return;
        }
        try {
            MobclickAgent.onEvent(context, name);
        } catch (Exception | NoSuchMethodError e) {
            XLog.error("umeng event " + name, e);
        }
    }

    /** A toolbar action was used. */
    public static void route(PanelManager manager, String action) {
        if (manager != null) {
            event(manager.getContext(), action);
        }
    }

    /** A tool menu action was used. */
    public static void onAction(PanelManager manager, String action) {
        route(manager, action);
    }

    /** The upgrade page was shown. */
    public static void payUpgrade(Context context) {
        event(context, "showPay");
    }

    /** An upgrade was paid and confirmed. */
    public static void updateVipState(Context context) {
        event(context, "payDone");
    }
}
