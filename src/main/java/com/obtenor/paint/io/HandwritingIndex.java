package com.obtenor.paint.io;

import android.app.Activity;
import android.content.Context;

import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.olhct2soLibrary.OLHCT;

/**
 * The handwriting recogniser used to search handwritten notes: it is started once in the
 * background (init) and is ready when that succeeded. A note search is bracketed by startSearch
 * and finishSearch.
 */
public class HandwritingIndex {
    private static Context appContext = null;
    private static volatile boolean starting = false;
    private static volatile boolean ready = false;
    private static volatile boolean searching = false;

    private HandwritingIndex() {
    }

    public static void init(Activity activity) {
        if (activity != null) {
            appContext = activity.getApplicationContext();
        }
        init();
    }

    /** Starts the recogniser in the background, once. */
    public static synchronized void init() {
        final Context context = appContext;
        if (ready || starting || context == null) {
            return;
        }
        starting = true;
        Utils.runInNewThread(o -> {
            try {
                OLHCT.b(context.getAssets());
                ready = true;
            } catch (Throwable e) {
                XLog.error("handwriting recogniser", e);
            } finally {
                starting = false;
            }
        });
    }

    public static boolean isReady() {
        return ready;
    }

    /** A note search starts; the recogniser is started if it is not yet. */
    public static void startSearch() {
        searching = true;
        init();
    }

    public static void finishSearch() {
        searching = false;
    }

    public static boolean isSearching() {
        return searching;
    }
}
