package com.galvazo.upnp;

import org.fourthline.cling.binding.xml.UDA10ServiceDescriptorBinderSAXImpl;

/**
 * Reads UPnP 1.0 service descriptors with the SAX parser, which runs on Android (the DOM binder
 * does not).
 */
public class Uda10ServiceDescriptorBinder extends UDA10ServiceDescriptorBinderSAXImpl {
}
