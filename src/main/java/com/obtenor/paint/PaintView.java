/*
 * Static gateway to the native draw_c library: it declares the native entry points for drawing,
 * erasing, pixel transfer, page reads and signing checks, and wraps a few of them in Java helpers.
 * The static initializer records whether the device has an x86 ABI and loads the library, which by
 * the language's class loading rules happens before any static member here is used. Touch handling
 * sends pointer-down and pointer-up to AccelerateDraw when it is enabled, otherwise to the native
 * touch call when ACCELERATE is set. Shared state lives in static fields, including the Context
 * handed to the signature helpers.
 */
package com.obtenor.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.RSA;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.xbh.whiteboard.AccelerateDraw;

public class PaintView {
    public static final boolean is3288 = false;
    public static final boolean is828 = false;
    public static final boolean is648 = false;
    public static final boolean is811 = false;
    public static final boolean is2861 = false;
    public static final boolean isBSD = false;
    public static boolean is4k = false;
    public static boolean is4kOverride = false;

    /**
     * Set by the static initializer when any supported ABI name contains x86; signDev checks it
     * before calling signX.
     */
    public static boolean X86;
    /**
     * Cleared by the static initializer; it gates the native touch fallback in touchUp and the
     * signX call in signDev.
     */
    public static boolean ACCELERATE;
    private static boolean stopDraw = true;


    /**
     * Passed to Utils.getSHA1Signature by getA and to PanelUtils.chs by getB.
     */
    public static Context context;
    /** Cleared when the renamed storage folder exists again after a storage logout. */
    public static boolean isLogoutStorage = false;
    /** The default DNS built at startup (kept when one could be built). */
    public static com.qiniu.android.http.Dns mDnsManager;

    public static native int initDraw(int width);

    public static native int liteInit();

    public static native int handle(int lType, int x, int y, int pointerIndex, Bitmap src);

    public static native int handleOffset(int lType, int x, int y, int pointerIndex, int offsetX, int offsetY, Bitmap src);

    public static native int clean(int left, int top, int right, int bottom);

    public static native int erase(int left, int top, int right, int bottom);

    private static native int touch(float ox, float oy, int action, int cmd);

    public static native int sign(String pack);

    public static native int signInfo(String cl, String pack);

    public static native int signX(String pack, String cl);

    public static native int isSigned();

    public static native int release();

    public static native int setScreen(int width, int height);

    public static native int writeRect(int left, int top, int right, int bottom, int[] pixels);

    public static native int getPixels(int left, int top, int right, int bottom, int[] pixels);

    public static native String getInfo();

    public static native int getPagePixels(int index, int[] pixels);

    public static native void showPoint(float x, float y);

    static {
        Utils.getSystemProperty("persist.draw.acc", "");
        boolean acc = false;
        XLog.dbg("acc: " + acc);

        // Stops at the first ABI containing x86, so X86 stays false on a device that lists none.
        for (String abi : Build.SUPPORTED_ABIS) {
            XLog.dbg("abi: " + abi);
            if (abi.contains("x86")) {
                X86 = true;
                break;
            }
        }

        XLog.dbg("load normal");
        // Loaded here so the native methods above are bound before any caller reaches them.
        System.loadLibrary("draw_c");

        ACCELERATE = false;
    }

    public static boolean signDev(String pack, String cl) {
        // signX is reached only on a non-x86 device with ACCELERATE set; its result is ignored and
        // true is returned either way.
        if (X86 || !PaintView.isAccelerate()) {
        } else {
            signX(pack, cl);
        }

        return true;
    }

    private static int _touch(float ox, float oy, int action, int cmd) {
        return touch(ox, oy, action, cmd);
    }

    /**
     * Only action 0 and 1, the MotionEvent down and up values, do anything; coordinates and cmd
     * are not used here and 0 is returned every time.
     */
    public static final int doTouch(float ox, float oy, int action, int cmd) {
        if (action == 0) {
            touchDown();
        } else if (action == 1) {
            touchUp();
        }
        return 0;
    }

    /**
     * Pauses surface posting while a stroke is under way; touchUp turns it back on.
     */
    public static final void touchDown() {
        if (AccelerateDraw.enabled) {
            AccelerateDraw.getInstance().setSurfacePost(false);
        }
    }

    /**
     * With AccelerateDraw on, surface posting resumes; otherwise, when ACCELERATE is set, the
     * native touch gets action 1 with zero coordinates and cmd 0.
     */
    public static final void touchUp() {
        if (AccelerateDraw.enabled) {
            AccelerateDraw.getInstance().setSurfacePost(true);
        } else if (ACCELERATE) {
            _touch(0, 0, 1, 0);
        }
    }

    public static final boolean isAccelerate() {
        return ACCELERATE;
    }

    public static boolean is648() {
        return false;
    }

    public static boolean is811() {
        return false;
    }

    public static boolean isPad() {
        String customer = PanelManager.getCustomer();
        // equals is called on the literal, so a null customer gives false instead of throwing.
        return "pad".equals(customer);
    }

    public static int erase(Rect rect) {
        // Unpacks the rect in left, top, right, bottom order for the native erase.
        return erase(rect.left, rect.top, rect.right, rect.bottom);
    }

    public static native String getCustomerName();

    public static native String getRsaPublice();


    public static void setStopDraw(boolean stopDraw) {
    }

    public static String getA() {
        return Utils.getSHA1Signature(context);
    }

    public static String getB() {
        // Called with argument 2 for its side effect; the string returned is always empty.
        PanelUtils.chs(context, 2);
        return "";
    }

    public static String decryptByPublic(String data) {
        return RSA.decryptByPublic(data);
    }

    public static void setSystemProperty(String key, String val) {
        Utils.setSystemProperty(key, val);
    }

    public static String getSystemProperty(String key, String def) {
        return Utils.getSystemProperty(key, def);
    }

    public static native String getQiniuAccessKey();

    public static native String getQiniuSecretKey();
}
