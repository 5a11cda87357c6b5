package com.britefen.net;

import java.util.List;

/**
 * A cloud session that lists a remote folder and can renew its sign-in.
 */
public interface NetClient {
    /** Signs in again with the credentials the session was opened with. */
    void refresh();

    List<NetItem> listItemsFromNet(String relativePath);
}
