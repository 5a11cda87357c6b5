// Stand-in for Cling's org.fourthline.cling.UpnpService (cling-core, served by no registry): a UPnP
// stack with its registry of devices and a control point.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

public interface UpnpService {
    UpnpServiceConfiguration getConfiguration();

    ControlPoint getControlPoint();

    Registry getRegistry();

    Router getRouter();

    void shutdown();
}
