// Stand-in for Cling's org.fourthline.cling.UpnpServiceConfiguration (org.fourthline.cling:cling-core,
// served by no registry): settings of a UPnP stack.
package org.fourthline.cling;

public interface UpnpServiceConfiguration {
}
