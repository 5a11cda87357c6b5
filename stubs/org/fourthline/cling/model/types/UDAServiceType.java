// Stand-in for Cling's org.fourthline.cling.model.types.UDAServiceType (cling-core, served by no
// registry): a service type of the schemas-upnp-org namespace.
package org.fourthline.cling.model.types;

public class UDAServiceType extends ServiceType {
    public UDAServiceType(String type, int version) {
        super("schemas-upnp-org", type, version);
    }
}
