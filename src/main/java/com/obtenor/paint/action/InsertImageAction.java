package com.obtenor.paint.action;

import com.obtenor.paint.drawable.Material;

/**
 * Undoable insertion of one image; saved notes name it, so it reads like AddMaterialAction.
 */
public class InsertImageAction extends AddMaterialAction {

    public InsertImageAction() {
        super();
    }

    public InsertImageAction(Material image) {
        super(image);
    }
}
