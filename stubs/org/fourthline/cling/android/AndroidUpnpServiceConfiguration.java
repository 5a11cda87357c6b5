// Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpServiceConfiguration (cling-android,
// served by no registry): the Android settings; subclasses can supply the UDA 1.0 descriptor binder.
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.binding.xml.ServiceDescriptorBinder;

public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {

    private ServiceDescriptorBinder serviceDescriptorBinderUDA10;

    protected ServiceDescriptorBinder createServiceDescriptorBinderUDA10() {
        return null;
    }

    public synchronized ServiceDescriptorBinder getServiceDescriptorBinderUDA10() {
        if (serviceDescriptorBinderUDA10 == null) serviceDescriptorBinderUDA10 = createServiceDescriptorBinderUDA10();
        return serviceDescriptorBinderUDA10;
    }
}
