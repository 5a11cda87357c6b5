package com.obtenor.paint.core;

import android.os.HandlerThread;

/**
 * The looper thread a panel posts its drawing work to.
 */
public class DrawHandler extends HandlerThread {
    public DrawHandler() {
        super("PanelDraw");
    }
}
