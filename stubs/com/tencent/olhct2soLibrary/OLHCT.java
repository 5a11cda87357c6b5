// Stand-in for Tencent's com.tencent.olhct2soLibrary.OLHCT (vendor handwriting engine with a native
// library, served by no registry; its init method is known only by the obfuscated name b): the
// native engine is not present here, so initialisation only keeps the asset manager.
package com.tencent.olhct2soLibrary;

import android.content.res.AssetManager;

public class OLHCT {

    private static AssetManager assets;

    /** Initialises the engine from the app's assets. */
    public static void b(AssetManager assetManager) {
        assets = assetManager;
    }
}
