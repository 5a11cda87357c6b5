package com.obtenor.paint.account;

import android.content.Context;

import com.obtenor.paint.core.PanelManager;

/**
 * Gifts (extra trial days) for the account. A gift extends a trial, so only the account server
 * may grant one, and the services here offer no gift call: no gift is available and receiving one
 * fails. Nothing here changes the trial or the pro state.
 */
public class GiftHelper {
    private GiftHelper() {
    }

    public static boolean canReceiveGift(Context context) {
        return false;
    }

    public static boolean hasGift(Context context) {
        return false;
    }

    public static boolean isGiftAvailable(Context context) {
        return false;
    }

    /** Asks for the gift; false, as no server grants gifts. */
    public static boolean receiveGift(PanelManager manager) {
        return false;
    }

    public static boolean receiveGift(Context context) {
        return false;
    }
}
