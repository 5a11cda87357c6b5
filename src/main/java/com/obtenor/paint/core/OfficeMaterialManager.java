package com.obtenor.paint.core;

import org.libreoffice.paint.drawable.OfficeMaterial;
import org.libreoffice.paint.drawable.PPTMaterial;
import org.libreoffice.paint.drawable.PdfMaterial;
import org.libreoffice.paint.drawable.WordMaterial;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The office documents (Word, PowerPoint, PDF) placed on the panel: the list of them, and in a
 * meeting room the page each one shows is sent to the other members.
 */
public class OfficeMaterialManager {
    /** Event sent into the room with a document's id and shown page. */
    public static final int EVENT_OFFICE_PAGE = 29;

    private final WeakReference<PanelManager> managerRef;
    private final List<OfficeMaterial> officeMaterials = new ArrayList<>();

    public OfficeMaterialManager(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }

    public List<OfficeMaterial> getOfficeMaterials() {
        return officeMaterials;
    }

    private void send(OfficeMaterial material, int pageIndex) {
        PanelManager pm = managerRef.get();
        if (pm == null || material == null || !pm.isInRoom()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("id", material.getId());
            json.put("page", pageIndex);
            pm.handleEventListener(EVENT_OFFICE_PAGE, null, json.toString());
        } catch (JSONException ignored) {
        }
    }

    public void syncPageIndex(WordMaterial material, int pageIndex) {
        send(material, pageIndex);
    }

    public void syncPageIndex(PPTMaterial material, int pageIndex) {
        send(material, pageIndex);
    }

    public void sendPageIndex(PdfMaterial material, int pageIndex) {
        send(material, pageIndex);
    }

    /**
     * Shrinks the shown documents back to their material (leaves their full-page view) and
     * redraws.
     */
    public void shrink(boolean redraw) {
        PanelManager pm = managerRef.get();
        if (pm == null) {
            return;
        }
        pm.clearSelection();
        if (redraw) {
            pm.reDraw();
            pm.drawScreen();
        }
    }
}
