// Stand-in for HMS Push's com.huawei.hms.push.HmsMessageService (served by no registry): the service
// HMS Core would call with new push tokens; with no HMS Core nothing calls it, and binding gives no
// interface.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onNewToken(String token) {
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
