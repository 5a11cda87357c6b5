package com.obtenor.paint.core;

import android.graphics.Rect;

import com.obtenor.paint.action.AddStickerAction;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.serializable.ByteArrayInput;
import com.obtenor.paint.serializable.ByteArrayOutput;
import com.obtenor.paint.serializable.NoteDeserializer;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sticker files of the sticker dialog (NOTE_DIR/stickers/...). A saved sticker ("*_sticker") holds
 * materials in the layout of the paste file: a count, then per material its registered name, byte
 * length and data. Pictures (png, jpeg, gif) in the sticker folders are stickers too.
 */
public class StickerFile {
    private StickerFile() {
    }

    /**
     * Adds the sticker at path to the current page: a saved sticker's materials as one undoable
     * sticker paste (selected when select is true), a picture as an image. False when nothing
     * was added.
     */
    public static boolean addSticker(PanelManager pm, String path, boolean select) {
        Page page = pm.getCurrentPage();
        if (page == null || !new File(path).isFile()) {
            return false;
        }
        List<Material> materials = read(pm, path);
        if (materials.isEmpty()) {
            return pm.insertImage(path, true, true);
        }
        SelectionManager selection = pm.getSelectionManager();
        selection.clear();
        AddStickerAction action = new AddStickerAction(pm, materials);
        pm.addAction(page, action);
        if (select) {
            selection.selectMaterials(materials);
        }
        Rect rect = new Rect();
        for (Material m : materials) {
            Rect r = m.rect();
            if (r != null) {
                rect.union(r);
            }
        }
        pm.reDrawWidthPadding(rect);
        pm.drawScreen();
        return true;
    }

    /**
     * Writes materials to the sticker file at path (name is its file name); materials without a
     * registered name are left out. False when nothing could be written.
     */
    public static boolean saveSticker(PanelManager pm, List<Material> materials, String path, String name) {
        if (materials == null || materials.isEmpty()) {
            return false;
        }
        PanelObjects.registerAll();
        List<Material> kept = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Material m : materials) {
            String n = PanelObjects.getDrawableName(m.getClass());
            if (n != null && !n.isEmpty()) {
                kept.add(m);
                names.add(n);
            }
        }
        if (kept.isEmpty()) {
            return false;
        }
        try {
            SerialOutput out = new NoteDeserializer(path);
            try {
                ByteArrayOutput data = new ByteArrayOutput();
                Utils.writeToStream(kept.size(), out);
                for (int i = 0; i < kept.size(); i++) {
                    data.reset();
                    kept.get(i).writeObject(data);
                    byte[] bytes = data.toByteArray();
                    Utils.writeOutputStreamString(out, names.get(i));
                    Utils.writeToStream(bytes.length, out);
                    out.write(bytes);
                }
            } finally {
                out.close();
            }
            XLog.dbg("sticker saved: " + name);
            return true;
        } catch (Exception e) {
            XLog.error("save sticker " + path, e);
            return false;
        }
    }

    /** The materials of a saved sticker or paste file; empty for a picture or an unreadable file. */
    static List<Material> read(PanelManager pm, String path) {
        List<Material> result = new ArrayList<>();
        PanelObjects.registerAll();
        try {
            ByteArrayInput in = new ByteArrayInput(path);
            byte[] buf = new byte[4];
            int count = Utils.readInputStreamInt(in, buf);
            if (count <= 0 || count > in.length()) {
                return result;
            }
            for (int i = 0; i < count; i++) {
                String name = Utils.readInputStreamString(in);
                int len = Utils.readInputStreamInt(in, buf);
                byte[] data = new byte[Math.max(0, len)];
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
                Class<?> c = PanelObjects.getDrawable(name);
                if (c == null) {
                    continue;
                }
                Object o;
                try {
                    o = c.getConstructor(PanelManager.class).newInstance(pm);
                } catch (NoSuchMethodException e) {
                    o = c.getConstructor().newInstance();
                }
                if (o instanceof Material && ((ObjectSerializable) o).readObject(new ByteArrayInput(data))) {
                    ((Material) o).setPanelManager(pm);
                    result.add((Material) o);
                }
            }
        } catch (Exception e) {
            // a picture or a foreign file: no materials
            XLog.dbg("not a saved sticker: " + path);
            result.clear();
        }
        return result;
    }
}
