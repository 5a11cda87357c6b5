// Stand-in for Cling's org.fourthline.cling.android.AndroidRouter (cling-android, served by no
// registry): the Android network router; the in-process stack sends nothing, so there is no
// connectivity receiver to register or unregister.
package org.fourthline.cling.android;

import android.content.Context;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.Router;

public class AndroidRouter implements Router {

    protected final UpnpServiceConfiguration configuration;
    protected final Context context;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        this.configuration = configuration;
        this.context = context;
    }

    public void unregisterBroadcastReceiver() {
    }
}
