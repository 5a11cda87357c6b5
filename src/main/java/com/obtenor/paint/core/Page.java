package com.obtenor.paint.core;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.layer.LayerHelper;
import com.obtenor.paint.serializable.ByteArrayInput;
import com.obtenor.paint.serializable.ByteArrayOutput;
import com.obtenor.paint.serializable.NoteDeserializer;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One page of a note: its PageInfo, its materials in layers, its undo history and, per panel
 * manager, the matrix it is shown with.
 *
 * A page is stored as &lt;res dir&gt;/&lt;page id&gt;.p:
 * int MAGIC, int format, int note version, string PageInfo JSON, int material count, then for
 * each material its registered name (PanelObjects), a byte length and its writeObject data, then
 * the same for the page's actions. Materials are written layer after layer; pageInfo.layerInfos
 * tells which belong to which layer. Numbers and strings as Utils writes them.
 */
public class Page {
    public static final String PAGE_FILE_SUFFIX = ".p";
    public static String fileSuffix = PAGE_FILE_SUFFIX;

    private static final int MAGIC = 0x3147504E; // "NPG1" little-endian
    private static final int FORMAT = 1;

    /** A layer of the page: its materials in drawing order. */
    public static class PageLayer {
        public List<Material> materials = new ArrayList<>();
        public boolean visible = true;
        public boolean enabled = true;
        public boolean editable = true;
        public String name = "";

        public List<Material> getMaterialList() {
            return materials;
        }
    }

    /** The size of a page in image units. */
    public static class Size {
        public float width;
        public float height;

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Page-level settings: erasable false keeps the eraser off the page's materials. */
    public static class Properties {
        public boolean erasable = true;
    }

    /** The page's undo history: its actions and the position in them. */
    public static class ActionRecorder {
        /** The page's history: the actions and index of ActionQueue. */
        public static class History extends ActionManager {
        }

        private final History history = new History();

        public History getHistory() {
            return history;
        }

        public void clear() {
            for (Action action : history.actions) {
                action.free();
            }
            history.actions.clear();
            history.index = 0;
        }
    }

    public PageInfo pageInfo;
    /** The same object as pageInfo. */
    public PageInfo info;
    /** For a page of a document note: the page holding the document material, when built. */
    public Page documentPage = null;
    public final ActionRecorder actionRecorder = new ActionRecorder();
    public int selectedToolId = 0;

    private PanelManager panelManager;
    private final List<PageLayer> layers = new ArrayList<>();
    private final List<Material> searchHits = new ArrayList<>();
    private final Map<PanelManager, ShapeMatrix> matrices = new WeakHashMap<>();
    private final Properties properties = new Properties();
    private String path = null;
    private String infoPath = null;
    private int index = 0;
    private int version = 0;
    private boolean loaded = false;
    private boolean infoLoaded = false;
    private boolean dirty = false;
    private boolean modified = false;
    private boolean needSave = true;
    private boolean changed = false;
    private boolean redraw = false;
    private boolean previewDirty = true;
    private boolean cacheValid = false;
    private boolean ready = false;
    private RectF extendRect = null;
    private File temp = null;

    public Page(PanelManager panelManager) {
        this.panelManager = panelManager;
        setPageInfo(new PageInfo());
        layers.add(new PageLayer());
    }

    /** A page with the given info (as listed in the note's pageids.json). */
    public Page(PanelManager panelManager, PageInfo info) {
        this.panelManager = panelManager;
        setPageInfo(info != null ? info : new PageInfo());
        layers.add(new PageLayer());
    }

    public static Page getInstance(PanelManager panelManager) {
        return new Page(panelManager);
    }

    /** The file of page id in a note's resource folder. */
    public static String buildPath(String resDir, String pageId) {
        return resDir + "/" + pageId + PAGE_FILE_SUFFIX;
    }

    private void setPageInfo(PageInfo info) {
        this.pageInfo = info;
        this.info = info;
    }

    // ---------------------------------------------------------------- info

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    /** The page info, with its layer records and material count brought up to date. */
    public PageInfo toPageInfo() {
        if (loaded) {
            LayerHelper.syncLayerInfos(this);
            pageInfo.materialSize = LayerHelper.flatMaterials(this).size();
        }
        return pageInfo;
    }

    public PageInfo getState() {
        return pageInfo;
    }

    public String getPageId() {
        return pageInfo.id;
    }

    public String getId() {
        return pageInfo.id;
    }

    public String getName() {
        return pageInfo.name;
    }

