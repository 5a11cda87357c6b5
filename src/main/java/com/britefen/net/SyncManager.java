package com.britefen.net;

import android.content.Context;

/**
 * A cloud drive that signs in with a user name and password.
 */
public interface SyncManager {
    void login(Context context, String user, String password);
}
