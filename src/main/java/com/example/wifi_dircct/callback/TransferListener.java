package com.example.wifi_dircct.callback;

import com.example.wifi_dircct.model.FileInfo;

/** Progress of a file going to or coming from the peer. */
public interface TransferListener {
    void onFileTransferProgressChanged(FileInfo fileInfo, int progress, boolean isSend);

    void onFileTransferDone(FileInfo fileInfo, boolean isSend);

    void onSocketConnectFailed();
}
