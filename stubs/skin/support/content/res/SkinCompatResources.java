// Stand-in for skin-support's skin.support.content.res.SkinCompatResources (served by no registry):
// resolves colours and drawables through the current skin: a user colour set with
// SkinCompatUserThemeManager first, then the built-in skin resource "<name>_<skin>", then the
// plain resource.
package skin.support.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import skin.support.SkinCompatManager;

public class SkinCompatResources {

    private static final SkinCompatResources INSTANCE = new SkinCompatResources();

    public static SkinCompatResources getInstance() {
        return INSTANCE;
    }

    public static int getColor(Context context, int resId) {
        ColorState user = SkinCompatUserThemeManager.get().getColorState(resId);
        if (user != null) return user.getDefaultColor();
        return context.getColor(skinned(context, resId));
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, skinned(context, resId));
    }

    /** The id of "<entry>_<skin>" of the same type when a built-in skin is loaded and has one. */
    static int skinned(Context context, int resId) {
        SkinCompatManager m = SkinCompatManager.getInstance();
        if (m == null || m.getStrategy() != SkinCompatManager.SKIN_LOADER_STRATEGY_BUILD_IN) return resId;
        try {
            Resources r = context.getResources();
            int id = r.getIdentifier(r.getResourceEntryName(resId) + "_" + m.getCurSkinName(),
                    r.getResourceTypeName(resId), r.getResourcePackageName(resId));
            return id != 0 ? id : resId;
        } catch (Resources.NotFoundException e) {
            return resId;
        }
    }
}
