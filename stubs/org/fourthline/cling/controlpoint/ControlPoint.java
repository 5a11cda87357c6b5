// Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint (cling-core, served by no
// registry): a search announces every device of the (in-process) registry to its listeners.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.registry.Registry;

public class ControlPoint {

    private final Registry registry;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public void search() {
        registry.announceAll();
    }
}
