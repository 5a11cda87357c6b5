// Stand-in for zxingscanner's com.mylhyl.zxing.scanner.encode.QREncode (mylhyl zxingscanner, served
// by no registry): encodes text as a QR code bitmap with ZXing core's QRCodeWriter.
package com.mylhyl.zxing.scanner.encode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class QREncode {

    private final String contents;
    private final int color;
    private final int size;

    private QREncode(Builder b) {
        contents = b.contents;
        color = b.color;
        DisplayMetrics dm = b.context.getResources().getDisplayMetrics();
        // Three quarters of the shorter screen side.
        size = Math.min(dm.widthPixels, dm.heightPixels) * 3 / 4;
    }

    /** The QR code of the contents, dark modules in the builder's colour on white. */
    public Bitmap encodeAsBitmap() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = m.get(x, y) ? color : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    public static class Builder {
        private final Context context;
        private String contents = "";
        private int color = Color.BLACK;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContents(String contents) {
            this.contents = contents;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public QREncode build() {
            return new QREncode(this);
        }
    }
}
