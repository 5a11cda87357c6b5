package com.obtenor.paint.listener;

/**
 * Told when the layers of the shown pages changed (added, removed, merged, renamed, shown).
 */
public interface LayerChangedListener {
    void onLayerChanged();
}
