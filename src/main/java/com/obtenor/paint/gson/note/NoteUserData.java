/*
 * Holds one user's preferences for the notebook and drawing screens as a mutable bean, with every
 * field carrying its default inline, so a fresh instance is already a complete default
 * configuration. The nested Pen, ShapeInfo, TextInfo and HwAi classes hold per-tool settings. The
 * outer class keeps a list of Pen objects addressed by PanelManager.PenType values, plus custom
 * color lists that Pen resolves its indexes against. Beyond plain access, the logic lives in Pen's
 * index arithmetic, getPen's lookup, getPressureSensitivity's clamping, getDid's lazily created
 * identifier, setPath's prefix filter and the cloud credential methods built on StringCipher. The
 * Gson SerializedName annotation marks the class as a JSON model. When Gson builds it through the
 * implicit no-argument constructor, keys absent from the JSON keep these inline defaults.
 */
package com.obtenor.paint.gson.note;

import android.graphics.Color;

import com.britefen.net.Security;
import com.britefen.net.StringCipher;
import com.google.gson.annotations.SerializedName;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoteUserData {
    /** Id of the MultiText material the jump button leads to; -1 when hidden. */
    public int linkerId = -1;

    /**
     * Restores the -1 sentinel, the same value a fresh instance starts with.
     */
    public void hideLinkerId() {
        linkerId = -1;
    }

    /**
     * setPath only stores values that begin with PanelManager.NOTE_FILE_DIR; the getter returns
     * whatever is stored.
     */
    private String path = "";
    private int backgroundColor = Color.WHITE;
    /**
     * Stores the ordinal of a BackgroundType, not its name, so inserting or reordering constants
     * in BackgroundType changes which type a saved number refers to; the default is the position
     * of the line constant.
     */
    private int backgroundMode = BackgroundType.line.ordinal();
    private int backgroundDensity = 35;
    private int backgroundItemPosition = 0;
    private int eraseSize = 12;
    /**
     * eraseMode, penButtonEraseMode and penPressureEraseMode are plain int codes that all default
     * to 1; this class defines no constants or range checks for them.
     */
    private int eraseMode = 1;
    private int penButtonEraseMode = 1;
    private int penPressureEraseMode = 1;
    private boolean eraseBack = false;
    private boolean enableDoubleClickZoom = true;
    /**
     * Stays empty until getDid first runs, which fills it from Utils.getUUID32 and keeps the
     * result.
     */
    private String did = "";
    private boolean click4Jump = true;
    private boolean launchBookshelf = false;
    private boolean showPageButtons = true;
    private boolean showPenMenu = true;
    private boolean hideToolBar = false;
    private boolean moveAnyWhere = true;
    private int penCurveLevel = 1;
    private boolean showCatalogInBookshelf = true;
    private boolean showTabs = true;
    private boolean simpleToolbar = false;
    private boolean hidePenToolbar = false;
    private boolean fixedPreview = false;
    private int disableGuestureMode = 0;
    private boolean showVisitedHistory = true;
    private boolean addPageAndSet = true;
    private boolean doubleClickForUndo = false;
    private boolean autoSyncNoteLatest = false;
    private boolean autoSyncNote = true;
    private boolean onlyAutoSyncWithWifi = true;
    private boolean beyondPaper = true;
    private boolean continousPages = true;
    private boolean addTemplateDefault = false;
    private boolean addDefaultPenColors = false;
    private boolean addDefaultBackgroundColors = false;
    /**
     * Three separate custom color lists. Pen.getColor takes its custom list as an argument, so the
     * caller, not this class, decides which list backs a pen's custom indexes.
     */
    private List<Integer> customColors = new ArrayList<>();
    private List<Integer> customBackgroundColors = new ArrayList<>();
    private List<Integer> customPenColors = new ArrayList<>();
    //Panel
    private int panelSwipeOrientation = 0;
    private int darkMode = -1;
    //cloud sync
    private String cloudUser = "";
    /**
     * cloudUser and cloudPwd hold exactly what their setters were given: raw text through
     * setCloudUser and setCloudPwd, or cipher text through the Encrypt setters. Nothing records
     * which form is stored, and the Decrypt getters always pass the stored value to
     * StringCipher.decrypt, so they pair with the Encrypt setters.
     */
    private String cloudPwd = "";
    private String cloudServer = "";
    private String cloudPath = "";
    private boolean fullScreen = false;
    private int handWriteMode = 0;
    private TextInfo textInfo = new TextInfo();
    /**
     * A public field with no accessor, unlike textInfo, so callers read, change and replace it
     * directly.
     */
    public HwAi hwAi = new HwAi();
    private boolean captureNotification = false;
    /**
     * Only stored here; incrementing and resetting the count happen in callers through
     * setOpenErrorCount.
     */
    private int openErrorCount = 0;
    /**
     * The two values used for selectedClick, which starts at SELECTED_CLICK_MENU; setSelectedClick
     * does not reject other integers.
     */
    public static final int SELECTED_CLICK_MENU = 0;
    public static final int SELECTED_CLICK_PAINT = 1;

    /**
     * Two flags read and written as public fields, with compactLines off and colorSplit on by
     * default.
     */
    public static class HwAi {
        public boolean compactLines = false;
        public boolean colorSplit = true;
    }

    /**
     * One tool's settings: a type, built-in color and width arrays with a selected index into
     * each, and drawing flags. colors and widths start null and must be set through setColors and
     * setWidths before any index-based method runs, because those methods read .length without a
     * null check. colorIndex spans two ranges. Below colors.length it selects a built-in color. At
     * or above it, it selects an entry in a custom color list that the caller passes in.
     */
    public static class Pen {
        /**
         * Pins the JSON key to "type", so renaming the Java field would still read and write the
         * same key in stored data.
         */
        @SerializedName("type")
        private PanelManager.PenType type = PanelManager.PenType.TYPE_STEEL_PEN;
        private int colorIndex = 0;
        private int widthIndex = 0;
        private int[] colors = null;
        private float[] widths = null;
        private int subType = 0;
        /**
         * Defaults to 120, lower than ShapeInfo's 255; setAlpha stores any int without clamping.
         */
        private int alpha = 120;
        private boolean markBottom = true;
        private boolean autoShape = false;

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public void setColorIndex(int colorIndex) {
            this.colorIndex = colorIndex;
        }

        /**
         * Converts a position in the custom list into the combined index by offsetting past the
         * built-in colors. With 5 built-in colors, custom position 2 becomes colorIndex 7. A
         * negative argument is not rejected and can land inside the built-in range.
         */
        public void setCustomColorIndex(int index) {
            this.colorIndex = colors.length + index;
        }

        /**
         * Inverse of setCustomColorIndex: colorIndex 7 with 5 built-in colors gives 2. While a
         * built-in color is selected the result is negative, so check isCustomColor first.
         */
        public int getCustomColorIndex() {
            return colorIndex - colors.length;
        }

        public int[] getColors() {
            return colors;
        }

        public void setColors(int[] colors) {
            this.colors = colors;
        }

        public PanelManager.PenType getType() {
            return type;
        }

        public void setType(PanelManager.PenType type) {
            this.type = type;
        }

        public int getWidthIndex() {
            return widthIndex;
        }

        public void setWidthIndex(int widthIndex) {
            this.widthIndex = widthIndex;
        }

        public float[] getWidths() {
            return widths;
        }

        public void setWidths(float[] widths) {
            this.widths = widths;
        }

        public int getSubType() {
            return subType;
        }

        public void setSubType(int subType) {
            this.subType = subType;
        }

        /**
         * True once colorIndex reaches the custom range. A negative colorIndex counts as built-in
         * here, even though getColor treats it as invalid and returns white.
         */
        public boolean isCustomColor() {
            return colorIndex >= colors.length;
        }

        /**
         * Resolves the selected color in three steps. A negative index gives white. An index past
         * the built-in array is shifted down by colors.length and looked up in customColors. Any
         * other index returns the built-in entry. With 4 built-in colors and colorIndex 6, a
         * custom list of size 3 yields customColors.get(2), while a list of size 2 falls back to
         * white.
         */
        public int getColor(List<Integer> customColors) {
            if (colorIndex < 0) {
                return Color.WHITE;
            }
            if (colorIndex >= colors.length) {
                int index = colorIndex - colors.length;
                if (index < 0 || index >= customColors.size()) {
                    return Color.WHITE;
                }
                return customColors.get(index);
            }
            return colors[colorIndex];
        }

        /**
         * Same resolution as getColor(List) for any index in the combined range, without touching
         * colorIndex. customColors is only read once the index passes the built-in range.
         */
        public int getColor(int index, List<Integer> customColors) {
            if (index < 0) {
                return Color.WHITE;
            } else if (index >= colors.length) {
                index = index - colors.length;
                if (index < 0 || index >= customColors.size()) {
                    return Color.WHITE;
                }
                return customColors.get(index);
            } else {
                return colors[index];
            }
        }

        /**
         * Overwrites the selected built-in color in place. When the selection is negative or in
         * the custom range it does nothing, so editing a custom color has to go through the custom
         * list itself. setColors keeps the array reference it was given, so the caller's array
         * sees this write too.
         */
        public void setColor(int color) {
            if (colorIndex >= 0 && colorIndex < colors.length) {
                colors[colorIndex] = color;
            }
        }

        /**
         * Same bounds rule as setColor(int) for an explicit position; positions in the custom
         * range are ignored without error.
         */
        public void setColor(int index, int color) {
            if (index >= 0 && index < colors.length) {
                colors[index] = color;
            }
        }

        /**
         * Any out-of-range index returns the fallback width 2 instead of throwing. With an empty
         * widths array, every index falls back this way.
         */
        public float getWidth(int widthIndex) {
            if (widthIndex < 0 || widthIndex >= widths.length) {
                return 2;
            } else {
                return widths[widthIndex];
            }
        }

        /**
         * Applies the same fallback of 2 to the stored widthIndex.
         */
        public float getWidth() {
            if (widthIndex < 0 || widthIndex >= widths.length) {
                return 2;
            } else {
                return widths[widthIndex];
            }
        }

        /**
         * Writes into widths in place. An out-of-range widthIndex makes this a silent no-op, so
         * the fallback width 2 reported by getWidth is never stored back into the array.
         */
        public void setWidth(float width) {
            if (widthIndex >= 0 && widthIndex < widths.length) {
                widths[widthIndex] = width;
            }
        }

        /**
         * Same bounds rule as setWidth(float) for an explicit position.
         */
        public void setWidth(int index, float width) {
            if (index >= 0 && index < widths.length) {
                widths[index] = width;
            }
        }

        public boolean isMarkBottom() {
            return markBottom;
        }

        public void setMarkBottom(boolean markBottom) {
            this.markBottom = markBottom;
        }

        public boolean isAutoShape() {
            return autoShape;
        }

        public void setAutoShape(boolean autoShape) {
            this.autoShape = autoShape;
        }
    }

    /**
     * Shape drawing settings: a black stroke 3 wide at full alpha 255 by default. Every setter
     * stores its value unchecked.
     */
    public static class ShapeInfo {
        private int color = Color.BLACK;
        private float strokeWidth = 3;
        private int alpha = 255;
        private boolean independent = false;

        public void setColor(int color) {
            this.color = color;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public int getColor() {
            return color;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public boolean isIndependent() {
            return independent;
        }

        public void setIndependent(boolean independent) {
            this.independent = independent;
        }
    }

    /**
     * Text style defaults: no bold, italic or underline, black at size 38, no extra line spacing
     * and a Color.TRANSPARENT under-color. Every setter stores its value unchecked.
     */
    public static class TextInfo {
        private boolean bold = false;
        private boolean italic = false;
        private boolean underline = false;
        private String font = "";
        private int color = Color.BLACK;
        private int size = 38;
        private float spacingAdd = 0;
        private int textUnderColor = Color.TRANSPARENT;

        public boolean isBold() {
            return bold;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public void setItalic(boolean italic) {
            this.italic = italic;
        }

        public boolean isUnderline() {
            return underline;
        }

        public void setUnderline(boolean underline) {
            this.underline = underline;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getFont() {
            return font;
        }

        public void setFont(String font) {
            this.font = font;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public float getSpacingAdd() {
            return spacingAdd;
        }

        public void setSpacingAdd(float spacingAdd) {
            this.spacingAdd = spacingAdd;
        }

        public int getTextUnderColor() {
            return textUnderColor;
        }

        public void setTextUnderColor(int textUnderColor) {
            this.textUnderColor = textUnderColor;
        }
    }

    //Cloud sync
    public String getCloudUser() {
        return cloudUser;
    }

    public void setCloudUser(String cloudUser) {
        this.cloudUser = cloudUser;
    }

    /**
     * Stores only the cipher text that StringCipher.encrypt produces under the given key; the
     * plain value is not kept, so reading it back needs getCloudUserDecrypt.
     */
    public void setCloudUserEncrypt(String cloudUser, Security.Keys.ServerKey key) {
        this.cloudUser = StringCipher.Companion.encrypt(cloudUser, key);
    }

    /**
     * Builds a fresh ServerKey from the current cloudServer instead of taking a key as a
     * parameter. The key used therefore depends on what cloudServer holds when this runs, so
     * setCloudServer has to come before it.
     */
    public String getCloudUserDecrypt() {
        Security.Keys.ServerKey key = new Security.Keys.ServerKey(cloudServer,"");
        return StringCipher.Companion.decrypt(cloudUser, key);
    }

    public String getCloudPwd() {
        return cloudPwd;
    }

    public void setCloudPwd(String cloudPwd) {
        this.cloudPwd = cloudPwd;
    }

    /**
     * Mirrors setCloudUserEncrypt for the password.
     */
    public void setCloudPasswordEncrypt(String cloudPwd, Security.Keys.ServerKey key) {
        this.cloudPwd = StringCipher.Companion.encrypt(cloudPwd, key);
    }

    /**
     * Mirrors getCloudUserDecrypt. It also derives its key from cloudServer at call time, so user
     * and password are always decrypted with the same key.
     */
    public String getCloudPasswordDecrypt() {
        Security.Keys.ServerKey key = new Security.Keys.ServerKey(cloudServer,"");
        return StringCipher.Companion.decrypt(cloudPwd, key);
    }

    public String getCloudServer() {
        return cloudServer;
    }

    /**
     * Besides naming the server, this value feeds the key that both Decrypt getters build, so
     * changing it changes how the stored credentials are read.
     */
    public void setCloudServer(String cloudServer) {
        this.cloudServer = cloudServer;
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }

    //Panel
    private boolean hvO = true;
    /**
     * The hv group is three flag-and-coordinate values per variant, defaulting to true, 0, 100 and
     * true, 0, 120. Their setters follow just below, and their getters sit further down the class.
     */
    private float hvX = 0;
    private float hvY = 100;
    private boolean hvVO = true;
    private float hvVX = 0;
    private float hvVY = 120;
    private boolean showBookshelfMoreMenu = true;

    /**
     * Indexed by PanelManager.PenType.toValue(), so the list order must line up with those values;
     * getPen returns null for any type whose value falls outside the list. The field is public and
     * is also exposed through getPens and setPens.
     */
    public List<Pen> pens = new ArrayList<>();
    private int penIndex = 0;

    /**
     * Independent of Pen.autoShape. This outer flag defaults to true while each Pen's starts
     * false, and neither one reads the other.
     */
    private boolean autoShape = true;
    //pen
    private boolean stylusMode = false;
    private boolean pressureErase = false;
    /**
     * Defaults to 0.45f and, unlike pressureSensitivity, is returned without clamping.
     */
    private float pressureEraseThreshold = 0.45f;

    public PenBoxData getPenBoxData() {
        return penBoxData;
    }

    public void setPenBoxData(PenBoxData penBoxData) {
        this.penBoxData = penBoxData;
    }

    /**
     * Starts as a new PenBoxData, so getPenBoxData returns null only after setPenBoxData has been
     * given null.
     */
    private PenBoxData penBoxData = new PenBoxData();
    private boolean showPenBox = true;
    private boolean penBoxToEdge = false;
    private boolean doublePage = false;
    private boolean showPreviewOnRight = false;
    private float bookScale = 1;
    private float pageScale = 1;
    private boolean pressureSize = false;
    private float pagePosX = 0.95f;
    private float pagePosY = 0.1f;

    private boolean lastImageLib = false;
    private String lastImageDir = "";
    private String lastPdfDir = "";
    private String lastNoteDir = "";
    private String lastExportImageDir = "";
    private String lastExportPdfDir = "";
    private float lateralMovementResistance = 0.1f;
    private String searchHome = "";
    /**
     * Copies Arrays.asList into an ArrayList so the list can grow and shrink; a bare Arrays.asList
     * result would throw UnsupportedOperationException on add or remove. Both toolbar lists start
     * with the single entry addPage.
     */
    private List<String> toolbars = new ArrayList<>(Arrays.asList("addPage"));

    /**
     * A distinct list instance from toolbars by default, so editing one leaves the other
     * unchanged.
     */
    private List<String> htoolbars = new ArrayList<>(Arrays.asList("addPage"));

    public void setHvO(boolean hvO) {
        this.hvO = hvO;
    }

    public void setHvX(float hvX) {
        this.hvX = hvX;
    }

    public void setHvY(float hvY) {
        this.hvY = hvY;
    }

    public void setHvVO(boolean hvVO) {
        this.hvVO = hvVO;
    }

    public void setHvVX(float hvVX) {
        this.hvVX = hvVX;
    }

    public void setHvVY(float hvVY) {
        this.hvVY = hvVY;
    }

    public void setShowBookshelfMoreMenu(boolean showBookshelfMoreMenu) {
        this.showBookshelfMoreMenu = showBookshelfMoreMenu;
    }

    public boolean isShowBookshelfMoreMenu() {
        return showBookshelfMoreMenu;
    }

    private float minZoomPage = 0.2f;

    private float averageTouchSize = -1;
    private boolean volumeForPage = false;
    /**
     * This field and averageTouchSize both start at -1 and are stored and returned with no range
     * check.
     */
    private float zoomHeight = -1;
    public float getZoomHeight() {
        return zoomHeight;
    }

    public void setZoomHeight(float zoomHeight) {
        this.zoomHeight = zoomHeight;
    }

    private boolean autoBackupToLocal = true;
    private boolean turnOnPush = true;

    public float getAverageTouchSize() {
        return averageTouchSize;
    }

    public void setAverageTouchSize(float averageTouchSize) {
        this.averageTouchSize = averageTouchSize;
    }

    /**
     * These hold DoubleClickAction int codes. The three pen gesture settings default to SELECTION,
     * and the finger-tap settings below default to NONE. Their setters accept any int, so a code
     * that DoubleClickAction does not define is stored as given.
     */
    private int doubleClickPenFunction = DoubleClickAction.SELECTION;
    private int doubleClickHuaweiPen = DoubleClickAction.SELECTION;
    private int secondPenFunction = DoubleClickAction.SELECTION;
    private boolean doubleClickAndShow = true;
    private boolean autoCenter = false;
    private boolean showPenBoxWidth = true;

    public float getMinZoomPage() {
        return minZoomPage;
    }

    public void setMinZoomPage(float minZoomPage) {
        this.minZoomPage = minZoomPage;
    }

    private int fingerTap2 = DoubleClickAction.NONE;
    private int fingerTap3 = DoubleClickAction.NONE;
    private int fingerTap4 = DoubleClickAction.NONE;
    private boolean undoRedoRight = false;
    private boolean autoTranslate = false;
    private boolean longPressMenu = true;
    private boolean coverMark = false;
    private ShapeInfo shapeInfo = new ShapeInfo();
    private boolean useSpeedForPenCurve = false;
    private float pressureSensitivity = 0.5f;
    private boolean textSelectedMode = false;
    private boolean horizontalContinue = false;
    private boolean penDoubleClickLink = false;
    private boolean revertToEraseAllAfterWriting = true;
    private int selectType = 0;
    private boolean onlyEraseStroke = false;
    private boolean keepScreenOn = true;
    private boolean showPageIndex = true;
    /**
     * Declared as ArrayList rather than List, so setShapeColors and setShapeFillColors require
     * that concrete type. shapeColorIndex and shapeFillColorIndex are never checked against these
     * lists' sizes.
     */
    private ArrayList<Integer> shapeColors = new ArrayList<>();
    private ArrayList<Integer> shapeFillColors = new ArrayList<>();
    private int shapeColorIndex = 0;
    private int shapeFillColorIndex = 0;

    private int selectedClick = SELECTED_CLICK_MENU;

    private boolean isShowLayer = false;
    private boolean isSimpleLayers = false;

    private float layerX = 0.9f;
    private float layerY = 0.5f;

    /**
     * Returns the field's own list, so a caller that adds to or removes from it changes this
     * object's saved state without calling the setter.
     */
    public ArrayList<Integer> getShapeColors() {
        return shapeColors;
    }

    public void setShapeColors(ArrayList<Integer> shapeColors) {
        this.shapeColors = shapeColors;
    }

    public ArrayList<Integer> getShapeFillColors() {
        return shapeFillColors;
    }

    public void setShapeFillColors(ArrayList<Integer> shapeFillColors) {
        this.shapeFillColors = shapeFillColors;
    }

    public int getShapeColorIndex() {
        return shapeColorIndex;
    }

    public void setShapeColorIndex(int shapeColorIndex) {
        this.shapeColorIndex = shapeColorIndex;
    }

    public int getShapeFillColorIndex() {
        return shapeFillColorIndex;
    }

    public void setShapeFillColorIndex(int shapeFillColorIndex) {
        this.shapeFillColorIndex = shapeFillColorIndex;
    }

    public boolean isShowPageIndex() {
        return showPageIndex;
    }

    public void setShowPageIndex(boolean showPageIndex) {
        this.showPageIndex = showPageIndex;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    public boolean isOnlyEraseStroke() {
        return onlyEraseStroke;
    }

    public void setOnlyEraseStroke(boolean onlyEraseStroke) {
        this.onlyEraseStroke = onlyEraseStroke;
    }

    public boolean isRevertToEraseAllAfterWriting() {
        return revertToEraseAllAfterWriting;
    }

    public void setRevertToEraseAllAfterWriting(boolean revertToEraseAllAfterWriting) {
        this.revertToEraseAllAfterWriting = revertToEraseAllAfterWriting;
    }

    public boolean isPenDoubleClickLink() {
        return penDoubleClickLink;
    }

    public void setPenDoubleClickLink(boolean penDoubleClickLink) {
        this.penDoubleClickLink = penDoubleClickLink;
    }

    public boolean isHorizontalContinue() {
        return horizontalContinue;
    }

    public void setHorizontalContinue(boolean horizontalContinue) {
        this.horizontalContinue = horizontalContinue;
    }

    public boolean isTextSelectedMode() {
        return textSelectedMode;
    }

    public void setTextSelectedMode(boolean textSelectedMode) {
        this.textSelectedMode = textSelectedMode;
    }

    /**
     * Clamps the stored value into 0..1 and writes the clamped value back, so reading it also
     * repairs the field. A stored 1.3 becomes and returns 1; a stored -0.2 becomes 0.
     */
    public float getPressureSensitivity() {
        if (pressureSensitivity < 0) {
            pressureSensitivity = 0;
        }
        if (pressureSensitivity > 1) {
            pressureSensitivity = 1;
        }
        return pressureSensitivity;
    }

    /**
     * Does no clamping, so an out-of-range value stays in the field until the next
     * getPressureSensitivity call.
     */
    public void setPressureSensitivity(float pressureSensitivity) {
        this.pressureSensitivity = pressureSensitivity;
    }

    public boolean isUseSpeedForPenCurve() {
        return useSpeedForPenCurve;
    }

    public void setUseSpeedForPenCurve(boolean useSpeedForPenCurve) {
        this.useSpeedForPenCurve = useSpeedForPenCurve;
    }

    public ShapeInfo getShapeInfo() {
        return shapeInfo;
    }

    public void setShapeInfo(ShapeInfo shapeInfo) {
        this.shapeInfo = shapeInfo;
    }

    public boolean isCoverMark() {
        return coverMark;
    }

    public void setCoverMark(boolean coverMark) {
        this.coverMark = coverMark;
    }

    public int getDoubleClickHuaweiPen() {
        return doubleClickHuaweiPen;
    }

    public void setDoubleClickHuaweiPen(int doubleClickHuaweiPen) {
        this.doubleClickHuaweiPen = doubleClickHuaweiPen;
    }

    public boolean isLongPressMenu() {
        return longPressMenu;
    }

    public void setLongPressMenu(boolean longPressMenu) {
        this.longPressMenu = longPressMenu;
    }

    public boolean isAutoTranslate() {
        return autoTranslate;
    }

    public void setAutoTranslate(boolean autoTranslate) {
        this.autoTranslate = autoTranslate;
    }

    public boolean isUndoRedoRight() {
        return undoRedoRight;
    }

    public void setUndoRedoRight(boolean undoRedoRight) {
        this.undoRedoRight = undoRedoRight;
    }

    public int getFingerTap2() {
        return fingerTap2;
    }

    public void setFingerTap2(int fingerTap2) {
        this.fingerTap2 = fingerTap2;
    }

    public int getFingerTap3() {
        return fingerTap3;
    }

    public void setFingerTap3(int fingerTap3) {
        this.fingerTap3 = fingerTap3;
    }

    public int getFingerTap4() {
        return fingerTap4;
    }

    public void setFingerTap4(int fingerTap4) {
        this.fingerTap4 = fingerTap4;
    }

    public boolean isAutoCenter() {
        return autoCenter;
    }

    public void setAutoCenter(boolean autoCenter) {
        this.autoCenter = autoCenter;
    }

    public void setShowPenBoxWidth(boolean showPenBoxWidth) {
        this.showPenBoxWidth = showPenBoxWidth;
    }

    public boolean isShowPenBoxWidth() {
        return showPenBoxWidth;
    }

    public float getLateralMovementResistance() {
        return lateralMovementResistance;
    }

    public void setLateralMovementResistance(float lateralMovementResistance) {
        this.lateralMovementResistance = lateralMovementResistance;
    }

    public boolean isPressureSize() {
        return pressureSize;
    }

    public void setPressureSize(boolean pressureSize) {
        this.pressureSize = pressureSize;
    }

    public String getSearchHome() {
        return searchHome;
    }

    public void setSearchHome(String searchHome) {
        this.searchHome = searchHome;
    }

    public float getPageScale() {
        return pageScale;
    }

    public void setPageScale(float pageScale) {
        this.pageScale = pageScale;
    }

    public float getBookScale() {
        return bookScale;
    }

    public void setBookScale(float bookScale) {
        this.bookScale = bookScale;
    }

    public boolean isShowPreviewOnRight() {
        return showPreviewOnRight;
    }

    public void setShowPreviewOnRight(boolean showPreviewOnRight) {
        this.showPreviewOnRight = showPreviewOnRight;
    }

    public boolean isDoublePage() {
        return doublePage;
    }

    public void setDoublePage(boolean doublePage) {
        this.doublePage = doublePage;
    }

    public boolean isPenBoxToEdge() {
        return penBoxToEdge;
    }

    public void setPenBoxToEdge(boolean penBoxToEdge) {
        this.penBoxToEdge = penBoxToEdge;
    }

    public boolean isShowPenBox() {
        return showPenBox;
    }

    public void setShowPenBox(boolean showPenBox) {
        this.showPenBox = showPenBox;
    }

    public int getPenButtonEraseMode() {
        return penButtonEraseMode;
    }

    public void setPenButtonEraseMode(int penButtonEraseMode) {
        this.penButtonEraseMode = penButtonEraseMode;
    }

    public int getPenPressureEraseMode() {
        return penPressureEraseMode;
    }

    public void setPenPressureEraseMode(int penPressureEraseMode) {
        this.penPressureEraseMode = penPressureEraseMode;
    }

    public String getLastNoteDir() {
        return lastNoteDir;
    }

    public void setLastNoteDir(String lastNoteDir) {
        this.lastNoteDir = lastNoteDir;
    }

    public String getLastExportImageDir() {
        return lastExportImageDir;
    }

    public void setLastExportImageDir(String lastExportImageDir) {
        this.lastExportImageDir = lastExportImageDir;
    }

    public String getLastExportPdfDir() {
        return lastExportPdfDir;
    }

    public void setLastExportPdfDir(String lastExportPdfDir) {
        this.lastExportPdfDir = lastExportPdfDir;
    }

    public boolean isPressureErase() {
        return pressureErase;
    }

    public void setPressureErase(boolean pressureErase) {
        this.pressureErase = pressureErase;
    }

    public boolean isLastImageLib() {
        return lastImageLib;
    }

    public void setLastImageLib(boolean lastImageLib) {
        this.lastImageLib = lastImageLib;
    }

    public String getLastImageDir() {
        return lastImageDir;
    }

    public void setLastImageDir(String lastImageDir) {
        this.lastImageDir = lastImageDir;
    }

    public String getLastPdfDir() {
        return lastPdfDir;
    }

    public void setLastPdfDir(String lastPdfDir) {
        this.lastPdfDir = lastPdfDir;
    }

    public List<String> getHtoolbars() {
        return htoolbars;
    }

    public void setHtoolbars(List<String> htoolbars) {
        this.htoolbars = htoolbars;
    }

    public List<String> getToolbars() {
        return toolbars;
    }

    public void setToolbars(List<String> toolbars) {
        this.toolbars = toolbars;
    }

    public boolean isHvO() {
        return hvO;
    }

    public float getHvX() {
        return hvX;
    }

    public float getHvY() {
        return hvY;
    }

    public boolean isHvVO() {
        return hvVO;
    }

    public float getHvVX() {
        return hvVX;
    }

    public float getHvVY() {
        return hvVY;
    }

    public List<Pen> getPens() {
        return pens;
    }

    public void setPens(List<Pen> pens) {
        this.pens = pens;
    }

    /**
     * Returns 0, the first built-in color, when no Pen exists for the type, so a missing pen
     * cannot be told apart from a real index of 0.
     */
    public int getPenColorIndex(PanelManager.PenType type) {
        Pen pen = getPen(type);
        if (pen == null) {
            return 0;
        }
        return pen.getColorIndex();
    }

    /**
     * Uses the same fallback of 0 as getPenColorIndex when no Pen exists for the type.
     */
    public int getPenWidthIndex(PanelManager.PenType type) {
        Pen pen = getPen(type);
        if (pen == null) {
            return 0;
        }
        return pen.getWidthIndex();
    }

    /**
     * Uses type.toValue() directly as a list position. With three pens stored, a type whose value
     * is 3 or more, or negative, gives null instead of an IndexOutOfBoundsException. A null type
     * throws NullPointerException, because toValue is called on it.
     */
    public Pen getPen(PanelManager.PenType type) {
        int value = type.toValue();
        if (value < 0 || value >= pens.size()) {
            return null;
        }
        return pens.get(value);
    }

    public float getPagePosX() {
        return pagePosX;
    }

    public void setPagePosX(float pagePosX) {
        this.pagePosX = pagePosX;
    }

    public float getPagePosY() {
        return pagePosY;
    }

    public void setPagePosY(float pagePosY) {
        this.pagePosY = pagePosY;
    }

    public int getSecondPenFunction() {
        return secondPenFunction;
    }

    public void setSecondPenFunction(int secondPenFunction) {
        this.secondPenFunction = secondPenFunction;
    }

    public boolean isDoubleClickAndShow() {
        return doubleClickAndShow;
    }

    public void setDoubleClickAndShow(boolean doubleClickAndShow) {
        this.doubleClickAndShow = doubleClickAndShow;
    }

    public int getDoubleClickPenFunction() {
        return doubleClickPenFunction;
    }

    public void setDoubleClickPenFunction(int doubleClickPenFunction) {
        this.doubleClickPenFunction = doubleClickPenFunction;
    }

    public boolean isAutoShape() {
        return autoShape;
    }

    public void setAutoShape(boolean autoShape) {
        this.autoShape = autoShape;
    }

    /**
     * No check ties this index to pens.size(); a value past the end of the list is returned as
     * stored.
     */
    public int getPenIndex() {
        return penIndex;
    }

    public void setPenIndex(int penIndex) {
        this.penIndex = penIndex;
    }

    public boolean isStylusMode() {
        return stylusMode;
    }

    public void setStylusMode(boolean stylusMode) {
        this.stylusMode = stylusMode;
    }

    public float getPressureEraseThreshold() {
        return pressureEraseThreshold;
    }

    public void setPressureEraseThreshold(float pressureEraseThreshold) {
        this.pressureEraseThreshold = pressureEraseThreshold;
    }

    public int getOpenErrorCount() {
        return openErrorCount;
    }

    public void setOpenErrorCount(int openErrorCount) {
        this.openErrorCount = openErrorCount;
    }

    public boolean isCaptureNotification() {
        return captureNotification;
    }

    public void setCaptureNotification(boolean captureNotification) {
        this.captureNotification = captureNotification;
    }

    public TextInfo getTextInfo() {
        return textInfo;
    }

    public void setTextInfo(TextInfo textInfo) {
        this.textInfo = textInfo;
    }

    public int getHandWriteMode() {
        return handWriteMode;
    }

    public void setHandWriteMode(int handWriteMode) {
        this.handWriteMode = handWriteMode;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public int getDarkMode() {
        return darkMode;
    }

    public void setDarkMode(int darkMode) {
        this.darkMode = darkMode;
    }


    public boolean isOnlyAutoSyncWithWifi() {
        return onlyAutoSyncWithWifi;
    }

    public void setOnlyAutoSyncWithWifi(boolean onlyAutoSyncWithWifi) {
        this.onlyAutoSyncWithWifi = onlyAutoSyncWithWifi;
    }

    /**
     * The three custom color getters return the live lists, so changes made by callers persist in
     * this object without a setter call.
     */
    public List<Integer> getCustomPenColors() {
        return customPenColors;
    }

    public void setCustomPenColors(List<Integer> customPenColors) {
        this.customPenColors = customPenColors;
    }

    public List<Integer> getCustomColors() {
        return customColors;
    }

    public void setCustomColors(List<Integer> customColors) {
        this.customColors = customColors;
    }

    public List<Integer> getCustomBackgroundColors() {
        return customBackgroundColors;
    }

    public void setCustomBackgroundColors(List<Integer> customBackgroundColors) {
        this.customBackgroundColors = customBackgroundColors;
    }

    public boolean isAddTemplateDefault() {
        return addTemplateDefault;
    }

    public void setAddTemplateDefault(boolean addTemplateDefault) {
        this.addTemplateDefault = addTemplateDefault;
    }

    public boolean isContinousPages() {
        return continousPages;
    }

    public void setContinousPages(boolean continousPages) {
        this.continousPages = continousPages;
    }

    public boolean isBeyondPaper() {
        return beyondPaper;
    }

    public void setBeyondPaper(boolean beyondPaper) {
        this.beyondPaper = beyondPaper;
    }

    public boolean isAutoSyncNoteLatest() {
        return autoSyncNoteLatest;
    }

    public void setAutoSyncNoteLatest(boolean autoSyncNoteLatest) {
        this.autoSyncNoteLatest = autoSyncNoteLatest;
    }

    public boolean isAutoSyncNote() {
        return autoSyncNote;
    }

    public void setAutoSyncNote(boolean autoSyncNote) {
        this.autoSyncNote = autoSyncNote;
    }

    public boolean isDoubleClickForUndo() {
        return doubleClickForUndo;
    }

    public void setDoubleClickForUndo(boolean doubleClickForUndo) {
        this.doubleClickForUndo = doubleClickForUndo;
    }

    public boolean isAddPageAndSet() {
        return addPageAndSet;
    }

    public void setAddPageAndSet(boolean addPageAndSet) {
        this.addPageAndSet = addPageAndSet;
    }

    public boolean isShowVisitedHistory() {
        return showVisitedHistory;
    }

    public void setShowVisitedHistory(boolean showVisitedHistory) {
        this.showVisitedHistory = showVisitedHistory;
    }

    public int getDisableGuestureMode() {
        return disableGuestureMode;
    }

    public void setDisableGuestureMode(int disableGuestureMode) {
        this.disableGuestureMode = disableGuestureMode;
    }

    public boolean isFixedPreview() {
        return fixedPreview;
    }

    public void setFixedPreview(boolean fixedPreview) {
        this.fixedPreview = fixedPreview;
    }

    public boolean isHidePenToolbar() {
        return hidePenToolbar;
    }

    public void setHidePenToolbar(boolean hidePenToolbar) {
        this.hidePenToolbar = hidePenToolbar;
    }

    public boolean isSimpleToolbar() {
        return simpleToolbar;
    }

    public void setSimpleToolbar(boolean simpleToolbar) {
        this.simpleToolbar = simpleToolbar;
    }

    public boolean isShowTabs() {
        return showTabs;
    }

    public void setShowTabs(boolean showTabs) {
        this.showTabs = showTabs;
    }

    public boolean isShowCatalogInBookshelf() {
        return showCatalogInBookshelf;
    }

    public void setShowCatalogInBookshelf(boolean showCatalogInBookshelf) {
        this.showCatalogInBookshelf = showCatalogInBookshelf;
    }

    public int getPenCurveLevel() {
        return penCurveLevel;
    }

    public void setPenCurveLevel(int penCurveLevel) {
        this.penCurveLevel = penCurveLevel;
    }

    public boolean isMoveAnyWhere() {
        return moveAnyWhere;
    }

    public void setMoveAnyWhere(boolean moveAnyWhere) {
        this.moveAnyWhere = moveAnyWhere;
    }

    public boolean isHideToolBar() {
        return hideToolBar;
    }

    public void setHideToolBar(boolean hideToolBar) {
        this.hideToolBar = hideToolBar;
    }

    public boolean isShowPenMenu() {
        return showPenMenu;
    }

    public void setShowPenMenu(boolean showPenMenu) {
        this.showPenMenu = showPenMenu;
    }

    public boolean isShowPageButtons() {
        return showPageButtons;
    }

    public void setShowPageButtons(boolean showPageButtons) {
        this.showPageButtons = showPageButtons;
    }

    public boolean isLaunchBookshelf() {
        return launchBookshelf;
    }

    public void setLaunchBookshelf(boolean launchBookshelf) {
        this.launchBookshelf = launchBookshelf;
    }

    public boolean isClick4Jump() {
        return click4Jump;
    }

    public void setClick4Jump(boolean click4Jump) {
        this.click4Jump = click4Jump;
    }

    /**
     * Creates the identifier lazily. A null or empty did is replaced by Utils.getUUID32() and
     * kept, so later calls return the same value. Passing null or an empty string to setDid
     * therefore makes the next getDid generate a new identifier.
     */
    public String getDid() {
        if (did == null || did.isEmpty()) {
            did = Utils.getUUID32();
        }

        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public boolean isEnableDoubleClickZoom() {
        return enableDoubleClickZoom;
    }

    public void setEnableDoubleClickZoom(boolean enableDoubleClickZoom) {
        this.enableDoubleClickZoom = enableDoubleClickZoom;
    }

    public boolean isEraseBack() {
        return eraseBack;
    }

    public void setEraseBack(boolean eraseBack) {
        this.eraseBack = eraseBack;
    }

    public int getPanelSwipeOrientation() {
        return panelSwipeOrientation;
    }

    public void setPanelSwipeOrientation(int panelSwipeOrientation) {
        this.panelSwipeOrientation = panelSwipeOrientation;
    }

    public String getPath() {
        return path;
    }

    /**
     * A value that fails the check is dropped silently and the previous path stays. A null
     * argument throws NullPointerException from startsWith.
     */
    public void setPath(String path) {
        // Only paths inside the note directory are accepted
        if (path.startsWith(PanelManager.NOTE_FILE_DIR)) {
            this.path = path;
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Returns the raw stored ordinal; a value outside BackgroundType's range is returned as is,
     * because this class does not validate it.
     */
    public int getBackgroundMode() {
        return backgroundMode;
    }

    /**
     * Expects a BackgroundType ordinal, matching how the field's default is built; no range check
     * is made.
     */
    public void setBackgroundMode(int backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public int getBackgroundDensity() {
        return backgroundDensity;
    }

    public void setBackgroundDensity(int backgroundDensity) {
        this.backgroundDensity = backgroundDensity;
    }

    public int getBackgroundItemPosition() {
        return backgroundItemPosition;
    }

    public void setBackgroundItemPosition(int backgroundItemPosition) {
        this.backgroundItemPosition = backgroundItemPosition;
    }

    public int getEraseSize() {
        return eraseSize;
    }

    public void setEraseSize(int eraseSize) {
        this.eraseSize = eraseSize;
    }

    public int getEraseMode() {
        return eraseMode;
    }

    public void setEraseMode(int eraseMode) {
        this.eraseMode = eraseMode;
    }

    public boolean isAddDefaultPenColors() {
        return addDefaultPenColors;
    }

    public void setAddDefaultPenColors(boolean addDefaultPenColors) {
        this.addDefaultPenColors = addDefaultPenColors;
    }

    public boolean isAddDefaultBackgroundColors() {
        return addDefaultBackgroundColors;
    }

    public void setAddDefaultBackgroundColors(boolean addDefaultBackgroundColors) {
        this.addDefaultBackgroundColors = addDefaultBackgroundColors;
    }

    public boolean isAutoBackupToLocal() {
        return autoBackupToLocal;
    }

    public void setAutoBackupToLocal(boolean autoBackupToLocal) {
        this.autoBackupToLocal = autoBackupToLocal;
    }

    public boolean isTurnOnPush() {
        return turnOnPush;
    }

    public void setTurnOnPush(boolean turnOnPush) {
        this.turnOnPush = turnOnPush;
    }

    public boolean isVolumeForPage() {
        return volumeForPage;
    }

    public void setVolumeForPage(boolean volumeForPage) {
        this.volumeForPage = volumeForPage;
    }

    public int getSelectType() {
        return selectType;
    }

    public void setSelectType(int selectType) {
        this.selectType = selectType;
    }

    public int getSelectedClick() {
        return selectedClick;
    }

    public void setSelectedClick(int selectedClick) {
        this.selectedClick = selectedClick;
    }

    public boolean isShowLayer() {
        return isShowLayer;
    }

    public void setShowLayer(boolean showLayer) {
        isShowLayer = showLayer;
    }

    public boolean isSimpleLayers() {
        return isSimpleLayers;
    }

    public void setSimpleLayers(boolean simpleLayers) {
        isSimpleLayers = simpleLayers;
    }

    /**
     * layerX and layerY default to 0.9 and 0.5 and are stored without bounds checks, like the
     * other position values in this class.
     */
    public float getLayerX() {
        return layerX;
    }

    public void setLayerX(float layerX) {
        this.layerX = layerX;
    }

    public float getLayerY() {
        return layerY;
    }

    public void setLayerY(float layerY) {
        this.layerY = layerY;
    }

    /** Page preview list style (NotePageAdapater.PAGE_STYLE_*), picked in the preview menu. */
    private int pagePreviewStyle = 0;
    /** Tablet style of the page preview: the preview style dialog spans the full width and stays open. */
    private boolean tabletStyle = false;

    public int getPagePreviewStyle() {
        return pagePreviewStyle;
    }

    public void setPagePreviewStyle(int pagePreviewStyle) {
        this.pagePreviewStyle = pagePreviewStyle;
    }

    public boolean isTabletStyle() {
        return tabletStyle;
    }

    public void setTabletStyle(boolean tabletStyle) {
        this.tabletStyle = tabletStyle;
    }
}
