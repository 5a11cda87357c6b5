package com.obtenor.paint.core;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Background worker of a panel: messages sent to it ("redraw", "background") rebuild the page
 * bitmap or the background away from the UI thread.
 */
public class ScreenCalculator extends Thread {
    public static final String REDRAW = "redraw";
    public static final String BACKGROUND = "background";

    private final WeakReference<PanelManager> managerRef;
    private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();

    public ScreenCalculator(PanelManager panelManager) {
        super("ScreenCalculator");
        setDaemon(true);
        managerRef = new WeakReference<>(panelManager);
    }

    public void onMessage(String message) {
        if (message != null) {
            messages.offer(message);
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            String message;
            try {
                message = messages.take();
            } catch (InterruptedException e) {
                return;
            }
            PanelManager pm = managerRef.get();
            if (pm == null) {
                return;
            }
            // Messages that pile up while one is handled are handled once.
            messages.remove(message);
            if (BACKGROUND.equals(message)) {
                pm.reDrawBackground();
            } else {
                pm.reDraw();
            }
        }
    }
}
