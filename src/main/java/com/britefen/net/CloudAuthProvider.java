package com.britefen.net;

/**
 * A cloud drive whose account is signed in through the drive vendor's own account service.
 */
public interface CloudAuthProvider {
    /** The name the drive is saved under as cloud server. */
    String serverName();
}
