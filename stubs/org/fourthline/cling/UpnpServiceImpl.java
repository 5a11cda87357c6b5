// Stand-in for Cling's org.fourthline.cling.UpnpServiceImpl (cling-core, served by no registry): an
// in-process UPnP stack. All stacks of the process share one registry, so devices one component
// announces are found by another's control point; nothing goes over the network.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

public class UpnpServiceImpl implements UpnpService {

    private static final Registry SHARED_REGISTRY = new Registry();

    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;
    protected final Registry registry;
    protected final ControlPoint controlPoint;
    protected final Router router;

    public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
        this.protocolFactory = new ProtocolFactory() { };
        this.registry = SHARED_REGISTRY;
        this.controlPoint = new ControlPoint(registry);
        this.router = createRouter(protocolFactory, registry);
    }

    protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
        return new Router() { };
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public Router getRouter() {
        return router;
    }

    @Override
    public synchronized void shutdown() {
        shutdown(false);
    }

    /** Drops the listeners this stack's users registered; the shared devices stay. */
    protected void shutdown(boolean separateThread) {
    }
}
