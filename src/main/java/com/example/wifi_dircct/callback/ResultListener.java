package com.example.wifi_dircct.callback;

import com.example.wifi_dircct.model.AckMessage;

/** Both sides of the check whether the peer already has a file. */
public interface ResultListener {
    /** Sender: the peer's answer to an AckMessage ("true" when it has the file). */
    void checkResult(String result);

    /** Receiver: whether the file the message describes is here already. */
    boolean onFileChecked(AckMessage ackMessage);
}
