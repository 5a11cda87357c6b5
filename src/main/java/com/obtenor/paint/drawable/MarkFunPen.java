/*
 * A FunPen whose createFunPanel returns a MarkerPen built from the panel's context, the panel
 * itself and the inherited penInfo; the constructors only forward to FunPen.
 */
package com.obtenor.paint.drawable;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.pen.BasePen;
import com.obtenor.paint.pen.MarkerPen;
import com.obtenor.paint.gson.PenInfo;

import java.util.ArrayList;

public class MarkFunPen extends FunPen{

    public MarkFunPen() {
    }

    public MarkFunPen(PanelManager panelManager) {
        super(panelManager);
    }

    public MarkFunPen(PanelManager panelManager, PenInfo penInfo, ArrayList<Action> actions) {
        super(panelManager,penInfo,actions);
    }

    @Override
    public BasePen createFunPanel(PanelManager panelManager) {
        return new MarkerPen(panelManager.getContext(), panelManager, penInfo);
    }
}
