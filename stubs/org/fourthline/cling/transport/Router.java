// Stand-in for Cling's org.fourthline.cling.transport.Router (cling-core, served by no registry): the
// network side of a stack; the in-process stand-in sends nothing.
package org.fourthline.cling.transport;

public interface Router {
}
