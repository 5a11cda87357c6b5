// Stand-in for the PaddleOCR Android demo's com.baidu.paddle.lite.demo.ocr.Predictor (demo source over
// the Paddle-Lite native runtime, served by no registry). Recognition needs that native runtime
// and the model in the assets; init answers false when either is missing, and an uninitialised
// predictor recognises nothing.
package com.baidu.paddle.lite.demo.ocr;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Predictor {

    private boolean loaded;

    /** Loads the model and labels; false when the native runtime or the model assets are absent. */
    public boolean init(Context context, String modelDir, String labelPath) {
        loaded = false;
        try {
            String[] files = context.getAssets().list(modelDir);
            if (files == null || files.length == 0) return false;
            try (InputStream ignored = context.getAssets().open(labelPath)) {
                // label file present
            }
            System.loadLibrary("paddle_lite_jni");
            loaded = true;
        } catch (IOException | UnsatisfiedLinkError | SecurityException e) {
            loaded = false;
        }
        return loaded;
    }

    /** Text boxes found in the bitmap; empty when no model is loaded. */
    public List<OcrResultModel> runMode(Bitmap bitmap, float originScale) {
        if (!loaded) return new ArrayList<>();
        // The JNI bridge to the runtime is not part of this stand-in.
        throw new UnsupportedOperationException("Paddle-Lite inference is not bundled");
    }

    public void releaseModel() {
        loaded = false;
    }
}
