// Stand-in for skin-support-appcompat's skin.support.app.SkinAppCompatViewInflater (served by no
// registry): the AppCompat view factory; it leaves creation to AppCompat (answers null).
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SkinAppCompatViewInflater implements SkinLayoutInflater {
    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        return null;
    }
}
