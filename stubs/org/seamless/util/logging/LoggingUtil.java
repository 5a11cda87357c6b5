// Stand-in for seamless-util's org.seamless.util.logging.LoggingUtil (org.seamless:seamless-util,
// served by no registry): replaces the root logger's handlers with the given ones.
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    public static void resetRootHandler(Handler... handlers) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        for (Handler h : handlers) {
            if (h != null) root.addHandler(h);
        }
    }
}
