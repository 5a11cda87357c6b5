/*
 * Keeps a static registry of activities keyed by class, so code can look one up, check whether it
 * is still alive, or finish them all. Entries keep insertion order, and each class maps to at most
 * one activity, with a later add replacing the earlier one.
 */
package com.obtenor.draw.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * describe: 用于记录，管理打开的activity
 */

public class ActivityController {

    public static HashMap<Class<?>, Activity> activities = new LinkedHashMap<>();

    public static void addActivity(Activity act, Class<?> cActivity) {
        activities.put(cActivity, act);
    }

    public static <T extends Activity> T getActivity(Class<T> cClass) {
        return (T) activities.get(cClass);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static <T extends Activity> boolean isActivityExist(Class<T> cClass) {
        Activity activity = getActivity(cClass);
        // A missing, finishing or destroyed activity all count as absent.
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (activity.isDestroyed()) {
            return false;
        }
        return true;
    }

    public static void removeActivity(Activity act) {
        if (activities.containsValue(act)) {
            // The key removed is the activity's runtime class, so an entry added under another
            // class stays.
            activities.remove(act.getClass());
        }
    }

    public static void removeAllActivity() {
        if (activities != null && activities.size() > 0) {
            Iterator<Map.Entry<Class<?>, Activity>> entries = activities.entrySet().iterator();
            while (entries.hasNext()) {
                Activity act = entries.next().getValue();
                // Finishes each unfinished activity in the order added; the map is then emptied.
                if (!act.isFinishing()) {
                    act.finish();
                }
            }
        }
        activities.clear();
    }
}
