/*
 * A clickable text span that opens the privacy policy through NoteBaseActivity.showPrivacyPolicy,
 * passing zeros and false. It then records the click with the analytics helper.
 */
package com.obtenor.draw.activity

import android.app.Activity
import android.text.style.ClickableSpan
import android.view.View
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class UseHintPrivacyPolicySpan(val context: Activity) : ClickableSpan() {
    @SensorsDataInstrumented
    override fun onClick(widget: View) {
        NoteBaseActivity.showPrivacyPolicy(context, 0, 0, false)
        SensorsDataAutoTrackHelper.trackViewOnClick(widget)
    }
}
