package com.obtenor.paint.core;

import android.graphics.Rect;

import com.obtenor.paint.action.DeleteAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.serializable.ByteArrayInput;
import com.obtenor.paint.serializable.ByteArrayOutput;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The selection of a panel: which materials are selected (the Selector frame and the
 * SelectAction), and what can be done with them: copy, cut, paste, delete, order, colours,
 * stroke width and text style.
 */
public class SelectionManager {

    public interface CopyListener {
        void onCopyListener(boolean copied);
    }

    private static CopyListener onCopyListener = null;

    public static void setOnCopyListener(CopyListener listener) {
        onCopyListener = listener;
    }

    private final WeakReference<PanelManager> managerRef;
    private final Selector selector;
    private final SelectAction selectAction;

    public SelectionManager(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
        selector = new Selector(panelManager);
        selectAction = new SelectAction(panelManager, selector);
    }

    private PanelManager pm() {
        return managerRef.get();
    }

    public Selector getSelector() {
        return selector;
    }

    public SelectAction getSelectAction() {
        return selectAction;
    }

    // ------------------------------------------------------------------ what is selected

    public List<Material> getSelectedMaterials() {
        return selectAction.getSelections();
    }

    public void setSelectedMaterials(List<? extends Material> materials) {
        selectMaterials(materials);
    }

    public boolean hasSelected() {
        return selectAction.hasSelected() && !getSelectedMaterials().isEmpty();
    }

    public boolean hasSelection() {
        return hasSelected();
    }

    public boolean hasSelectedItem() {
        return !getSelectedMaterials().isEmpty();
    }

    /** Selects exactly these materials. */
    public void selectMaterials(List<? extends Material> materials) {
        clearSelected();
        List<Material> list = new ArrayList<>(materials);
        for (Material m : list) {
            m.setSelected(true);
        }
        selectAction.setSelect(list);
        PanelManager pm = pm();
        if (pm != null) {
            pm.handleSelectedRelease(selectionBounds());
        }
    }

    public void addSelectedMaterial(Material material) {
        selectAction.addSelection(material);
        selector.updateBounds();
    }

    /** Image rect around the selection. */
    public Rect selectionBounds() {
        Rect rect = new Rect();
        for (Material m : getSelectedMaterials()) {
            Rect r = m.rect();
            if (r != null) {
                rect.union(r);
            }
        }
        return rect;
    }

    public Rect getSelection() {
        return hasSelectedItem() ? selectionBounds() : pm().hasSelectedDocumentText() ? pm().selectedDocumentRect() : pm().selectedArea();
    }

    public Rect getSelectedRect() {
        return selectionBounds();
    }

    public Rect getSelectionRect() {
        return selectionBounds();
    }

    /** Image rect of the selection, null without one. */
    public Rect selectionRect() {
        return getSelection();
    }

    /** Sets the frame to rect (image coordinates), e.g. after a text changed size. */
    public void updateSelectedRect(Rect rect) {
        if (rect != null) {
            selector.setBounds(new Rect(rect));
        }
    }

    // ------------------------------------------------------------------ clearing

    /** Unselects everything: materials, frame and the select action. */
    public void clear() {
        for (Material m : new ArrayList<>(getSelectedMaterials())) {
            m.setSelected(false);
        }
        selectAction.reset();
        selector.clearSelection();
        selector.setSelected(false);
    }

    public void clearSelection() {
        PanelManager pm = pm();
        Rect rect = selectionBounds();
        clear();
        if (pm != null) {
            pm.handleSelectedRelease(null);
            if (!rect.isEmpty()) {
                pm.reDrawWidthPadding(rect);
            }
        }
    }

    public void unselectAll() {
        clearSelection();
    }

    public void cancelSelection() {
        clearSelection();
    }

    public void clearSelected() {
        clear();
    }

    /** Empties the selection lists but leaves the materials' own state (used while re-selecting). */
    public void resetSelection() {
        selectAction.reset();
        selector.clearMaterials();
    }

    /** Gives the selected materials their valid state back and selects them again. */
    public void resetSelectedMaterials() {
        List<Material> list = new ArrayList<>(getSelectedMaterials());
        for (Material m : list) {
            if (!m.isValid()) {
                m.valid();
            }
        }
        selectMaterials(list);
    }

    // ------------------------------------------------------------------ what the selection allows

    public boolean isFillable() {
        for (Material m : getSelectedMaterials()) {
            if (m.isFillable()) {
                return true;
            }
        }
        return false;
    }

