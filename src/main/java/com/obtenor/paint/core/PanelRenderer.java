package com.obtenor.paint.core;

import com.obtenor.paint.drawable.Material;

/**
 * Names what the panel renders: each RenderItem is one material with the page that owns it (the
 * page gives the matrix it is drawn with).
 */
public class PanelRenderer {

    public static class RenderItem {
        private final Material material;
        private final Page owner;

        public RenderItem(Material material, Page owner) {
            this.material = material;
            this.owner = owner;
        }

        public Material getMaterial() {
            return material;
        }

        public Page getOwner() {
            return owner;
        }
    }
}
