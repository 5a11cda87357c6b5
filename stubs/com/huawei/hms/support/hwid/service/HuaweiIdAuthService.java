// Stand-in for HMS's com.huawei.hms.support.hwid.service.HuaweiIdAuthService (served by no registry):
// gives the intent that opens the HUAWEI ID sign-in screen. No HMS Core is installed here, so no
// activity answers it and no sign-in result comes back.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

public class HuaweiIdAuthService {

    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.account.signIn");
    }
}
