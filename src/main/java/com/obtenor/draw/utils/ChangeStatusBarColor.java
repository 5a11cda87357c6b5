/*
 * On API 21 and above, gives the activity's status bar the resource colour and stops the first
 * content view from fitting system windows, so the layout is not padded for the bar.
 */
package com.obtenor.draw.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import com.obtenor.draw.R;

public class ChangeStatusBarColor {

    public static void setColor(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color=activity.getResources().getColor(R.color.status_color);
            // Only a pure white bar on API 23 and above gets the light status bar flag, which
            // draws dark icons on the light background; the call replaces any other visibility
            // flags already set.
            if(color==Color.WHITE && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            try {
                window.setStatusBarColor(color);
            } catch (Exception e) {

            }
            ViewGroup mContentView = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                // Turning off fitsSystemWindows and requesting insets again makes the root child
                // drop the status bar padding at once.
                ViewCompat.setFitsSystemWindows(mChildView, false);
                ViewCompat.requestApplyInsets(mChildView);
            }
        }
    }

}
