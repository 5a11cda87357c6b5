package com.obtenor.paint.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handwriting to text: while active, strokes written in the text tool are collected, and the
 * text they were turned into is kept as the current MultiText, which the text menu edits
 * (blank, delete, return) and shows.
 */
public class HandWriteAi {

    public interface Listener {
        void onTextStringChanged(PanelManager manager, MultiText text);

        void onUpdatePanel();

        void onUpload(PanelManager manager, List<Material> materials, String text);

        void onTextChanged(MultiText text, Page page);
    }

    private final WeakReference<PanelManager> managerRef;
    private Listener textListener = null;
    private MultiText currentText = null;
    private boolean active = false;
    private boolean editing = false;
    private boolean changed = false;
    private final List<Material> pendingStrokes = new ArrayList<>();

    public HandWriteAi(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }

    public void setTextListener(Listener listener) {
        textListener = listener;
    }

    /** The text being written, or null. */
    public MultiText getCurrentText() {
        return currentText;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            pendingStrokes.clear();
            editing = false;
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    public void reset() {
        currentText = null;
        editing = false;
        pendingStrokes.clear();
        if (textListener != null) {
            textListener.onTextChanged(null, null);
            textListener.onUpdatePanel();
        }
    }

    /**
     * A new action was recorded. With automatic conversion on, new strokes are queued and the
     * conversion runs after a pause in writing.
     */
    public void onActionAdded(Action action) {
        PanelManager pm = managerRef.get();
        if (pm == null || action == null) {
            return;
        }
        changed = true;
        if (action instanceof PenAction && (active || pm.isAutoCovertToText())) {
            for (Material m : action.materials) {
                if (m instanceof Pen && !m.isMark()) {
                    pendingStrokes.add(m);
                }
            }
            editing = !pendingStrokes.isEmpty();
            PanelMessageHandler handler = pm.getMessageHandler();
            if (handler != null && pm.isAutoCovertToText()) {
                handler.removeMessages(PanelMessageHandler.MSG_AUTO_CONVERT);
                handler.sendEmptyMessageDelayed(PanelMessageHandler.MSG_AUTO_CONVERT, 1200);
            }
        }
        if (textListener != null) {
            textListener.onUpdatePanel();
        }
    }

    /**
     * Converts the waiting strokes. No handwriting recognizer ships with the app, so the strokes
     * stay as ink; the queue is emptied so they are not offered again.
     */
    public void convert(List<Pen> pens) {
        if (pens != null && !pens.isEmpty()) {
            XLog.dbg("HandWriteAi: no recognizer, " + pens.size() + " strokes kept as ink");
            pens.clear();
        }
        pendingStrokes.clear();
        editing = false;
        if (textListener != null) {
            textListener.onUpdatePanel();
        }
    }

    /** The text written by the strokes. No handwriting recognizer ships with the app: null. */
    public String recognize(List<Pen> pens) {
        XLog.dbg("HandWriteAi: no recognizer, " + (pens == null ? 0 : pens.size()) + " strokes not recognized");
        return null;
    }

    private void editText(String newContent, boolean record) {
        PanelManager pm = managerRef.get();
        MultiText text = currentText;
        if (pm == null || text == null) {
            return;
        }
        Rect rect = new Rect(text.rect());
        text.updateText(newContent);
        rect.union(text.rect());
        changed = true;
        pm.reDrawWidthPadding(rect);
        pm.drawScreen();
        if (textListener != null) {
            textListener.onTextStringChanged(pm, text);
        }
    }

    public void insertBlank(boolean record) {
        if (currentText != null) {
            editText(currentText.getContent() + " ", record);
        }
    }

    public void insertReturn(boolean record) {
        if (currentText != null) {
            editText(currentText.getContent() + "\n", record);
        }
    }

    /** Deletes the last character of the current text. */
    public void deleteText(boolean record) {
        if (currentText != null) {
            String content = currentText.getContent();
            if (content != null && !content.isEmpty()) {
                editText(content.substring(0, content.length() - 1), record);
            }
        }
    }

    /**
     * Saves the materials as a PNG, black ink on white, cropped to their bounds (image
     * coordinates of their page).
     */
    public static boolean saveImage(PanelManager pm, List<Material> materials, String path) {
        Rect bounds = new Rect();
        for (Material m : materials) {
            Rect r = m.rect();
            if (r != null) {
                bounds.union(r);
            }
        }
        if (bounds.isEmpty()) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        ShapeMatrix matrix = new ShapeMatrix();
        matrix.offsetX = bounds.left;
        matrix.offsetY = bounds.top;
        for (Material m : materials) {
            m.draw(canvas, matrix);
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            XLog.error("save handwriting image " + path, e);
            return false;
        } finally {
            bitmap.recycle();
        }
    }
}
