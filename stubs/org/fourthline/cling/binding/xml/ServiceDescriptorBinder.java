// Stand-in for Cling's org.fourthline.cling.binding.xml.ServiceDescriptorBinder (cling-core, served by
// no registry): reads and writes UPnP service descriptors.
package org.fourthline.cling.binding.xml;

public interface ServiceDescriptorBinder {
}
