// Stand-in for HMS Analytics' com.huawei.hms.analytics.HiAnalyticsInstance (served by no registry):
// reported events and the channel are not kept or sent anywhere.
package com.huawei.hms.analytics;

import android.os.Bundle;

public class HiAnalyticsInstance {

    public void onEvent(String eventId, Bundle params) {
    }

    public void setChannel(String channel) {
    }
}