    /** The selection has an outline whose colour can change (strokes and shapes). */
    public boolean hasEdge() {
        for (Material m : getSelectedMaterials()) {
            if (m instanceof Pen || m instanceof ShapeTool || m.isColorable() && !(m instanceof Text)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRotatable() {
        List<Material> list = getSelectedMaterials();
        if (list.isEmpty()) {
            return false;
        }
        for (Material m : list) {
            if (!m.isRotatable()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasText() {
        for (Material m : getSelectedMaterials()) {
            if (m instanceof Text) {
                return true;
            }
        }
        return false;
    }

    private List<Text> selectedTexts() {
        List<Text> texts = new ArrayList<>();
        for (Material m : getSelectedMaterials()) {
            if (m instanceof Text) {
                texts.add((Text) m);
            }
        }
        return texts;
    }

    /** The text when exactly one text is selected. */
    public MultiText getSelectedText() {
        List<Material> list = getSelectedMaterials();
        if (list.size() == 1 && list.get(0) instanceof MultiText) {
            return (MultiText) list.get(0);
        }
        return null;
    }

    public MultiText getEditingTextMaterial() {
        return getSelectedText();
    }

    // ------------------------------------------------------------------ changing the selection

    private void changed(Rect before) {
        PanelManager pm = pm();
        if (pm == null) {
            return;
        }
        Rect rect = new Rect(before);
        rect.union(selectionBounds());
        selector.updateBounds();
        Page page = pm.getCurrentPage();
        if (page != null) {
            page.setDirty(true);
        }
        pm.reDrawWidthPadding(rect);
        pm.drawScreen();
    }

    /** Moves the selection by (dx, dy) image units. */
    public void offset(float dx, float dy) {
        Rect before = selectionBounds();
        ShapeMatrix move = new ShapeMatrix();
        move.offsetX = dx;
        move.offsetY = dy;
        for (Material m : getSelectedMaterials()) {
            m.doTransform(move);
        }
        changed(before);
    }

    public void setFillColor(boolean redraw, int color) {
        Rect before = selectionBounds();
        for (Material m : getSelectedMaterials()) {
            if (m.isFillable()) {
                m.setFillColor(color);
            }
        }
        if (redraw) {
            changed(before);
        }
    }

    public void setSelectedFillColor(boolean redraw, int color) {
        setFillColor(redraw, color);
    }

    public void setEdgeColor(boolean redraw, int color) {
        Rect before = selectionBounds();
        for (Material m : getSelectedMaterials()) {
            if (m.isColorable() && !(m instanceof Text)) {
                m.setColor(color);
            }
        }
        if (redraw) {
            changed(before);
        }
    }

    public void setSelectedEdgeColor(boolean redraw, int color) {
        setEdgeColor(redraw, color);
    }

    /** The fill colour shared by the selection, or def. */
    public int getFillColor(int def) {
        for (Material m : getSelectedMaterials()) {
            if (m.isFillable()) {
                return m.getFillColor();
            }
        }
        return def;
    }

    /** Stroke width of the first selected stroke or shape, -1 without one. */
    public int getStrokeWidth() {
        for (Material m : getSelectedMaterials()) {
            if (m instanceof Pen || m instanceof ShapeTool) {
                return Math.round(m.getStrokeWidth());
            }
        }
        return -1;
    }

    public void setStrokeWidth(boolean redraw, int width) {
        if (width < 1) {
            width = 1;
        }
        Rect before = selectionBounds();
        for (Material m : getSelectedMaterials()) {
            if (m instanceof Pen || m instanceof ShapeTool) {
                m.setStrokeWidth(width);
                if (m instanceof Pen) {
                    ((Pen) m).rebuildPath();
                }
            }
        }
        if (redraw) {
            changed(before);
        }
    }

    public boolean isTextBold() {
        List<Text> texts = selectedTexts();
        return !texts.isEmpty() && texts.get(0).isTextBold();
    }

    public boolean isTextItalic() {
        List<Text> texts = selectedTexts();
        return !texts.isEmpty() && texts.get(0).isTextItalic();
    }

    public boolean isTextUnderline() {
        List<Text> texts = selectedTexts();
        return !texts.isEmpty() && texts.get(0).isTextUnderline();
    }

    public void setTextBold(boolean bold) {
        Rect before = selectionBounds();
        for (Text t : selectedTexts()) {
            t.setTextBold(bold);
        }
        changed(before);
    }

    public void setTextItalic(boolean italic) {
        Rect before = selectionBounds();
        for (Text t : selectedTexts()) {
            t.setTextItalic(italic);
        }
        changed(before);
    }

    public void setTextUnderline(boolean underline) {
        Rect before = selectionBounds();
        for (Text t : selectedTexts()) {
            t.setTextUnderline(underline);
        }
        changed(before);
    }

    public void updateTextColor(boolean redraw, int color) {
        Rect before = selectionBounds();
        for (Text t : selectedTexts()) {
            t.setColor(color);
        }
        if (redraw) {
            changed(before);
        }
    }

    public void updateUnderColor(boolean redraw, int color) {
        Rect before = selectionBounds();
        for (Text t : selectedTexts()) {
            t.setTextUnderColor(color);
        }
        if (redraw) {
            changed(before);
        }
    }

    // ------------------------------------------------------------------ order

    private void reorder(boolean front, boolean record) {
        PanelManager pm = pm();
        Page page = pm == null ? null : pm.getCurrentPage();
        if (page == null) {
            return;
        }
        List<Material> list = page.getMaterials();
        List<Material> selected = new ArrayList<>();
        for (Material m : getSelectedMaterials()) {
            if (list.contains(m)) {
                selected.add(m);
            }
        }
        if (selected.isEmpty()) {
            return;
        }
        DeleteAction action = new DeleteAction();
        action.setBeforeMaterials(new ArrayList<>(list));
        list.removeAll(selected);
        if (front) {
            list.addAll(selected);
        } else {
            list.addAll(0, selected);
        }
        action.setAfterMaterials(new ArrayList<>(list));
        if (record) {
            pm.addAction(page, action);
        }
        changed(selectionBounds());
    }

    public void bringSelectedToFront(boolean record) {
        reorder(true, record);
    }

    public void sendSelectedToBack(boolean record) {
        reorder(false, record);
    }

    // ------------------------------------------------------------------ delete, copy, paste

    /** Removes the selected materials from their page (undoable). */
    public void deleteSelected() {
        PanelManager pm = pm();
        if (pm == null || !hasSelectedItem()) {
            return;
        }
        Rect rect = selectionBounds();
        List<Material> selected = new ArrayList<>(getSelectedMaterials());
        for (Page page : new ArrayList<>(pm.getCurrentPages())) {
            List<Material> list = page.getMaterials();
            if (!containsAny(list, selected)) {
                continue;
            }
            DeleteAction action = new DeleteAction();
            action.setBeforeMaterials(new ArrayList<>(list));
            list.removeAll(selected);
            action.setAfterMaterials(new ArrayList<>(list));
            page.setDirty(true);
            pm.addAction(page, action);
        }
        clear();
        pm.handleSelectedRelease(null);
        pm.reDrawWidthPadding(rect);
        pm.drawScreen();
    }

    private static boolean containsAny(List<Material> list, List<Material> items) {
        for (Material m : items) {
            if (list.contains(m)) {
                return true;
            }
        }
        return false;
    }

    /** Copies the selection to the paste file; with cut it is deleted afterwards. */
    public void copySelected(boolean cut) {
        boolean copied = copySelectedToPasteFile();
        if (cut && copied) {
            deleteSelected();
        }
    }

    /**
     * Writes the selected materials to the paste file (PanelManager.PASTER_PAGE_TEMP_FILE_PATH):
     * count, then per material its registered name, byte length and data.
     */
    public boolean copySelectedToPasteFile() {
        List<Material> selected = new ArrayList<>(getSelectedMaterials());
        if (selected.isEmpty()) {
            return false;
        }
        String path = PanelManager.PASTER_PAGE_TEMP_FILE_PATH();
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        boolean ok = StickerFile.saveSticker(pm(), selected, path, file.getName());
        if (onCopyListener != null) {
            onCopyListener.onCopyListener(ok);
        }
        return ok;
    }

    /** Reads the materials of the paste file (new ids are given when they are pasted). */
    private List<Material> readPasteFile() {
        PanelManager pm = pm();
        String path = PanelManager.PASTER_PAGE_TEMP_FILE_PATH();
        if (pm == null || !new File(path).exists()) {
            return new ArrayList<>();
        }
        return StickerFile.read(pm, path);
    }

    /**
     * Pastes the copied materials onto the current page, each paste shifted a little further;
     * with select they become the selection. Undoable.
     */
    public boolean paste(boolean select, boolean record) {
        PanelManager pm = pm();
        Page page = pm == null ? null : pm.getCurrentPage();
        if (page == null) {
            return false;
        }
        List<Material> materials = readPasteFile();
        if (materials.isEmpty()) {
            return false;
        }
        clear();
        PasteAction action = new PasteAction(pm, materials);
        if (record) {
            pm.addAction(page, action);
        }
        if (select) {
            selectMaterials(materials);
        }
        Rect rect = selectionBounds();
        rect.union(MaterialManagerBounds.of(materials));
        pm.reDrawWidthPadding(rect);
        pm.drawScreen();
        return true;
    }

    /** Pastes so that the copied materials are centred on screen point (x, y). */
    public boolean pasteAt(boolean select, boolean record, float x, float y) {
        PanelManager pm = pm();
        Page page = pm == null ? null : pm.getCurrentPage();
        if (page == null) {
            return false;
        }
        List<Material> materials = readPasteFile();
        if (materials.isEmpty()) {
            return false;
        }
        clear();
        Rect bounds = MaterialManagerBounds.of(materials);
        ShapeMatrix move = new ShapeMatrix();
        move.offsetX = pm.toImagePosX(x) - bounds.exactCenterX();
        move.offsetY = pm.toImagePosY(y) - bounds.exactCenterY();
        for (Material m : materials) {
            m.doTransform(move);
        }
        // The cascading paste shift is for pastes without a place: none here.
        ShapeMatrix saved = new ShapeMatrix(PasteAction.mOffsetShapeMatrix);
        PasteAction.mOffsetShapeMatrix.offsetX = 0;
        PasteAction.mOffsetShapeMatrix.offsetY = 0;
        PasteAction action = new PasteAction(pm, materials);
        PasteAction.mOffsetShapeMatrix.set(saved);
        if (record) {
            pm.addAction(page, action);
        }
        if (select) {
            selectMaterials(materials);
        }
        pm.reDrawWidthPadding(selectionBounds());
        pm.drawScreen();
        return true;
    }

    /**
     * Adds materials dragged in from another panel: copies of them (through their saved form)
     * are placed with their selection frame centred at screen point (x, y) and selected.
     */
    public void addMaterials(ArrayList<Material> materials, Rect selectionRect, boolean select, float x, float y) {
        PanelManager pm = pm();
        Page page = pm == null ? null : pm.getCurrentPage();
        if (page == null || materials == null || materials.isEmpty()) {
            return;
        }
        List<Material> copies = new ArrayList<>();
        PanelObjects.registerAll();
        for (Material m : materials) {
            Material copy = copyOf(pm, m);
            if (copy != null) {
                copies.add(copy);
            }
        }
        if (copies.isEmpty()) {
            return;
        }
        Rect bounds = selectionRect != null && !selectionRect.isEmpty() ? selectionRect : MaterialManagerBounds.of(copies);
        ShapeMatrix move = new ShapeMatrix();
        move.offsetX = pm.toImagePosX(x) - bounds.exactCenterX();
        move.offsetY = pm.toImagePosY(y) - bounds.exactCenterY();
        ShapeMatrix saved = new ShapeMatrix(PasteAction.mOffsetShapeMatrix);
        PasteAction.mOffsetShapeMatrix.set(move);
        PasteAction action = new PasteAction(pm, copies);
        PasteAction.mOffsetShapeMatrix.set(saved);
        pm.addAction(page, action);
        if (select) {
            selectMaterials(copies);
        }
        pm.reDraw();
        pm.drawScreen();
    }

    private static Material copyOf(PanelManager pm, Material m) {
        try {
            String name = PanelObjects.getDrawableName(m.getClass());
            Class<?> c = PanelObjects.getDrawable(name);
            if (c == null) {
                return null;
            }
            ByteArrayOutput data = new ByteArrayOutput();
            if (!m.writeObject(data)) {
                return null;
            }
            Object o;
            try {
                o = c.getConstructor(PanelManager.class).newInstance(pm);
            } catch (NoSuchMethodException e) {
                o = c.getConstructor().newInstance();
            }
            Material copy = (Material) o;
            copy.readObject(new ByteArrayInput(data.toByteArray()));
            copy.setPanelManager(pm);
            return copy;
        } catch (Exception e) {
            XLog.error("copy material", e);
            return null;
        }
    }

    /**
     * Puts text (lines lines) in a new text box at the selection's place, replacing the selected
     * strokes; false without a selection.
     */
    public boolean createTextBox(String text, int lines) {
        PanelManager pm = pm();
        Page page = pm == null ? null : pm.getCurrentPage();
        if (page == null || text == null || text.isEmpty() || !hasSelectedItem()) {
            return false;
        }
        Rect bounds = selectionBounds();
        List<Material> strokes = new ArrayList<>();
        for (Material m : getSelectedMaterials()) {
            if (m instanceof Pen) {
                strokes.add(m);
            }
        }
        float lineHeight = bounds.height() / (float) Math.max(1, lines);
        MultiText box = new MultiText(pm, text, pm.getPenColor(), Math.max(8f, lineHeight * 0.8f),
                bounds.left * pm.getScale(), bounds.top * pm.getScale());
        clear();
        com.obtenor.paint.action.OcrConvertAction action =
                new com.obtenor.paint.action.OcrConvertAction(pm, page, strokes, box);
        action.redo(pm);
        pm.addAction(page, action);
        selectMaterials(java.util.Collections.singletonList(box));
        pm.reDraw();
        pm.drawScreen();
        return true;
    }

    /** Bounds of a list of materials. */
    private static final class MaterialManagerBounds {
        static Rect of(List<Material> materials) {
            Rect rect = new Rect();
            for (Material m : materials) {
                Rect r = m.rect();
                if (r != null) {
                    rect.union(r);
                }
            }
            return rect;
        }
    }
}
