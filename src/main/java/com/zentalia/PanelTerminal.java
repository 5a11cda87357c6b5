package com.zentalia;

import com.obtenor.paint.utils.Utils;

import org.fourthline.cling.binding.annotations.UpnpAction;
import org.fourthline.cling.binding.annotations.UpnpOutputArgument;
import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.binding.annotations.UpnpStateVariable;

/**
 * The UPnP service of this note terminal: it tells the port its file receiver listens on.
 */
@UpnpService(
        serviceId = @UpnpServiceId(ZentaLia.UPNP_DEVICE_TYPE),
        serviceType = @UpnpServiceType(value = ZentaLia.UPNP_DEVICE_TYPE, version = 1)
)
public class PanelTerminal {

    @UpnpStateVariable(defaultValue = "53001", sendEvents = false)
    private int eventPort = 53001;

    @UpnpAction(out = @UpnpOutputArgument(name = "EventPort"))
    public int getEventPort() {
        try {
            eventPort = Integer.parseInt(Utils.getSystemProperty("persist.upnp.port", String.valueOf(eventPort)));
        } catch (NumberFormatException ignored) {
        }
        return eventPort;
    }
}
