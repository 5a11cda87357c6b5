// Stand-in for the Baidu PCS SDK's com.baidu.pcs.BaiduPCSStatusListener (vendor jar, served by no
// registry): transfer progress callback, called at most once per progressInterval() ms.
package com.baidu.pcs;

public abstract class BaiduPCSStatusListener {

    public abstract void onProgress(long bytes, long total);

    /** Minimum time between two onProgress calls, in milliseconds. */
    public long progressInterval() {
        return 1000;
    }
}
