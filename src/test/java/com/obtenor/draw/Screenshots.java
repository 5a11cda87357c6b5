package com.obtenor.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a laid-out view into a bitmap and saves it as PNG under -Dscreenshot.dir (target/screenshots). */
final class Screenshots {
    private Screenshots() {}

    static File save(View view, String name) throws IOException {
        int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
