// Stand-in for Cling's org.fourthline.cling.model.types.UDN (cling-core, served by no registry): the
// unique device name "uuid:...".
package org.fourthline.cling.model.types;

import java.util.UUID;

public class UDN {

    private final String identifier;

    public UDN(UUID uuid) {
        this.identifier = uuid.toString();
    }

    public String getIdentifierString() {
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && ((UDN) o).identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return "uuid:" + identifier;
    }
}
