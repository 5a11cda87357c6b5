// Stand-in for Cling's org.fourthline.cling.protocol.ProtocolFactory (cling-core, served by no registry).
package org.fourthline.cling.protocol;

public interface ProtocolFactory {
}
