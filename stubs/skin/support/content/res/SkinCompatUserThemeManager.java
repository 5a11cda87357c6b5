// Stand-in for skin-support's skin.support.content.res.SkinCompatUserThemeManager (served by no
// registry): colours the user picked for colour resources; apply() makes them the ones
// SkinCompatResources hands out.
package skin.support.content.res;

import java.util.HashMap;
import java.util.Map;

public class SkinCompatUserThemeManager {

    private static final SkinCompatUserThemeManager INSTANCE = new SkinCompatUserThemeManager();

    private final Map<Integer, ColorState> pending = new HashMap<>();
    private final Map<Integer, ColorState> applied = new HashMap<>();

    public static SkinCompatUserThemeManager get() {
        return INSTANCE;
    }

    public synchronized void addColorState(int colorRes, ColorState state) {
        pending.put(colorRes, state);
    }

    public synchronized void apply() {
        applied.putAll(pending);
        pending.clear();
    }

    synchronized ColorState getColorState(int colorRes) {
        return applied.get(colorRes);
    }
}
