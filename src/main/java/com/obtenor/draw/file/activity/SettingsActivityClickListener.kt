/*
 * Click handler that records each click through the analytics helper.
 */
package com.obtenor.draw.file.activity

import android.view.View
import com.obtenor.draw.activity.NoteBaseActivity
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class SettingsActivityClickListener() : View.OnClickListener {

    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        // A null view or a null mUserData returns early, but the click is still tracked first, so
        // every path passes v to trackViewOnClick.
        if (v == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
            return
        }
        if (NoteBaseActivity.mUserData == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
            return
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
