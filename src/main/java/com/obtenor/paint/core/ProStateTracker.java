package com.obtenor.paint.core;

/**
 * Purchase state the pro and VIP checks read. It starts locked and not pro; only the account
 * server's answer (PanelUserManager.checkPro, confirmed again by verify) sets pro. restricted
 * tells whether features stay closed without pro, state is what the startup check reported.
 */
public final class ProStateTracker {

    /** Pro as last confirmed by the account server. */
    public static volatile boolean pro = false;
    /** Set when a confirmed state was saved; the next feature check clears it. */
    public static volatile boolean justChecked = false;
    /** Whether pro features stay closed for an account that is not pro. */
    public static volatile boolean restricted = true;
    /** Result of the startup check. */
    public static volatile int state = 0;

    private ProStateTracker() {
    }

    /** Whether the panel's account is signed in and the server answered that it is pro. */
    public static boolean verify(PanelManager panelManager) {
        if (panelManager == null) {
            return false;
        }
        PanelUserManager userManager = panelManager.getPanelUserManager();
        return userManager != null && userManager.isLogin() && userManager.isPro();
    }

    public static boolean isUnlocked(PanelManager panelManager) {
        return pro && verify(panelManager);
    }

    public static boolean isVip(PanelManager panelManager) {
        return isUnlocked(panelManager);
    }

    public static boolean isPro(PanelManager panelManager) {
        return isUnlocked(panelManager);
    }

    /** Marks the confirmed state as just checked. */
    public static void saveState() {
        justChecked = true;
    }

    public static void onLogout(PanelManager panelManager) {
        pro = false;
        justChecked = false;
    }

    /** Back to the starting state: not pro, nothing checked. */
    public static void reset() {
        pro = false;
        justChecked = false;
    }
}
