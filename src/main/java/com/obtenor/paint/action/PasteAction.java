package com.obtenor.paint.action;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;

import java.util.List;

/**
 * Pasting copied materials: like a sticker paste, each paste is shifted further by the shared
 * offset (reset with resetOffsetShapeMatrix) and undo/redo swap the page's material snapshots.
 */
public class PasteAction extends AddStickerAction {

    public PasteAction() {
        super();
    }

    public PasteAction(PanelManager pm, List<Material> mats) {
        super(pm, mats);
    }
}
