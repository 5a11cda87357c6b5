// Stand-in for skin-support's skin.support.SkinCompatManager (skin.support:skin-support, served by no
// registry): holds the current skin. loadSkin(name, SKIN_LOADER_STRATEGY_BUILD_IN) selects the
// app's own resources whose entry names end in "_" + name; restoreDefaultTheme() goes back to the
// plain resources. SkinCompatResources reads the choice.
package skin.support;

import android.content.Context;

import skin.support.app.SkinLayoutInflater;

import java.util.ArrayList;
import java.util.List;

public class SkinCompatManager {

    public static final int SKIN_LOADER_STRATEGY_NONE = -1;
    public static final int SKIN_LOADER_STRATEGY_BUILD_IN = 1;

    private static volatile SkinCompatManager instance;

    private final Context context;
    private final List<SkinLayoutInflater> inflaters = new ArrayList<>();
    private String skinName = "";
    private int strategy = SKIN_LOADER_STRATEGY_NONE;

    private SkinCompatManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Creates the manager once for the application; later calls return the same one. */
    public static synchronized SkinCompatManager withoutActivity(Context context) {
        if (instance == null) instance = new SkinCompatManager(context);
        return instance;
    }

    /** The manager, or null before withoutActivity has been called. */
    public static SkinCompatManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public SkinCompatManager addInflater(SkinLayoutInflater inflater) {
        inflaters.add(inflater);
        return this;
    }

    public List<SkinLayoutInflater> getInflaters() {
        return inflaters;
    }

    /** Keeps the current skin (the default one until a skin is loaded). */
    public SkinCompatManager loadSkin() {
        return this;
    }

    public SkinCompatManager loadSkin(String skinName, int strategy) {
        this.skinName = skinName == null ? "" : skinName;
        this.strategy = this.skinName.isEmpty() ? SKIN_LOADER_STRATEGY_NONE : strategy;
        return this;
    }

    public void restoreDefaultTheme() {
        loadSkin("", SKIN_LOADER_STRATEGY_NONE);
    }

    public String getCurSkinName() {
        return skinName;
    }

    public int getStrategy() {
        return strategy;
    }
}
