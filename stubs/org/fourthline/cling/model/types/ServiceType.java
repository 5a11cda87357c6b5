// Stand-in for Cling's org.fourthline.cling.model.types.ServiceType (cling-core, served by no
// registry): namespace, type name and version of a service; equal when all three match.
package org.fourthline.cling.model.types;

public class ServiceType {

    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getNamespace() { return namespace; }
    public String getType() { return type; }
    public int getVersion() { return version; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceType)) return false;
        ServiceType t = (ServiceType) o;
        return namespace.equals(t.namespace) && type.equals(t.type) && version == t.version;
    }

    @Override
    public int hashCode() {
        return (namespace + ":" + type).hashCode() * 31 + version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
