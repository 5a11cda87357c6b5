/*
 * Base type for drawables on the panel, holding an id, selection and validity state, colours, an
 * angle, a resource path, attached actions and transform state. Transforms are kept as a list of
 * ShapeMatrix steps. doTransform and undoTransform push or pop a step, and resetMoveMatrix folds
 * the base matrix and every step into one move matrix. Serialization writes a header of version,
 * id and angle that subclasses extend by calling super first. Many capability queries return fixed
 * defaults for subclasses to override, and the panel manager is held only through a weak
 * reference.
 */
package com.obtenor.paint.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.serializable.MaterialMatrix;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import com.itextpdf.text.pdf.PdfContentByte;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Stack;

public abstract class Material implements Serializable, ObjectSerializable {
    private static final long serialVersionUID = 20181225L;
    /***** 用于内部的版本跟踪 *****/
    int readVersionUID = 0;

    //状态 静态定义
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_SELECTED = 1;
    public static final int STATUS_UNVALID = 2;

    //最大移动缩放倍数
    public final static float MAX_SCALE = 3f;

    /** 增加类别 */
    public static final int TYPE_FILL = 0;
    public static final int TYPE_STROKE = 1;

    /** 增加模式 */
    public static final int MODE_FILL = 0;
    public static final int MODE_STROKE = 1;

    public int index = 0;

    /** 素材编号 */
    private int mId = -1;

    /**
     * valid and unvalid save and restore this value through mHistoryStatus.
     */
    protected int status = Material.STATUS_NORMAL;

    /***** 自身的状态 ******/
    private boolean mSelected = false;

    /** 变换的参数 */
    protected float angle = 0f;

    /** 增加对图形色彩的变化 */
    private int mColour;
    private int mFillColour;

    //是否立即绘制
    private boolean immediate = true;
    private boolean drawImmediate = false;

    /** store cumulative transform matrix */
    private Matrix mMoveMatrix = null;
    /**
     * The starting point of the composed move matrix; setMoveMatrix loads it from a stream.
     */
    protected Matrix mBaseMatrix = null;

    /** 记录能够反算的矩阵组 */
    private ArrayList<ShapeMatrix> mShapeMatrixs = null;

    /** 记录自身的矩阵 */
    protected MaterialMatrix mSelfMatrix = null;

    // 对偏移和伸缩的记录
    private ShapeMatrix mShapeMatrix = null;

    //记录图片、视频的地址
    private String resPath = "";

    private static float selectedRadius = -1f;
    private static float selectedDxy = -1f;

    //撤销时使用
    private Stack<Integer> mHistoryStatus = null;

    private ArrayList<Action> actions;

    protected WeakReference<PanelManager> mManager = null;

    /**
     * mManager is still null here, so the id is generated with a null manager.
     */
    public Material() {
        setId(generateId(mManager == null ? null : mManager.get()));
    }
    public Material(PanelManager panelManager){
        mManager = new WeakReference<PanelManager>(panelManager);
        setId(generateId(mManager == null ? null : mManager.get()));
    }

    /**
     * The id is the current time shifted up 12 bits, with 12 random bits below it.
     */
    public static int generateId(PanelManager panelManager) {
        int id = 0;
        long t = Utils.currentTime();
        // 时间左移12位，低12位填随机数
        id = (int) (t << 12);

        Random rm = new Random();
        // Masking gives 0 to 4095, which fills the zeroed low 12 bits, so the addition acts as an
        // OR. For example, t = 5 gives 20480, and a random 7 makes the id 20487.
        id += rm.nextInt() & 0xFFF;
        return id;
    }

    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    /**
     * Drops the latest step added by doTransform and rebuilds the move matrix; does nothing when
     * no step is recorded.
     */
    public void undoTransform(ShapeMatrix sm) {
        List<ShapeMatrix> mlist = getShapeMatrixs();
        if (mlist.size() < 1)
            return;

        mlist.remove(mlist.size() - 1);

        getShapeMatrix().reset();
        resetMoveMatrix();
    }

    /**
     *
     * @param matrix 新增的矩阵关系
     */
    public void doTransform(ShapeMatrix matrix) {
        getShapeMatrix().reset();
        // A copy is stored so the caller can keep changing its own matrix.
        getShapeMatrixs().add(new ShapeMatrix(matrix));

        resetMoveMatrix();
    }

