// Stand-in for skin-support's skin.support.app.SkinLayoutInflater (skin.support:skin-support, served by
// no registry): a view factory that SkinCompatManager can be given.
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public interface SkinLayoutInflater {
    /** The view for {@code name}, or null to let the next inflater or the platform create it. */
    View createView(Context context, String name, AttributeSet attrs);
}
