/*
 * Takes one screenshot through MediaProjection. A constructor works out the screen size and
 * creates a one-slot RGBA ImageReader. startScreenShot then mirrors the display into the reader's
 * surface through a virtual display and reads the latest frame in a task run through
 * Utils.runInNewThread. That frame is copied into a bitmap, cropped to the stored rectangle and
 * passed to the listener. The virtual display is released on every path after the read, so each
 * startScreenShot call creates a new one. The crop rectangle is copied on construction and by
 * updateRect, and it is clamped in place during each capture.
 */
package com.obtenor.draw.capture;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.nio.ByteBuffer;

public class Capturer {
    private int screenWidth; // Screen size
    private int screenHeight;
    private int captureType; // Screenshot area
    private Rect rect;

    private String path = "";
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private Context context;
    private VirtualDisplay mVirtualDisplay;
    private OnShotListener mOnShotListener;

    /**
     * x and y give the capture size. If either is zero or negative, both are replaced by the
     * display's real metrics, which include the system bars; for example, (0, 1920) becomes the
     * full real width and height. mResultCode and mResultData must be the result of the
     * screen-capture permission request.
     */
    public Capturer(Context context, int mResultCode, Intent mResultData, Rect rect, int x, int y, int captureType) {
        // A private Rect is copied from the argument, so later edits to the caller's Rect have no
        // effect unless passed through updateRect.
        this.rect = new Rect();
        this.context = context;
        screenWidth = x;
        screenHeight = y;
        if ((x <= 0) || (y <= 0)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            Rect screenSize = new Rect();
            windowManager.getDefaultDisplay().getRectSize(screenSize);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
        mediaProjection = getMediaProjectionManager().getMediaProjection(mResultCode, mResultData);
        // maxImages is 1, so the reader holds a single frame; the image must be closed before
        // another can be acquired.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
        this.captureType = captureType;
        this.rect.set(rect);
    }

    private MediaProjectionManager getMediaProjectionManager() {
        return (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }



    /**
     * Get the navigation bar height
     */
    private int getNavigationBarHeight() {
        Resources resources = context.getResources();
        // getIdentifier returns 0 if the platform has no such dimension, and getDimensionPixelSize
        // then throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Get the height
        int height = resources.getDimensionPixelSize(resourceId);
        XLog.dbg("Navi height:" + height);
        return height;
    }

    /**
     * Create a virtual screen
     */
    private void virtualDisplay() {
        try {
            // AUTO_MIRROR copies the default display's content into the reader's surface. If
            // creation throws, the exception is dropped, and the capture task later finds no
            // image.
            mVirtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", screenWidth, screenHeight,
                    Resources.getSystem().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        }catch (Exception e){

        }
    }

    /**
     * Check if the system has a virtual navigation key
     */
    public boolean checkDeviceHasNavigationBar(Context context) {
        Resources resources = context.getResources();
        // A missing resource gives id 0, which leaves the default of false.
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavigationBar = false;
        if (resourceId > 0) {
            hasNavigationBar = resources.getBoolean(resourceId);
        }
        try {
            // "qemu.hw.mainkeys" overrides the resource value: "1" hides, "0" shows the navigation bar
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String navBarOverride = (String) systemProperties.getMethod("get", String.class)
                    .invoke(systemProperties, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
        }
        return hasNavigationBar;
    }

    /**
     * Start a screenshot
     */
    public void startScreenShot(OnShotListener listener) {
        mOnShotListener = listener;
        virtualDisplay();
        XLog.dbg("start....");
        // By the time the task runs, the mirror should have written a frame. acquireLatestImage
        // returns null if it has not, and then only the virtual display is released: the listener
        // gets neither onStart nor onFinish.
        Utils.runInNewThread(720, (args)-> {
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                XLog.dbg("no image available");
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }
                return;
            }
            final int width = image.getWidth();
            final int height = image.getHeight();
            Utils.runInUIThread(100, (args2) -> mOnShotListener.onStart());
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            final int rowStride = planes[0].getRowStride();
            // Rows can be wider than the image. For example, with width 1080, pixelStride 4 and
            // rowStride 4352, the padding is 4352 − 4320 = 32 bytes, so the bitmap gets 32 / 4 = 8
            // extra columns (1088 wide) and copyPixelsFromBuffer consumes whole rows.
            final int rowPadding = rowStride - pixelStride * width;
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            try {
                bitmap.copyPixelsFromBuffer(buffer);
                // The clamping writes back into the stored rect, so the clamped bounds carry over
                // to later captures. For example, (−10, 0, 2000, 500) on a 1088-wide bitmap
                // becomes (0, 0, 1088, 500).
                if (rect.left < 0) {
                    rect.left = 0;
                }
                if (rect.right > bitmap.getWidth()) {
                    rect.right = bitmap.getWidth();
                }
                if (rect.top < 0) {
                    rect.top = 0;
                }
                if (rect.bottom > bitmap.getHeight()) {
                    rect.bottom = bitmap.getHeight();
                }
                // If the clamped rect has zero or negative width or height, createBitmap throws
                // IllegalArgumentException, which the catch below handles.
                Bitmap bitmap1 = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
                bitmap.recycle();
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }
                if (mOnShotListener != null) {
                    mOnShotListener.onFinish(bitmap1);
                }
            } catch (Exception e) {
                // On any failure the listener gets no onFinish; only the virtual display is
                // released.
                XLog.error("Capturer", e);
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }
            } finally {
                // Closing the image frees the reader's single slot, whether or not the copy
                // succeeded.
                image.close();
            }
        });
    }

    /**
     * Copies into the same Rect that the next capture clamps and crops with.
     */
    public void updateRect(Rect rect) {
        this.rect.set(rect);
    }

    /**
     * onStart is posted through Utils.runInUIThread, while onFinish is called directly from the
     * capture task.
     */
    public interface OnShotListener {
        //截图开始
        void onStart();

        //截图完成
        void onFinish(Bitmap bitmap);
    }

    /**
     * Same as the other constructor when x or y is zero or negative: the size always comes from
     * the display's real metrics.
     */
    public Capturer(Context context, int mResultCode, Intent mResultData, Rect rect, int captureType) {
        this.rect = new Rect();
        this.context = context;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        Rect screenSize = new Rect();
        windowManager.getDefaultDisplay().getRectSize(screenSize);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        mediaProjection = getMediaProjectionManager().getMediaProjection(mResultCode, mResultData);
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
        this.captureType = captureType;
        this.rect.set(rect);
    }
}
