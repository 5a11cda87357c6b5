package com.obtenor.draw.skin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import skin.support.SkinCompatManager;
import skin.support.content.res.SkinCompatResources;

/**
 * Resources of a context with the loaded built-in skin applied: a colour or drawable looks for
 * "&lt;entry&gt;_&lt;skin&gt;" first and falls back to the plain resource (MobileFileSelectActivity
 * puts it in place of its base context's resources).
 */
public class Rs extends Resources {
    private final Resources mBase;
    private final SkinCompatResources mSkin;

    public Rs(Context base, SkinCompatResources skin) {
        this(base.getResources(), skin);
    }

    private Rs(Resources base, SkinCompatResources skin) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        mBase = base;
        mSkin = skin;
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        return mBase.getColor(skinned(id), theme);
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        return mBase.getDrawable(skinned(id), theme);
    }

    private int skinned(int id) {
        SkinCompatManager manager = SkinCompatManager.getInstance();
        if (mSkin == null || manager == null
                || manager.getStrategy() != SkinCompatManager.SKIN_LOADER_STRATEGY_BUILD_IN) {
            return id;
        }
        try {
            int skinnedId = mBase.getIdentifier(mBase.getResourceEntryName(id) + "_" + manager.getCurSkinName(),
                    mBase.getResourceTypeName(id), mBase.getResourcePackageName(id));
            return skinnedId != 0 ? skinnedId : id;
        } catch (NotFoundException e) {
            return id;
        }
    }
}