    /**
     * 构造总体矩阵
     */
    protected void resetMoveMatrix() {
        Matrix temp = new Matrix();
        Matrix matrix = getMoveMatrix();
        matrix.reset();
        if (mBaseMatrix == null) {
            mBaseMatrix = new Matrix();
        }

        List<ShapeMatrix> mlist = getShapeMatrixs();

        matrix.postConcat(mBaseMatrix);

        for (ShapeMatrix shapeMatrix : mlist) {
            temp.reset();
            temp.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
            // preScale makes the scale apply before the translation. With offset (10, 0) and scale
            // 2, the point (1, 1) becomes (2, 2) and then (12, 2).
            temp.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);

            matrix.postConcat(temp);
        }
    }

    /**
     * Writes the nine values of the composed move matrix as floats, in the order Matrix.getValues
     * returns them.
     */
    protected void saveMoveMatrix(SerialOutput output) throws IOException {
        //先存原始位置
        int length = 9;
        float[] values = new float[length];
        getMoveMatrix().getValues(values);
        for (int i = 0; i < length; ++i) {
            Utils.writeToStream(values[i], output);
        }
    }

    /**
     * Reads nine floats and loads them into both the base and the move matrix, so a later
     * resetMoveMatrix starts from the loaded transform.
     */
    protected void setMoveMatrix(SerialInput input) throws IOException {
        // 读数据的时候所有矩阵为整个矩阵，而不再含有偏移矩阵等其他信息了

        byte[] buf = new byte[4];
        int len = 9;

        float[] values = new float[len];
        for (int i = 0; i < len; ++i) {
            values[i] = Utils.readInputStreamFloat(input, buf);
        }

        if (mBaseMatrix == null) {
            mBaseMatrix = new Matrix();
        }
        mBaseMatrix.setValues(values);
        getMoveMatrix().setValues(values);
    }
    public Matrix matrix() {
        if (mSelfMatrix == null)
            mSelfMatrix = new MaterialMatrix();
        return mSelfMatrix;
    }

    /***** 判断素材是不是在选框之内有之外 *****/
    public boolean containInRect(Rect rect) {
        return rect.contains(rect());
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public abstract Rect rect();
    public abstract void transform(Matrix matrix);

    public abstract void transform(ShapeMatrix sm);

    public abstract void draw(Canvas canvas, ShapeMatrix offsetMatrix);

    public void drawToPdf(PdfContentByte canvas, float scale, ShapeMatrix offsetMatrix, Page page) {}

    public void free() {}

    public static void setSelectedPaint(Context context, Paint paint, int color) {
        setSelectedPaint(context, paint, color, false);
    }

    public static void setSelectedPaint(Context context, Paint paint, int color, boolean isTouch) {
    }

    public float getAndroidRotationAngle() {
        return angle;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float a) {
        angle = a;
    }

    public PanelManager getPanelManager() {
        return mManager == null ? null : mManager.get();
    }

    /***** 判断自身是否被选中 *****/
    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean flag) {
        mSelected = flag;
    }

    /***** 判断自身是否有效 *****/

    public boolean isValid() {
        return status != STATUS_UNVALID;
    }

    /**
     * The base getAlpha always returns 255, so this is false unless a subclass overrides getAlpha.
     */
    public boolean isMark() {
        return getAlpha() < 255;
    }

    public boolean isMulti() {
        return false;
    }

    public boolean isKeep() {
        return false;
    }

    public void setKeep(boolean keep) {
    }

    public void setMulti(boolean multi) {
    }

    public void setColor(int value) {
        mColour = value;
    }

    public int getColor() {
        return mColour;
    }

    public void setFillColor(int value) {
        mFillColour = value;
    }

    public int getFillColor() {
        return mFillColour;
    }

    public boolean isRotatable() {
        return false;
    }

    public void setRotatable(boolean value) {
    }

    /**
     * Pushes the current status before invalidating so that valid can undo it. Starting from
     * NORMAL, two unvalid calls push NORMAL and then UNVALID. The first valid then pops UNVALID
     * and the material stays invalid; the second pops NORMAL.
     */
    public void unvalid() {
        if (mHistoryStatus == null) {
            mHistoryStatus = new Stack<>();
        }
        mHistoryStatus.push(status);

        status = STATUS_UNVALID;
    }

    /**
     * With nothing to pop, the status falls back to STATUS_NORMAL.
     */
    public void valid() {
        if (mHistoryStatus == null) {
            mHistoryStatus = new Stack<>();
        }

        if (mHistoryStatus.size() > 0) {
            status = mHistoryStatus.pop();
        } else {
            status = STATUS_NORMAL;
        }
    }

    public boolean isImageType() {
        return false;
    }

    /**
     * 获得交叉区域
     *
     * @param x1 方框左上角x坐标
     * @param y1 方框左上角y坐标
     * @param x2 方框右下角x坐标
     * @param y2 方框右下角y坐标
     * @return 是否相交
     */
    public boolean isCross(float x1, float y1, float x2, float y2) {
        return false;
    }

    /**
     * 这个用于素材叠加覆盖的时候
     */
    public void setCover(boolean flag) {
    }

    public boolean isCover() {
        return false;
    }

    public void setCanCover(boolean flag) {
    }

    public boolean isBottom() {
        return false;
    }

    public void linkActions(List<Action> actions) {

    }

    public float getStrokeWidth() {
        return 0f;
    }

    /** Whether the material has an outline whose colour and width can change. */
    public boolean isStrokeable() {
        // With the base getStrokeWidth of 0 this is false unless a subclass reports a width.
        return isColorable() && getStrokeWidth() > 0;
    }

    /** Colour of the outline. */
    public int getStrokeColor() {
        return getColor();
    }

    /** Draws the material's area again after its look changed. */
    public void updateBitmap(PanelManager panelManager) {
        if (panelManager != null) {
            panelManager.reDrawWidthPadding(rect());
            panelManager.drawScreen();
        }
    }

    /** Whether the material is locked (see Image); a plain material never is. */
    public boolean isLocked() {
        return false;
    }

    /** The material's rect on the screen (view pixels); null without a panel. */
    public Rect getMarginRect() {
        PanelManager panelManager = getPanelManager();
        return panelManager == null ? null : panelManager.rectToScreenPos(rect());
    }

    public void setStrokeWidth(float value) {
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    /***** 判断是否在区域之内 *****/
    public boolean isInRegion(PanelManager panelManager, Region region) {
        return PanelUtils.regionContainsRect(region, rect());
    }

    //是否在移动的时候实时绘制
    public boolean isImmediate() {
        return immediate;
    }

    public void setImmediate(boolean flag) {
        immediate = flag;
    }

    /**
     * meInfo is not used here; the content is read exactly as readObject reads it.
     */
    public boolean readContentV2(SerialInput is, MaterialStorageInfoShort meInfo) throws IOException {
        return readObject(is);
    }

    /**
     * null signals a failed write and an empty string a successful one.
     */
    public String writeContent(SerialOutput os) throws IOException {
        if (!writeObject(os)) {
            return null;
        } else {
            return "";
        }
    }

    @Override
    public boolean readObject(SerialInput input) throws IOException {
        byte[] buf = new byte[4];
        readVersionUID = (int) Utils.readInputStreamInt(input, buf);
        // 读取 素材编号
        setId(Utils.readInputStreamInt(input, buf));

        if (readVersionUID > 20171226) {
            angle = Utils.readInputStreamFloat(input, buf); //角度
        }
        return true;
    }

    @Override
    public boolean writeObject(SerialOutput output) throws IOException {
        // The version written is always 20181225, which is above the threshold, so the angle is
        // always present when this data is read back.
        output.write(Utils.intToByteArray(20181225));
        output.write(Utils.intToByteArray(getId()));
        // 要直接保存为float
        output.write(Utils.floatToByte(angle));
        return true;
    }

    /**
     * 透明度设置
     **/
    public void setAlpha(int value) {
    }

    public int getAlpha() {
        return 255;
    }

    public boolean isColorable() {
        return true;
    }

    /**
     * 是否可填充
     */
    public boolean isFillable() {
        return false;
    }

    /**
     * 是否为所在区域
     */
    public boolean inMaterial(float x, float y) {
        // Casting truncates toward zero, so x = 3.9 is tested as 3.
        return rect().contains((int) x, (int) y);
    }

    /**
     * getActions and actions create and return the same lazily built list.
     */
    public ArrayList<Action> getActions() {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }

    public List<Action> actions() {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }

    public void addAction(Action action) {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        actions.add(action);
    }

    /**
     * 是否是可以覆盖的元素
     */
    public boolean isCanCover() {
        return true;
    }

    /**
     * 修改资源路径
     * @param newres 新资源路径
     * @return true:修改成功  false：失败
     */
    public boolean moveResPath(String newres) {return true;}

    /**
     * 不用传递Panel Manager
     *
     * @param rect
     * @return
     */
    public boolean intersect(Rect rect) {
        return false;
    }

    public boolean intersectRegion(Region region) {
        return false;
    }

    public boolean canDrawForScreenShot() {
        return true;
    }

    /**
     * These getters create their object on first use, so callers never receive null.
     */
    public ArrayList<ShapeMatrix> getShapeMatrixs() {
        if (mShapeMatrixs == null) {
            mShapeMatrixs = new ArrayList<>();
        }
        return mShapeMatrixs;
    }

    public ShapeMatrix getShapeMatrix() {
        if (mShapeMatrix == null) {
            mShapeMatrix = new ShapeMatrix();
        }
        return mShapeMatrix;
    }

    public Matrix getMoveMatrix() {
        if (mMoveMatrix == null) {
            mMoveMatrix = new Matrix();
        }
        return mMoveMatrix;
    }

    public void setPanelManager(PanelManager panelManager) {
        // Replaces the weak reference, so the material follows the new panel from then on.
        mManager = new WeakReference<>(panelManager);
    }

    public boolean isDrawImmediate() {
        return drawImmediate;
    }

    public void setDrawImmediate(boolean drawImmediate) {
        this.drawImmediate = drawImmediate;
    }

    @Override
    public String toString() {
        return super.toString() + ",id=" + getId();
    }
}
