/*
 * Hosts a Cling UPnP stack inside an Android Service. onCreate builds the UpnpService from a
 * configuration whose UDA 1.0 service descriptor binder is replaced, and whose router comes from
 * the overridable createAndroidRouter factory. Clients that bind get ServiceBinder, which hands
 * out the stack, its configuration, control point and registry. onDestroy shuts the stack down,
 * and that shutdown first unregisters the router's broadcast receiver.
 */
package com.galvazo.upnp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.binding.xml.ServiceDescriptorBinder;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

public class XUPnPServiceImpl extends Service {

    protected UpnpService upnpService;
    protected ServiceBinder binder = new ServiceBinder();

    /**
     * Subclasses may override this. The router later reads the configuration returned here through
     * getConfiguration().
     */
    protected UpnpServiceConfiguration createUpnpServiceConfiguration() {
        return new AndroidUpnpServiceConfiguration() {
            @Override
            protected ServiceDescriptorBinder createServiceDescriptorBinderUDA10() {
                return new Uda10ServiceDescriptorBinder();
            }
        };
    }

    /**
     * Any override must still return an AndroidRouter, because the shutdown override casts
     * getRouter() to that type.
     */
    protected AndroidRouter createAndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        return new AndroidRouter(configuration, protocolFactory, context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        upnpService = new UpnpServiceImpl(createUpnpServiceConfiguration()) {

            @Override
            protected Router createRouter(ProtocolFactory protocolFactory,
                                          Registry registry) {
                // Delegating here keeps the router choice in the outer class's factory. It passes
                // the configuration built above and this Service as the Context.
                return XUPnPServiceImpl.this.createAndroidRouter
                        (getConfiguration(), protocolFactory, XUPnPServiceImpl.this);
            }

            // The router's broadcast receiver is unregistered before the stack itself is shut
            // down.
            @Override
            public synchronized void shutdown() {
                ((AndroidRouter) getRouter()).unregisterBroadcastReceiver();
                super.shutdown(true);
            }
        };
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    /**
     * Each getter reads the upnpService field at call time rather than holding its own copy, so
     * callers see the stack that onCreate created.
     */
    protected class ServiceBinder extends Binder implements AndroidUpnpService {
        public UpnpService get() {
            return XUPnPServiceImpl.this.upnpService;
        }

        public UpnpServiceConfiguration getConfiguration() {
            return XUPnPServiceImpl.this.upnpService.getConfiguration();
        }

        public ControlPoint getControlPoint() {
            return XUPnPServiceImpl.this.upnpService.getControlPoint();
        }

        public Registry getRegistry() {
            return XUPnPServiceImpl.this.upnpService.getRegistry();
        }
    }

}
