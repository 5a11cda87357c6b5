package com.obtenor.paint.core;

import android.os.HandlerThread;

/**
 * The looper thread a panel posts its touch processing to.
 */
public class PanelEventHandler extends HandlerThread {
    public PanelEventHandler() {
        super("PanelEvents");
    }
}
