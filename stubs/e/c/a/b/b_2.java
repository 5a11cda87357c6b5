// Stand-in for the handwriting-model helper of an unidentified library, known only by its
// obfuscated name e.c.a.b.b_2 (served by no registry): b_4 is where the downloaded recognition
// model is kept (in the app's files folder) and i() tells whether it is present.
package e.c.a.b;

import android.content.Context;

import java.io.File;

public class b_2 {

    /** Path of the model file; set by the first i() call. */
    public static String b_4;

    /** Whether the model file exists. */
    public static boolean i(Context context) {
        if (b_4 == null) {
            b_4 = new File(context.getFilesDir(), "hw/model.kt").getAbsolutePath();
        }
        return new File(b_4).isFile();
    }
}
