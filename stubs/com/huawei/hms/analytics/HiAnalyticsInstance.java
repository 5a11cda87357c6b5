// Stand-in for HMS Analytics' com.huawei.hms.analytics.HiAnalyticsInstance (served by no registry):
// reported events, the channel, user id and profile are not kept or sent anywhere.
package com.huawei.hms.analytics;

import android.os.Bundle;

public class HiAnalyticsInstance {

    public void onEvent(String eventId, Bundle params) {
    }

    public void setChannel(String channel) {
    }

    public void setUserId(String id) {
    }

    public void setUserProfile(String name, String value) {
    }
}
