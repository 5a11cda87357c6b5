/*
 * Bound Android service that hands itself to clients through FloatingBinder, so code in the same
 * process can call setInvisible directly. It also defines the intent extra keys and the
 * capture-type codes. onStartCommand reports the start to the analytics helper and asks not to be
 * restarted.
 */
package com.obtenor.draw.capture;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * Capture Service
 */
public class CaptureService extends Service {
    // Capture Area
    public final static String RECT = "rect";
    // Stick area
    public final static int CAPTURE_TYPE_STICK = 2;
    // Full screen
    public final static int CAPTURE_TYPE_FULL = 1;
    // Part of the screen
    public final static int CAPTURE_TYPE_PART = 0;
    /**
     * Intent extra key whose value is one of the CAPTURE_TYPE_* codes.
     */
    public final static String CAPTURE_TYPE = "capture_type";

    private WindowManager windowManager;
    private View viewCapture;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new binder, and each one leads back to this same service instance.
        return new FloatingBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void setInvisible() {
        // Nothing happens while viewCapture is null.
        if (viewCapture != null) {
            viewCapture.setVisibility(View.GONE);
        }
    }

    public class FloatingBinder extends Binder {
        public CaptureService getService() {
            return CaptureService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless a new start request is pending.
        return START_NOT_STICKY;
    }
}
