// Stand-in for Cling's org.fourthline.cling.binding.xml.UDA10ServiceDescriptorBinderSAXImpl
// (cling-core, served by no registry): the SAX-based UDA 1.0 service descriptor binder; the
// in-process stack exchanges no descriptors, so it has nothing to do.
package org.fourthline.cling.binding.xml;

public class UDA10ServiceDescriptorBinderSAXImpl implements ServiceDescriptorBinder {
}