    public boolean isBookmark() {
        return pageInfo.bookmark;
    }

    public void setBookmark(boolean bookmark) {
        pageInfo.bookmark = bookmark;
    }

    public Size getSize() {
        return new Size(pageInfo.width, pageInfo.height);
    }

    public boolean hasDocument() {
        return pageInfo.type == NoteInfo.PageType.document;
    }

    public boolean isDocumentPage() {
        return hasDocument();
    }

    public boolean hasPdfBackground() {
        return hasDocument() && pageInfo.docIndex != null;
    }

    /** A page from a PDF (it cannot change its template). */
    public boolean isPdfBased() {
        return hasPdfBackground();
    }

    public boolean isImagePage() {
        return pageInfo.type == NoteInfo.PageType.image;
    }

    /** Templates (backgrounds) can be changed on paper pages only. */
    public boolean isTemplateSupported() {
        return pageInfo.type == NoteInfo.PageType.paper;
    }

    /** A page that is not limited to its paper size can grow. */
    public boolean isExtendable() {
        return !pageInfo.limited;
    }

    public RectF getExtendRect() {
        if (extendRect == null) {
            return new RectF(0, 0, pageInfo.width, pageInfo.height);
        }
        return extendRect;
    }

    public void setExtendRect(RectF rect) {
        extendRect = rect;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isInfoValid() {
        return pageInfo != null && pageInfo.id != null && !pageInfo.id.isEmpty()
                && pageInfo.width > 0 && pageInfo.height > 0;
    }

    public boolean isInfoLoaded() {
        return infoLoaded || loaded;
    }

    public void setInfoPath(String infoPath) {
        this.infoPath = infoPath;
    }

    /** Reads only the page info from the page file. */
    public boolean loadInfo() {
        String p = infoPath != null ? infoPath : path;
        if (p == null || !new File(p).exists()) {
            return false;
        }
        try {
            ByteArrayInput in = new ByteArrayInput(p);
            byte[] buf = new byte[4];
            if (Utils.readInputStreamInt(in, buf) != MAGIC) {
                return false;
            }
            Utils.readInputStreamInt(in, buf);
            version = Utils.readInputStreamInt(in, buf);
            PageInfo read = PageInfo.parse(Utils.readInputStreamString(in));
            if (read != null) {
                setPageInfo(read);
                infoLoaded = true;
            }
            return read != null;
        } catch (Exception e) {
            XLog.error("load page info " + p, e);
            return false;
        }
    }

    public boolean reloadInfo() {
        infoLoaded = false;
        return loadInfo();
    }

    // ---------------------------------------------------------------- place

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFilePath(String path) {
        this.path = path;
    }

    public String getPagePath() {
        return path;
    }

    /** The note's resource folder, where the page file lies. */
    public String getResDir() {
        if (path == null) {
            return null;
        }
        return new File(path).getParent();
    }

    public String resourceDir() {
        return getResDir();
    }

    public String getBackgroundImagePath() {
        return NoteInfo.toBackgroundImageDir(getResDir()) + pageInfo.document;
    }

    /** For a document page the page number in the document, otherwise the page's own index. */
    public int getIndex() {
        if (pageInfo.docIndex != null) {
            return pageInfo.docIndex;
        }
        return index;
    }

    /** The page number in the document (see getIndex). */
    public int pageIndex() {
        return getIndex();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    // ---------------------------------------------------------------- layers and materials

    public List<PageLayer> getLayers() {
        return layers;
    }

    public List<PageLayer> layers() {
        return layers;
    }

    private int currentLayerIndex() {
        int i = panelManager != null ? panelManager.getCurrentLayerIndex() : 0;
        if (i < 0 || i >= layers.size()) {
            i = layers.size() - 1;
        }
        return Math.max(i, 0);
    }

    public PageLayer getCurrentLayer() {
        if (layers.isEmpty()) {
            layers.add(new PageLayer());
        }
        return layers.get(currentLayerIndex());
    }

    public PageLayer currentLayer() {
        return getCurrentLayer();
    }

    public PageLayer getLayer() {
        return getCurrentLayer();
    }

    /** The materials of the current layer (the list itself). */
    public List<Material> getMaterials() {
        return getCurrentLayer().materials;
    }

    public List<Material> materials() {
        return getMaterials();
    }

    public List<Material> getMaterialList() {
        return getMaterials();
    }

    public List<Material> getCurrentLayerMaterials() {
        return getMaterials();
    }

    public List<Action> getActions() {
        return actionRecorder.getHistory().actions;
    }

    public boolean isEmptyPage() {
        for (PageLayer layer : layers) {
            if (!layer.materials.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bottom marks (highlighter strokes) are drawn after the page's other materials on pages
     * whose own content is a picture (a document or image page), in their place on paper pages.
     */
    public boolean drawsMarksLast() {
        return hasDocument() || isImagePage();
    }

    /** Selects every material of the current layer (the content menu's select all). */
    public void selectAllObjectsInContentArea() {
        if (panelManager == null) {
            return;
        }
        List<Material> list = new ArrayList<>();
        for (Material m : getMaterials()) {
            if (!(m instanceof Selector)) {
                list.add(m);
            }
        }
        if (!list.isEmpty()) {
            panelManager.getSelectionManager().selectMaterials(list);
        }
    }

    /** The materials that matched the last search in the note (searchPageInNote). */
    public List<Material> getSearchHits() {
        return searchHits;
    }

    /** Forgets the hits of the last search. */
    public void resetSearch() {
        searchHits.clear();
    }

    /** Marks the page for redrawing after its layers changed. */
    public void refreshPage() {
        dirty = true;
        modified = true;
        redraw = true;
        previewDirty = true;
        cacheValid = false;
    }

    // ---------------------------------------------------------------- matrices

    /** The matrix the page is shown with in the panel manager (its own, changeable object). */
    public ShapeMatrix getShapeMatrix(PanelManager pm) {
        synchronized (matrices) {
            ShapeMatrix m = matrices.get(pm);
            if (m == null) {
                m = new ShapeMatrix();
                matrices.put(pm, m);
            }
            return m;
        }
    }

    public ShapeMatrix getMatrix(PanelManager pm) {
        return getShapeMatrix(pm);
    }

    public ShapeMatrix shapeMatrixFor(PanelManager pm) {
        return getShapeMatrix(pm);
    }

    public ShapeMatrix pageMatrix(PanelManager pm) {
        return getShapeMatrix(pm);
    }

    public ShapeMatrix getScreenMatrix(PanelManager pm) {
        return getShapeMatrix(pm);
    }

    /** The page's place on the screen of pm: its ShapeMatrix. */
    public ShapeMatrix getOffsetIn(PanelManager pm) {
        return getShapeMatrix(pm);
    }

    public ShapeMatrix getScreenOffset(PanelManager pm) {
        return getOffsetIn(pm);
    }

    public Rect getPageRect() {
        return new Rect(0, 0, (int) pageInfo.width, (int) pageInfo.height);
    }

    /** The page's area on the screen of the panel manager. */
    public Rect getPageRect(PanelManager pm) {
        return canvasRectToWindowPos(pm, getPageRect(), getShapeMatrix(pm));
    }

    /** Where the page's bitmap lies on the screen of pm: its ShapeMatrix (callers map rects with it). */
    public ShapeMatrix getBitmapRect(PanelManager pm) {
        return getShapeMatrix(pm);
    }

    /** A rect in page units to screen pixels under matrix. */
    public Rect canvasRectToWindowPos(PanelManager pm, Rect rect, ShapeMatrix matrix) {
        return new Rect((int) pm.toScreenPosX(rect.left, matrix), (int) pm.toScreenPosY(rect.top, matrix),
                (int) Math.ceil(pm.toScreenPosX(rect.right, matrix)),
                (int) Math.ceil(pm.toScreenPosY(rect.bottom, matrix)));
    }

    // ---------------------------------------------------------------- state flags

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            modified = true;
            previewDirty = true;
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void markChanged(boolean changed) {
        setChanged(changed);
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
        if (changed) {
            modified = true;
        }
    }

    public boolean isNeedSave() {
        return needSave;
    }

    public void setNeedSave(boolean needSave) {
        this.needSave = needSave;
    }

    public boolean isRedraw() {
        return redraw;
    }

    public void setRedraw(boolean redraw) {
        this.redraw = redraw;
    }

    public boolean isPreviewDirty() {
        return previewDirty;
    }

    public void setPreviewDirty(boolean previewDirty) {
        this.previewDirty = previewDirty;
    }

    public boolean hasCache() {
        return cacheValid;
    }

    public boolean isCacheValid() {
        return cacheValid;
    }

    public void setCacheValid(boolean cacheValid) {
        this.cacheValid = cacheValid;
    }

    public boolean hasBitmap() {
        return ready;
    }

    public boolean isBitmapReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isLoaded() {
        return loaded;
    }

    // ---------------------------------------------------------------- temp file

    public boolean hasTemp() {
        return temp != null && temp.exists();
    }

    public File getTemp() {
        return temp;
    }

    public void setTemp(File temp) {
        this.temp = temp;
    }

    /** A new empty file in the panel's temp folder for this page. */
    public File createTemp() throws IOException {
        File dir = new File(PanelManager.TEMP_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return File.createTempFile("page_" + pageInfo.id, PAGE_FILE_SUFFIX, dir);
    }

    // ---------------------------------------------------------------- load and save

    public boolean load() {
        return load(path);
    }

    /**
     * Reads the page file. A missing file leaves an empty page (a new page); a damaged material
     * or action is skipped. False when the file cannot be read at all.
     */
    public boolean load(String filePath) {
        if (filePath != null) {
            path = filePath;
        }
        if (path == null || !new File(path).exists()) {
            loaded = true;
            return false;
        }
        try {
            ByteArrayInput in = new ByteArrayInput(path);
            byte[] buf = new byte[4];
            if (Utils.readInputStreamInt(in, buf) != MAGIC) {
                XLog.error("not a page file: " + path);
                loaded = false;
                return false;
            }
            Utils.readInputStreamInt(in, buf); // format
            version = Utils.readInputStreamInt(in, buf);
            PageInfo read = PageInfo.parse(Utils.readInputStreamString(in));
            if (read != null) {
                setPageInfo(read);
            }
            PanelObjects.registerAll();
            List<Material> all = new ArrayList<>();
            int count = Utils.readInputStreamInt(in, buf);
            for (int i = 0; i < count; i++) {
                Object o = readEntry(in, true);
                if (o instanceof Material) {
                    all.add((Material) o);
                }
            }
            List<Action> actions = new ArrayList<>();
            if (in.available() > 0) {
                int actionCount = Utils.readInputStreamInt(in, buf);
                for (int i = 0; i < actionCount; i++) {
                    Object o = readEntry(in, false);
                    if (o instanceof Action) {
                        actions.add((Action) o);
                    }
                }
            }
            LayerHelper.applyLayer(this, all);
            for (Action action : actions) {
                action.page = this;
                action.linkMaterial(all);
            }
            for (Material m : all) {
                m.linkActions(actions);
            }
            actionRecorder.clear();
            actionRecorder.getHistory().actions.addAll(actions);
            actionRecorder.getHistory().index = actions.size();
            loaded = true;
            infoLoaded = true;
            dirty = false;
            modified = false;
            needSave = false;
            return true;
        } catch (Exception e) {
            XLog.error("load page " + path, e);
            loaded = false;
            return false;
        }
    }

    private Object readEntry(SerialInput in, boolean material) throws IOException {
        String name = Utils.readInputStreamString(in);
        int len = Utils.readInputStreamInt(in, new byte[4]);
        byte[] data = new byte[Math.max(0, len)];
        int off = 0;
        while (off < data.length) {
            int n = in.read(data, off, data.length - off);
            if (n < 0) {
                throw new IOException("page file ends early");
            }
            off += n;
        }
        Class<?> c = material ? PanelObjects.getDrawable(name) : PanelObjects.getAction(name);
        if (c == null) {
            XLog.error("unknown " + (material ? "material " : "action ") + name);
            return null;
        }
        try {
            ObjectSerializable o = (ObjectSerializable) create(c);
            if (o instanceof Material) {
                ((Material) o).setResPath(getResDir()); // an image finds its file in the note's folder
            }
            if (o == null || !o.readObject(new ByteArrayInput(data))) {
                XLog.error("cannot read " + name);
                return null;
            }
            return o;
        } catch (Exception e) {
            XLog.error("read " + name, e);
            return null;
        }
    }

    private Object create(Class<?> c) throws Exception {
        try {
            Constructor<?> ctor = c.getConstructor(PanelManager.class);
            return ctor.newInstance(panelManager);
        } catch (NoSuchMethodException e) {
            Object o = c.getConstructor().newInstance();
            if (o instanceof Action) {
                ((Action) o).setPanelManager(panelManager);
            }
            return o;
        }
    }

    private static void writeEntry(SerialOutput out, String name, ObjectSerializable o, ByteArrayOutput data)
            throws IOException {
        data.reset();
        if (!o.writeObject(data)) {
            data.reset(); // an empty entry keeps the count right; it is skipped on load
        }
        Utils.writeOutputStreamString(out, name);
        byte[] bytes = data.toByteArray();
        Utils.writeToStream(bytes.length, out);
        out.write(bytes);
    }

    /**
     * Copies the page file src to dst; with newId the copy's page info gets that id (the rest of
     * the file is copied as it is).
     */
    public static boolean copyFile(String src, String dst, String newId) {
        File tmp = new File(dst + ".tmp");
        try {
            if (newId == null) {
                Utils.copyFile(new File(src), tmp);
            } else {
                ByteArrayInput in = new ByteArrayInput(src);
                byte[] buf = new byte[4];
                if (Utils.readInputStreamInt(in, buf) != MAGIC) {
                    return false;
                }
                int format = Utils.readInputStreamInt(in, buf);
                int version = Utils.readInputStreamInt(in, buf);
                PageInfo info = PageInfo.parse(Utils.readInputStreamString(in));
                if (info == null) {
                    return false;
                }
                info.id = newId;
                byte[] rest = new byte[in.available()];
                int off = 0;
                while (off < rest.length) {
                    int n = in.read(rest, off, rest.length - off);
                    if (n <= 0) {
                        break;
                    }
                    off += n;
                }
                SerialOutput out = new NoteDeserializer(tmp.getAbsolutePath());
                try {
                    Utils.writeToStream(MAGIC, out);
                    Utils.writeToStream(format, out);
                    Utils.writeToStream(version, out);
                    Utils.writeOutputStreamString(out, Utils.gsonToString(info));
                    out.write(rest, 0, off);
                } finally {
                    out.close();
                }
            }
            File file = new File(dst);
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + dst);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp);
            }
            return true;
        } catch (Exception e) {
            XLog.error("copy page " + src, e);
            tmp.delete();
            return false;
        }
    }

    /** Writes the page to its file; false when it has no file or writing failed. */
    public boolean save() {
        if (path == null) {
            return false;
        }
        if (!loaded && new File(path).exists()) {
            // Never loaded: the file on disk is still the page.
            return true;
        }
        PanelObjects.registerAll();
        List<Material> all = LayerHelper.flatMaterials(this);
        LayerHelper.syncLayerInfos(this);
        dirty = false; // an edit made while the page is written marks it again for the next save
        modified = false;
        needSave = false;
        pageInfo.materialSize = all.size();
        File file = new File(path);
        File tmp = new File(path + ".tmp");
        try {
            SerialOutput out = new NoteDeserializer(tmp.getAbsolutePath());
            try {
                ByteArrayOutput data = new ByteArrayOutput();
                Utils.writeToStream(MAGIC, out);
                Utils.writeToStream(FORMAT, out);
                Utils.writeToStream(version, out);
                Utils.writeOutputStreamString(out, Utils.gsonToString(pageInfo));
                List<Material> kept = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (Material m : all) {
                    String name = PanelObjects.getDrawableName(m.getClass());
                    if (!name.isEmpty()) {
                        kept.add(m);
                        names.add(name);
                    }
                }
                Utils.writeToStream(kept.size(), out);
                for (int i = 0; i < kept.size(); i++) {
                    writeEntry(out, names.get(i), kept.get(i), data);
                }
                List<Action> actions = new ArrayList<>();
                List<String> actionNames = new ArrayList<>();
                for (Action a : actionRecorder.getHistory().actions) {
                    String name = PanelObjects.getActionName(a.getClass());
                    if (!name.isEmpty()) {
                        actions.add(a);
                        actionNames.add(name);
                    }
                }
                Utils.writeToStream(actions.size(), out);
                for (int i = 0; i < actions.size(); i++) {
                    writeEntry(out, actionNames.get(i), actions.get(i), data);
                }
            } finally {
                out.close();
            }
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + path);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp);
            }
            return true;
        } catch (Exception e) {
            XLog.error("save page " + path, e);
            tmp.delete();
            modified = true;
            return false;
        }
    }

    /**
     * Writes the page when it changed, then frees the materials and forgets them; the page is
     * loaded again on its next use.
     */
    public void release() {
        if (modified) {
            save();
        }
        for (PageLayer layer : layers) {
            for (Material m : layer.materials) {
                m.free();
            }
            layer.materials.clear();
        }
        layers.clear();
        layers.add(new PageLayer());
        searchHits.clear();
        if (documentPage != null) {
            documentPage.release();
            documentPage = null;
        }
        loaded = false;
        ready = false;
        cacheValid = false;
    }
}
