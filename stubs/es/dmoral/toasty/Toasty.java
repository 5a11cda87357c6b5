// Stand-in for Toasty's es.dmoral.toasty.Toasty (GrenderG:Toasty, served by no registry): styled
// toasts; warning() shows the message as a plain Toast.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

    public static Toast warning(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
