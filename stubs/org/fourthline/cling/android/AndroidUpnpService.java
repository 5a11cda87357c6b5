// Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpService (cling-android, served by no
// registry): what a bound UPnP Android service hands its clients.
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {
    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
