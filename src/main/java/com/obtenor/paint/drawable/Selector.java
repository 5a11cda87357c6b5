/*
 * Keeps the current selection on a drawing panel: the selected Material list, their union frame in
 * image coordinates, and the touch trails (raw points, stroke path, touch path, lasso path) from
 * the selecting gesture. addTouchPoint builds the trails during a gesture, and drawSelectionTrail
 * paints the growing trail onto the manager's working canvas. findMaterialAt and
 * findMaterialsInLasso turn a finished gesture into hits on page materials, which addMaterial or
 * selectMaterials then add to the list and frame. draw paints the dashed frame and its handles and
 * stores their screen positions in handlePoints, and hitTest reads them back, so handle hits
 * depend on an earlier draw. The paints, dash effect, handle colour and icons are static and
 * shared by every instance.
 */
package com.obtenor.paint.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.obtenor.draw.SelectorType;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Material that stands for the selection itself; it ignores every transform call and is left out
 * of screenshots.
 */
public class Selector extends Material {

    /**
     * 是否显示选择后的Icon图标.
     */
    private boolean showIcons = true;

    /**
     * Union of the selected materials' rects in image coordinates. Only grows through unionBounds,
     * is rebuilt by updateBounds, and is emptied by clearSelection and reset2.
     */
    private Rect bounds = new Rect();
    /**
     * True when the selection is shown as a rectangular frame rather than as the dashed gesture
     * trail.
     */
    private boolean rectSelect = false;

    public Selector() {
    }

    /**
     * 构造一个选择对象
     *
     * @param pm 使用此选择对象的管理者.
     */
    public Selector(PanelManager pm) {
        // The manager is held only weakly; density is cached here and again in setPanelManager,
        // because draw multiplies handle sizes by it.
        super(pm);
        pm.getContext().getResources();
        mManager = new WeakReference<PanelManager>(pm);
        density = pm.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Stays 1 when the no-argument constructor is used, until setPanelManager is called.
     */
    private float density = 1;
    /**
     * Refreshed to the manager's current page by addMaterial and findMaterialsInLasso; cleared by
     * clearSelection.
     */
    private Page currentPage = null;
    /**
     * No duplicates, because addMaterial checks contains before adding.
     */
    private ArrayList<Material> materials = new ArrayList<Material>();

    /**
     * 选择时的触摸路径.
     */
    private transient Path strokePath = new Path();
    /**
     * Gets the same vertices as lassoPath. getTouchBounds, isTinySelection and isTransformVisible
     * measure this one, while findMaterialsInLasso uses lassoPath.
     */
    private transient Path touchPath = new Path();
    private transient Path lassoPath = new Path();
    /**
     * Smooths the gesture; strokePath is replaced by this helper's path on every touch sample.
     */
    private PathHelp pathHelper = new PathHelp(1);
    /**
     * Screen samples truncated to int. The first one is the point findMaterialAt tests, and the
     * count gates drawing and lasso search.
     */
    private transient List<Point> touchPoints = new ArrayList<Point>();

    /**
     * 绘制选择路径的画笔.
     */
    private static Paint selectPaint = new Paint();

    private static Paint borderPaint;
    /**
     * 选择路径的虚线效果
     */
    private static DashPathEffect dashEffect;

    /**
     * Opaque orange by default; drawHandle forces full alpha whatever value is set.
     */
    private static int handleColor;

    static {
        selectPaint.setColor(Color.rgb(64, 196, 255));
        selectPaint.setAntiAlias(true);
        selectPaint.setStrokeCap(Paint.Cap.ROUND);
        selectPaint.setColorFilter(null);
        selectPaint.setSubpixelText(true);
        selectPaint.setStrokeWidth(5.f);
        selectPaint.setStyle(Paint.Style.STROKE);

        // Copy of the select paint with alpha 112 out of 255, used for the selection frame.
        borderPaint = new Paint(selectPaint);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(112, 64, 196, 255));

        // With the stroke width of 5 set above, the dash pattern is 5 px on and 7.5 px off,
        // repeated, with phase 1.
        float len = selectPaint.getStrokeWidth();
        float space = len * 1.5f;
        dashEffect = new DashPathEffect(new float[]{len, space, len, space}, 1f);
        handleColor = 0xfffd6637;
    }

    public static void setSelectPaintColor(int color) {
        selectPaint.setColor(color);
    }

    public static void setBorderPaintColor(int color) {
        borderPaint.setColor(color);
    }

    /**
     * Draws one handle: an anti-aliased filled circle 5 dp in radius, then a white diamond whose
     * four points lie at half that radius from the centre.
     */
    private void drawHandle(Canvas canvas, float x, float y, int color) {
        PanelManager manager = getPanelManager();
        float size = Utils.dpiTopixel(manager.getContext(), 5);
        Paint paint = new Paint();
        // OR-ing in 0xff000000 makes the colour fully opaque; for example, 0x00fd6637 is drawn as
        // 0xfffd6637.
        paint.setColor(color | 0xff000000);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        canvas.drawCircle(x, y, size, paint);
        Path path = new Path();
        size /= 2;
        path.moveTo(x - size, y);
        path.lineTo(x, y - size);
        path.lineTo(x + size, y);
        path.lineTo(x, y + size);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    public static int getHandleColor() {
        return handleColor;
    }

    public static void setHandleColor(int color) {
        handleColor = color;
    }

    /**
     * Copies the values, so later changes to the caller's Rect do not move the frame.
     */
    public void setBounds(Rect bounds) {
        this.bounds.set(bounds);
    }

    public void setCurrentPage(Page currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * The selector is not transformed itself; the frame follows the materials through updateBounds
     * or setBounds.
     */
    @Override
    public void transform(Matrix m) {
    }

    @Override
    public void transform(ShapeMatrix sm) {

    }

    /**
     * Keeps the selection frame out of screenshots.
     */
    @Override
    public boolean canDrawForScreenShot() {
        return false;
    }

    @Override
    public void doTransform(ShapeMatrix sm) {
    }

    @Override
    public void undoTransform(ShapeMatrix sm) {
    }

    /**
     * 复制一份ShapeMatrix对象到本地.
     *
     * @param sm sm的引用对象.
     */
    public void copyShapeMatrix(ShapeMatrix sm) {
        // Copies the values into this material's own matrix rather than keeping the caller's
        // object.
        getShapeMatrix().set(sm);
    }

    /**
     * 设置是否为选择矩形框.
     *
     * @param is true为矩形方式选择
     */
    public void setRectSelect(boolean is) {
        rectSelect = is;
    }

    /**
     * 添加每一步触摸的点路径图.
     *
     * @param x 屏幕中的x坐标值.
     * @param y 屏幕中的y坐标值.
     * @param evt 触摸事件
     */
    public void addTouchPoint(float x, float y, MotionEvent evt) {
        // getAction keeps the pointer-index bits. A pointer down or up from a secondary pointer
        // has a value that differs from the plain constants, so it reaches default and adds no
        // segment.
        int touchmode = evt.getAction();
        touchPoints.add(new Point((int) x, (int) y));
        if (touchPoints.isEmpty()) {
            strokePath.rewind();
        }
        // The helper gets the action code too, so it can start or finish its smoothed path;
        // strokePath then points at the helper's path object.
        pathHelper.onTouch(x, y, touchmode);
        strokePath = pathHelper.getPath();

        strokePath = pathHelper.getPath();
        getPanelManager();
        // DOWN starts a subpath in both paths, MOVE and first-pointer events extend them, and UP
        // adds the last point and closes them, so the lasso is always a closed shape.
        switch (touchmode) {
            case MotionEvent.ACTION_DOWN:
                touchPath.moveTo(x, y);
                lassoPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touchPath.lineTo(x, y);
                touchPath.close();
                lassoPath.lineTo(x, y);
                lassoPath.close();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                touchPath.lineTo(x, y);
                lassoPath.lineTo(x, y);
                break;
            default:
                break;
        }
    }

    /**
     * 绘制选择内容.
     *
     * @param canvas  用于output
     * @param matrix 变换矩阵
     */
    @Override
    public void draw(Canvas canvas, ShapeMatrix matrix) {
        // Draws nothing unless the manager is in area-action mode, has a selection and allows
        // selector drawing.
        PanelManager manager = getPanelManager();
        // 仅在模式3且存在选择时绘制
        if (manager.getMode() != PanelManager.MODE_AREA_ACTION || !manager.isSelected())
            return;
        if (!manager.isDrawSelector()) {
            return;
        }

        /* 单个形状对象使用形状选择器 */
        if (shapeSelector == null) {
            // Created once and reused. A single ShapeTool that is a Bezier or circle, or that has
            // exactly two points, gets the shape selector's own handles instead of the frame.
            shapeSelector = new ShapeSelector(manager);
        }
        if (shapeSelector != null && materials.size() == 1) {
            Material mat = materials.get(0);
            if (mat instanceof ShapeTool) {
                if (mat instanceof BezierTool || mat instanceof CircleTool || ((ShapeTool) mat).pointSize() == 2) {
                    shapeSelector.draw(canvas, matrix);
                    return;
                }
            }
        }

        // New-style selection: a frame is drawn only in rect-select mode with materials, and this
        // branch always returns.
        if (!manager.isOldSelect()) {
            if (rectSelect && !materials.isEmpty()) {
                Rect r = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
                Matrix m = new Matrix();
                // Translate-then-preScale maps an image point p to p*scale - offset. For example,
                // left 100 with scaleX 2 and offsetX 50 gives 150. The two corners are mapped
                // separately and truncated to int.
                m.setTranslate(-matrix.offsetX, -matrix.offsetY);
                m.preScale(matrix.scaleX, matrix.scaleY);
                float[] ps = new float[] {r.left, r.top};
                m.mapPoints(ps);
                r.left = (int) ps[0];
                r.top = (int) ps[1];
                ps[0] = r.right;
                ps[1] = r.bottom;
                m.mapPoints(ps);
                r.right = (int) ps[0];
                r.bottom = (int) ps[1];
                // Sets the dash on the shared static border paint, so every later use of
                // borderPaint is dashed too.
                borderPaint.setPathEffect(dashEffect);
                Context con = manager.getContext();
                setSelectedPaint(con, borderPaint, borderPaint.getColor());
                List<Material> ms = manager.getSelectedMaterials();

                // 在转圈的Image上画选择框.
                if (ms.size() == 1 && ms.get(0) instanceof Image) {
                    Image image = (Image) ms.get(0);
                    if (image.getAngle() == 0) {
                        // The frame is drawn 1 px outside the mapped bounds on every side, so it
                        // does not cover the material's edge.
                        canvas.drawRect(r.left -1 , r.top - 1 , r.right + 1 , r.bottom + 1 , borderPaint);
                    } else {
                        // 在变换后的外矩形上考虑画选择框
                        List<PointF> points = image.getPolygonPoints(matrix);
                        Path path = new Path();
                        PointF ps2 = points.get(0);
                        path.moveTo(ps2.x, ps2.y);
                        ps2 = points.get(1);
                        path.lineTo(ps2.x, ps2.y);
                        ps2 = points.get(2);
                        path.lineTo(ps2.x, ps2.y);
                        ps2 = points.get(3);
                        path.lineTo(ps2.x, ps2.y);
                        path.close();
                        canvas.drawPath(path, borderPaint);
                    }
                } else {
                    canvas.drawRect(r.left -1 , r.top - 1 , r.right + 1 , r.bottom + 1 , borderPaint);
                }

                Paint p = new Paint();
                p.setAntiAlias(true);

                int w = r.width();
                int h = r.height();
                int w2 = w / 2, h2 = h / 2;
                int[][] points;

                // Read again; with no selected materials the frame stays but no handles are drawn.
                ms = manager.getSelectedMaterials();
                if (ms.isEmpty()) {
                    return;
                }
                // Handle radius is 6 dp in pixels. It is stored in a field because hitTest and
                // getHandleSize use the value from the most recent draw.
                handleSize = density * 6;
                // All eight handles are used unless the selection is exactly one MultiText.
                if (ms.size() != 1 || (ms.get(0) instanceof MultiText) == false) {
                    points = new int[][]{
                            {r.left , r.top   }, //0 左上
                            {r.left + w2,r.top   }, //1 中上
                            {r.right     ,r.top   }, //2 右上
                            {r.right     ,r.top +h2}, //3 中右
                            {r.right     ,r.bottom}, //4 右下
                            {r.left +w2,r.bottom}, //5 中下
                            {r.left , r.bottom}, //6 左下
                            {r.left , r.top +h2},  //7 左中
                    };
                    // Rows run clockwise from the top left (0 to 7), and hitTest maps each index
                    // to an edge code, so the order must stay in step with hitTest.
                    handlePoints = points;

                    // A middle handle is hidden when half the side is under three radii. At
                    // density 2 the radius is 12 and the limit 36, so a frame 60 px wide (half 30)
                    // loses its top and bottom middle handles.
                    if (w2 < handleSize * 3) {
                        handlePoints[1][0] = -1;
                        handlePoints[5][0] = -1;
                    }
                    if (h2 < handleSize * 3) {
                        handlePoints[7][0] = -1;
                        handlePoints[3][0] = -1;
                    }
                    for (int i = 0; i < handlePoints.length; i++) {
                        // An x of -1 marks a hidden handle. Any handle whose screen x is negative,
                        // such as one left of the view, is also skipped here and in hitTest.
                        if (handlePoints[i][0] >= 0) {
                            p.setColor(0xfffafafa);
                            p.setStyle(Paint.Style.FILL_AND_STROKE);
                            Rect r2 = new Rect();
                            r2.set((int) (handlePoints[i][0] - handleSize), (int) (handlePoints[i][1] - handleSize),
                                    (int) (handlePoints[i][0] + handleSize), (int) (handlePoints[i][1] + handleSize));
                            drawHandle(canvas, handlePoints[i][0], handlePoints[i][1], handleColor);
                        }
                    }
                } else {
                    // For one MultiText only the top-right and bottom-right entries stay live; the
                    // ninth row is inert because the check in hitTest skips it.
                    points = new int[][]{
                            {-1      ,-1   }, //0 左上
                            {-1,-1   }, //1 中上
                            {r.right     ,r.top   }, //2 右上
                            {-1,-1}, //3 中右
                            {r.right     ,r.bottom}, //4 右下
                            {-1,-1}, //5 中下
                            {-1 , -1}, //6 左下
                            {-1 , -1},  //7 左中
                            {-1 , -1},
                    };
                    handlePoints = points;
                    p.setColor(handleColor);
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setStrokeWidth(2);
                    int aw = (int) (handleSize * 0.8);
                    // The top-right handle is a double arrow spanning 0.8 radius either side of
                    // the corner. With radius 12, aw is 9, so it runs from right-9 to right+9.
                    drawArrow(canvas, r.right - aw, r.top, r.right + aw, r.top, p, matrix, handleSize);
                    Rect r2 = new Rect();
                    r2.set((int) (r.right - handleSize), (int) (r.bottom - handleSize),
                            (int) (r.right + handleSize), (int) (r.bottom + handleSize));
                    drawHandle(canvas, r.right, r.bottom, handleColor);
                }
            }
            return;
        }
        // Old-style selection with no frame yet: shows the dashed smoothed gesture trail while
        // points exist.
        if (!rectSelect) {
            if (touchPoints.size() < 1) {
                return;
            }
            Paint gDrawingPaint = new Paint(selectPaint);

            gDrawingPaint.setPathEffect(dashEffect);

            canvas.drawPath(strokePath, gDrawingPaint);
            return;
        }
        // Same image-to-screen mapping as above. This branch paints eight plain circles but does
        // not update handlePoints, so hitTest keeps the last stored handles.
        Rect r = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
        Matrix m = new Matrix();
        m.setTranslate(-matrix.offsetX, -matrix.offsetY);
        m.preScale(matrix.scaleX, matrix.scaleY);
        float[] ps = new float[] {r.left, r.top};
        m.mapPoints(ps);
        r.left = (int) ps[0];
        r.top = (int) ps[1];
        ps[0] = r.right;
        ps[1] = r.bottom;
        m.mapPoints(ps);
        r.right = (int) ps[0];
        r.bottom = (int) ps[1];
        borderPaint.setPathEffect(dashEffect);
        canvas.drawRect(r.left - 1, r.top - 1, r.right + 1, r.bottom + 1, borderPaint);

        Paint p = new Paint();
        p.setAntiAlias(true);
        int w = r.width();
        int h = r.height();
        int w2 = w / 2, h2 = h / 2;
        int[][] points;
        points = new int[][]{
                {r.left, r.top},  //表示左上
                {r.left + w2, r.top},  //表示中上
                {r.right, r.top},  //表示右上
                {r.right, r.top + h2},  //表示中右
                {r.right, r.bottom},  //表示右下
                {r.left + w2, r.bottom},  //表示中下
                {r.left, r.bottom},  //表示左下
                {r.left, r.top + h2}  //表示左中
        };
        for (int i = 0; i < 8; i++) {
            int j = 0;
            j = 0xfffafafa;
            p.setColor(j);
            p.setStyle(Paint.Style.FILL);
            canvas.drawCircle(points[i][0], points[i][1], density * 6, p);
        }

        // Icons sit in one row 10 px below the frame. Each later icon's x adds the widths of the
        // icons before it plus 10 px gaps, so those widths are read directly.
        if (showIcons) {
            if (startIcon != null) {
                canvas.drawBitmap(startIcon, r.left, r.bottom + 10, selectPaint);
            }
            if (middleIcon != null) {
                canvas.drawBitmap(middleIcon, r.left + startIcon.getWidth() + 10, r.bottom + 10, selectPaint);
            }
            if (endIcon != null) {
                canvas.drawBitmap(endIcon, r.left + startIcon.getWidth() + lastIcon.getWidth() + 10 + 10, r.bottom + 10, selectPaint);
            }
            if (lastIcon != null) {
                canvas.drawBitmap(lastIcon, r.left + endIcon.getWidth() + startIcon.getWidth() + lastIcon.getWidth() + 10 + 10 + 10, r.bottom + 10, selectPaint);
            }
        }
    }

    /**
     * 清除选择数据.
     */
    public void clearSelection() {
        // Full reset: the list, the frame, the trails, the page and the page index (to -1) all go,
        // unlike reset2.
        dirtyRect.setEmpty();
        touchPoints.clear();
        rectSelect = false;
        currentPage = null;
        setSelectedPageIndex(-1);
        bounds.setEmpty();
        strokePath.rewind();
        touchPath.rewind();
        lassoPath.rewind();
        materials.clear();
    }

    /**
     * 添加选择到选择列表中
     *
     * @param material 需要选择的对象.
     * @see #addMaterials(List) 添加多个选择对象
     */
    public void addMaterial(Material material) {
        // Duplicates are skipped, so the frame is unioned once per material; the current page is
        // refreshed even for a duplicate.
        if (!materials.contains(material)) {
            materials.add(material);
            unionBounds(material.rect());
        }
        PanelManager manager = getPanelManager();
        if (manager != null) {
            currentPage = manager.getCurrentPage();
        }
    }

    /**
     * 添加一组选择的对象到选择列表中.
     *
     * @param list Material对象的列表.
     * @see #addMaterial(Material) 添加单个选择对象
     */
    public void addMaterials(List<Material> list) {
        // Adds in list order through addMaterial, so every item gets the duplicate check and the
        // frame union.
        for (Material m : list) addMaterial(m);
    }


    /**
     * 将指定矩形合并到选择外框中.
     */
    protected void unionBounds(Rect r) {
        // Android's Rect.union takes r outright when bounds is empty and ignores an empty r, so
        // the first material sets the frame instead of unioning with (0,0,0,0).
        bounds.union(r);
    }

    /**
     * 根据选择对象更新选择外框的尺寸.
     */
    public void updateBounds() {
        // Rebuilt from an empty Rect, so unlike unionBounds the frame can shrink when materials
        // were removed.
        Rect it = new Rect();
        for (Material m : getMaterials()) {
            it.union(m.rect());
        }
        setBounds(it);
    }

    private int pageIndex = -1;

    /**
     * 取得被选择对象所在的页面.
     *
     * @return 被选择对象所在的页面下标值.
     */
    public int getSelectedPageIndex() {
        // Without a manager the stored index is returned. Outside continuous fixed-page mode, or
        // in single-page view, the manager's current page always wins. Otherwise the stored index
        // is used once it has been set to 0 or more.
        PanelManager manager = getPanelManager();
        if (manager == null) {
            return pageIndex;
        }

        if (!manager.isContinuousFixedPages() || manager.isSinglePageView()) {
            return manager.getCurrentPageIndex();
        }

        if (pageIndex < 0)
            return manager.getCurrentPageIndex();
        return pageIndex;
    }

    /**
     * 设置被选择对象所在页面的下标值.
     *
     * @param index 页面下标值
     */
    public void setSelectedPageIndex(int index) {
        pageIndex = index;
    }

    /**
     * 取得当前被选择的对象列表.
     *
     * @return 取得被选择的对象列表
     */
    public List<Material> getMaterials() {
        // Returns the live list; changes by the caller change the selection without updating the
        // frame.
        return materials;
    }

    /**
     * 清除被选择的对象列表.
     */
    public void clearMaterials() {
        materials.clear();
    }

    /**
     * Stays 1 until draw first computes it.
     */
    private float handleSize = 1; // 圆圈半径
    /**
     * 选择外框的选择点的坐标.
     */
    private int[][] handlePoints = null;

    /**
     * 取得操作点的半径.
     *
     * @return 操作点的半径
     */
    public float getHandleSize() {
        return handleSize;
    }

    /**
     * 根据操作点标记类别以缩放选择的对象.
     *
     * @param x 操作点的屏幕x坐标值.
     * @param y 操作点的屏幕y坐标值.
     * @return 选择外框上的操作点.
     */
    public int hitTest(float x, float y) {
        // Returns a code for the screen point: 1, 2, 4 or 3 for the old-select icons, a handle or
        // edge code built from bits 128 left, 256 top, 512 right and 1024 bottom, or -1 for no
        // hit.
        int mx = (int) x;
        int my = (int) y;
        Rect rect = new Rect();
        PanelManager manager = getPanelManager();
        if (manager == null)
            return -1;

        // The frame corners are converted to screen space to match the handle and touch
        // coordinates.
        int iLeft = (int) manager.toScreenPosX(bounds.left);
        int iRight = (int) manager.toScreenPosX(bounds.right);
        int iTop = (int) manager.toScreenPosY(bounds.top);
        int iBottom = (int) manager.toScreenPosY(bounds.bottom);

        int OLD_SELECTION_BAR_HEIGHT = 10;        //选择条距底部的高度

        int iStartIconTop = iBottom + OLD_SELECTION_BAR_HEIGHT;

        // All four icon boxes use middleIcon's size, starting at the frame's left edge with 10 px
        // gaps. Note the return order: the third box gives 4 and the fourth gives 3.
        if (manager.isOldSelect()) {
            int iStartIconLeft = iLeft;
            int iMidIconLeft = iStartIconLeft + middleIcon.getWidth() + OLD_SELECTION_BAR_HEIGHT;
            int iLastIconLeft = iMidIconLeft + middleIcon.getWidth() + OLD_SELECTION_BAR_HEIGHT;
            int iEndIconLeft = iLastIconLeft + middleIcon.getWidth() + OLD_SELECTION_BAR_HEIGHT;

            rect.set(iStartIconLeft, iStartIconTop, iStartIconLeft + middleIcon.getWidth(), iStartIconTop + middleIcon.getHeight());
            if (rect.contains(mx, my)) {
                return 1;
            }
            rect.set(iMidIconLeft, iStartIconTop, iMidIconLeft + middleIcon.getWidth(), iStartIconTop + middleIcon.getHeight());
            if (rect.contains(mx, my)) {
                return 2;
            }
            rect.set(iLastIconLeft, iStartIconTop, iLastIconLeft + middleIcon.getWidth(), iStartIconTop + middleIcon.getHeight());
            if (rect.contains(mx, my)) {
                return 4;
            }
            rect.set(iEndIconLeft, iStartIconTop, iEndIconLeft + middleIcon.getWidth(), iStartIconTop + middleIcon.getHeight());
            if (rect.contains(mx, my)) {
                return 3;
            }
        }
        // Edge tolerance is 13 dp in pixels plus 13, or 1 px on a pad, so on a pad only handles
        // and icons are practical targets.
        int e = Utils.dpiTopixel(manager.getContext(), 13) + 13;
        if (PaintView.isPad()) {
            e = 1;
        }

        if (handlePoints != null) {
            for (int i = 0; i < handlePoints.length; i++) {
                if (handlePoints[i][0] < 0) {
                    continue;
                }
                // Square test with half-size of radius plus 1 dp. The first handle in index order
                // wins, and its code is the OR of its edge bits, for example top-left 128|256 =
                // 384 and bottom-right 512|1024 = 1536.
                float e2 = handleSize + (int) Utils.dpiTopixel(manager.getContext(), 1);
                if (Math.abs(mx - handlePoints[i][0]) < e2 && Math.abs(my - handlePoints[i][1]) < e2) {
                    switch (i) {
                        case 0:
                            return 384;    //表示左上
                        case 1:
                            return 256;    //表示中上
                        case 2:
                            return 768;    //表示右上
                        case 3:
                            return 512;    //表示中右
                        case 4:
                            return 1536;    //表示右下
                        case 5:
                            return 1024;    //表示中下
                        case 6:
                            return 1152;    //表示左下
                        case 7:
                            return 128;    //表示左中

                    }
                }
            }
        }

        int it = 0;

        // Edge bits are OR-ed, so a point near a corner but outside any handle box still gets the
        // corner code; near the top-left it gets 128|256 = 384.
        boolean inV = my > iTop - e && my < iBottom + e;
        boolean inH = mx > iLeft - e && mx < iRight + e;
        if (inV && Math.abs(mx - iLeft) < e)    //判断鼠标是否在左边线上
        {
            it |= 128;    //表示左中
        }
        if (inV && Math.abs(mx - iRight) < e)    //判断鼠标是否在右边线上
        {
            it |= 512;    //表示中右
        }
        if (inH && Math.abs(my - iTop) < e)    //判断鼠标是否在上边线上
        {
            it |= 256;    //表示中上
        }
        if (inH && Math.abs(my - iBottom) < e)    //判断鼠标是否在下边线上
        {
            it |= 1024;    //表示中下
        }
        if (it == 0) {
            return -1;
        }
        return it;
    }

    /**
     * 取得触摸路径的外框.
     *
     * @return 触摸路径的外框
     */
    public Rect getTouchBounds() {
        // Measures a closed copy of the touch path, leaving touchPath open, and returns its bounds
        // rounded to a Rect in the screen coordinates the touches used.
        Region rgn = new Region();

        RectF rf = new RectF();
        Path path = new Path(touchPath);
        path.close();
        path.computeBounds(rf, true);
        Rect rect = new Rect();
        PanelUtils.rectFtoRect(rf, rect, 0);
        rgn.setPath(path, new Region(rect));
        XLog.error("get bound " + rect.toShortString());
        return rect;
    }

    /**
     * True when the touch path's bounds are under 5 dp both wide and high, as with a tap; one long
     * thin stroke is not tiny.
     */
    public boolean isTinySelection(PanelManager manager) {
        RectF rf = new RectF();
        Region rgn = new Region();
        Path path = new Path(touchPath);
        path.close();
        path.computeBounds(rf, true);
        Rect rect = new Rect();
        PanelUtils.rectFtoRect(rf, rect, 0);
        rgn.setPath(path, new Region(rect));
        XLog.error("select bound " + rect.toShortString());
        int s = (int) Utils.dpiTopixel(manager.getContext(), 5);

        if (rect.width() < s && rect.height() < s) {
            return true;
        }
        return false;
    }

    /**
     * 绘制两端带箭头的线段.
     *
     * @param canvas 用于输出.
     * @param x1     起点x坐标值
     * @param y1     起点y坐标值
     * @param x2     终点x坐标值
     * @param y2     终点y坐标值
     * @param paint  绘图画笔.
     * @param sm     变换矩阵
     * @param handleSize 箭头尺寸
     */
    public void drawArrow(Canvas canvas, int x1, int y1, int x2, int y2, Paint paint, ShapeMatrix sm, float handleSize) {
        // Each arrowhead is a triangle. The shaft direction is turned by plus and minus atan(2)
        // (about 63.4 degrees) and scaled to sqrt(s^2 + (s/2)^2). For s = 12 that length is about
        // 13.4, which puts the barbs 6 back along the shaft and 12 to each side.
        double halfSize = handleSize / 2.0f;
        double sita = Math.atan(handleSize / halfSize);
        double len = Math.sqrt((double) handleSize * handleSize + halfSize * halfSize);
        int h = y2 - y1;
        int w = x2 - x1;
        double[] v1 = rotateVec(w, h, sita, true, len);
        double[] v2 = rotateVec(w, h, -sita, true, len);
        double left1 = x2 - v1[0], top1 = y2 - v1[1];
        double left2 = x2 - v2[0], top2 = y2 - v2[1];
        PanelManager manager = getPanelManager();
        float sizePt = 4;
        if (manager != null) {
            sizePt = Utils.dpiTopixel(manager.getContext(), 4);
        }
        Path startPath = new Path();
        startPath.moveTo(x2, y2);
        startPath.lineTo((int) left1, (int) top1);
        startPath.lineTo((int) left2, (int) top2);
        // Integer division: the midpoint of the start head's base is truncated before becoming
        // float.
        float mid_x = ((int) left1 + (int) left2) / 2;
        float mid_y = ((int) top1 + (int) top2) / 2;
        startPath.close();
        Path endPath = new Path();
        w = x1 - x2;
        h = y1 - y2;
        v1 = rotateVec(w, h, sita, true, len);
        v2 = rotateVec(w, h, -sita, true, len);
        left1 = x1 - v1[0];
        top1 = y1 - v1[1];
        left2 = x1 - v2[0];
        top2 = y1 - v2[1];
        endPath.moveTo(x1, y1);
        endPath.lineTo((int) left1, (int) top1);
        endPath.lineTo((int) left2, (int) top2);
        endPath.close();
        float mid_x2 = ((int) left1 + (int) left2) / 2;
        float mid_y2 = ((int) top1 + (int) top2) / 2;
        // Heads are drawn with width 1 and the shaft with 4 dp, or 4 px without a manager. The
        // caller's paint is left at width 1.
        paint.setStrokeWidth(1);
        canvas.drawPath(endPath, paint);
        paint.setStrokeWidth(sizePt);

        canvas.drawLine(mid_x2, mid_y2, mid_x, mid_y, paint);

        paint.setStrokeWidth(1);
        canvas.drawPath(startPath, paint);
    }

    /**
     * @param manager 面板管理者
     * @param cx      当前屏幕x坐标值
     * @param cy      当前屏幕y坐标值
     */
    public void drawSelectionTrail(PanelManager manager, float cx, float cy) {
        // Draws straight onto the manager's working canvas and repaints only the changed region,
        // adding it to dirtyRect so it can be erased later.
        if (touchPoints.size() < 1) {
            return;
        }
        Rect r;
        if (touchPoints.size() == 1) {
            // The first sample is a single dot; the repainted square is stroke width (5) on each
            // side, so a touch at (100,100) repaints (95,95,105,105).
            manager.getWorkingCanvas().drawPoint(cx, cy, selectPaint);
            int b = (int) selectPaint.getStrokeWidth();
            int x = (int) cx;
            int y = (int) cy;
            r = new Rect(x - b, y - b, x + b, y + b);
            manager.drawScreen(r);
            dirtyRect.union(r);
        } else {
            Paint gDrawingPaint = new Paint(selectPaint);

            gDrawingPaint.setPathEffect(dashEffect);
            Path path = new Path();
            // Later samples redraw the whole smoothed path with dashes, and the repaint area comes
            // from the helper's point bounds.
            pathHelper.addToPath(path);
            manager.getWorkingCanvas().drawPath(path, gDrawingPaint);
            pathHelper.pointsToRect(r = new Rect(), 3);
            dirtyRect.union(r);
            manager.drawScreen(r);
        }
    }

    /**
     * 查找指定页面中位于首个触摸点下的对象.
     *
     * @param manager  .
     * @param curIndex 指定页面的下标值.
     * @return 命中的对象, 没有则为null.
     */
    public Material findMaterialAt(PanelManager manager, int curIndex) {
        // Hit-tests only the first touch point, converted to image coordinates with the page's
        // matrix. Already selected and unselectable materials are skipped.
        Page page;
        if (null == (page = manager.getPage(curIndex))) {
            return null;
        }
        Material ret = null;
        float left1_wp, top1_wp;
        RectF rf = new RectF();
        Region rgn = new Region();
        strokePath.computeBounds(rf, true);
        Rect r = new Rect();
        PanelUtils.rectFtoRect(rf, r, 0);

        rgn.setPath(strokePath, new Region(r));
        XLog.error("find bound " + r.toShortString() + " @ " + curIndex);

        if (touchPoints.size() < 1)
            return null;
        int count = page.getMaterials().size();
        List<Material> lst = page.getMaterials();
        float[] src2 = new float[2];
        Point c = touchPoints.get(0);
        left1_wp = manager.toImagePosX(c.x, page.getShapeMatrix(manager));
        top1_wp = manager.toImagePosY(c.y, page.getShapeMatrix(manager));
        src2[0] = left1_wp;
        src2[1] = top1_wp;

        left1_wp = src2[0];
        top1_wp = src2[1];

        Material tmp = null;
        // 由于页面可能有多个对象, 按顺序生成, 显示顺序则后者在前, 因此, 由后向前判定命中
        for (int i = count - 1; i >= 0; i--) {
            tmp = lst.get(i);
            if (!tmp.isSelected()) {
                if (manager.canBeSelected(tmp, false)) {
                    if (tmp.inMaterial(left1_wp, top1_wp)) {
                        if (!(tmp instanceof Pen)) {    // pen 全目标选择
                            return tmp;
                        }
                        ret = tmp;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 取得选择图标的宽度.
     *
     * @return 选择图标的宽度.
     */
    public int getSelectIconWidth() {
        // Zero unless the old icon-bar selection is in use, in which case the width comes from the
        // select_icon_width dimension resource.
        PanelManager manager = getPanelManager();
        if (manager == null)
            return 0;
        if (manager.isOldSelect() == false) {
            return 0;
        }
        return manager.getContext().getResources().getDimensionPixelSize(R.dimen.select_icon_width);
    }

    /**
     * 取得选择条的长度.
     *
     * @return 选择对象图标的长度.
     */
    public int getOldSelectIconSpace() {
        // Space one icon takes in the old selection bar: middleIcon's width plus its 10 px gap, or
        // 0 outside old-select mode.
        PanelManager manager = getPanelManager();
        if (manager == null || manager.isOldSelect() == false) {
            return 0;
        }
        return middleIcon.getWidth() + 10;
    }

    /**
     * 通过套索框选方式， 查找所有在当前选择页面内的绘图对象.
     *
     * @param manager 面板管理者
     * @return 返回以<code>Map<Integer, List<Material>></code>模式表示的多页面中的选择对象.
     */
    public Map<Integer, List<Material>> findMaterialsInLasso(final PanelManager manager) {
        // Returns an empty map for fewer than five touch points or when the closed lasso's bounds
        // are under 2 dp both ways.
        final Map<Integer, List<Material>> mrls = new ArrayMap<Integer, List<Material>>();     // result map
        final List<Material> mlist = new ArrayList<Material>(); // current list

        RectF rf = new RectF();
        if (touchPoints.size() < 5)
            return mrls;

        final Region lassoRgn = new Region();
        Path path = new Path(lassoPath);
        path.close();
        path.computeBounds(rf, true);
        Rect r = new Rect();
        PanelUtils.rectFtoRect(rf, r, 0);

        lassoRgn.setPath(path, new Region(r));
        XLog.error("select bound " + r.toShortString());

        int s = (int) Utils.dpiTopixel(manager.getContext(), 2);
        if (r.width() < s && r.height() < s) {
            return mrls;
        }

        Page page = null;

        // Single page or non-fixed mode: the manager's material list is tested, and the current
        // page index is put in the map even when nothing matched.
        if (manager.isSinglePageView() || !manager.isFixedPageMode()) {
            page = manager.getCurrentPage();
            for (Material mat : manager.getMaterialManager().getMaterials()) {
                if (mat.isSelected() || !manager.canBeSelected(mat))
                    continue;
                if (mat.isInRegion(manager, lassoRgn)) {
                    mlist.add(mat);
                }
            }
            mrls.put(manager.getCurrentPageIndex(), mlist);
            currentPage = page;
            return mrls;
        }

        // Continuous fixed pages: each visited page's materials are tested with that page's
        // matrix, and only pages with hits get an entry.
        manager.iterateContinuousPages(manager.getCurrentPageIndex(), true,
                manager.getShapeMatrix(), true, true, new PanelManager.ContinuousPageRunner() {
                    @Override
                    public boolean run(Page p, ShapeMatrix sm, int index) {
                        List<Material> lst = new ArrayList<Material>();
                        for (Material m : p.getMaterials()) {
                            if (m.isSelected())
                                continue;
                            if (manager.canBeSelected(m) == false)
                                continue;
                            // isInRegion reads the manager's shared matrix, so the page's matrix
                            // is swapped in and the saved one put back for every material;
                            // reversing the saves would leave the view on a page's matrix.
                            ShapeMatrix sm2 = new ShapeMatrix(manager.getShapeMatrix());
                            manager.getShapeMatrix().set(sm);
                            if (m.isInRegion(manager, lassoRgn)) {
                                lst.add(m);
                            }
                            // 这一段代码很容易写反
                            manager.getShapeMatrix().set(sm2);
                        }
                        if (!lst.isEmpty()) {
                            mrls.put(index, lst);
                        }
                        return false;
                    }
                });
        currentPage = manager.getCurrentPage();
        return mrls;
    }

    /**
     * @return 被选择对象所在的页面
     */
    public Page getCurrentPage() {
        // Same field as getSelectedPage.
        return currentPage;
    }

    /** The page the selection is on (null before anything was selected). */
    public Page getSelectedPage() {
        return currentPage;
    }

    /** Selects exactly these materials; with append they are added to the selection. */
    public void selectMaterials(List<Material> list, boolean append) {
        // clearMaterials keeps the old frame, so updateBounds is needed to rebuild it from the new
        // list; the selected flag is true only when something remains.
        if (!append) {
            clearMaterials();
        }
        addMaterials(list);
        updateBounds();
        setSelected(!getMaterials().isEmpty());
    }

    /** What is selected: one image, an area of the canvas, or materials. */
    public SelectorType getSelectType() {
        // One Image gives IMAGE; an empty rect selection with a non-empty frame gives CANVAS;
        // everything else, including an empty non-rect selection, gives MATERIALS.
        if (materials.size() == 1 && materials.get(0) instanceof Image) {
            return SelectorType.IMAGE;
        }
        if (materials.isEmpty() && rectSelect && !bounds.isEmpty()) {
            return SelectorType.CANVAS;
        }
        return SelectorType.MATERIALS;
    }

    /** The selection frame, image coordinates. */
    public RectF getSelectorRect() {
        // A new RectF, so the caller cannot change the stored frame.
        return new RectF(bounds);
    }

    /** The move/scale/rotate handles are shown for a selection that is not tiny. */
    public boolean isTransformVisible() {
        PanelManager manager = getPanelManager();
        // Shown when materials exist and either there is no manager, the selection was not drawn
        // by a gesture (empty touch path), or the gesture was not tiny.
        return !materials.isEmpty() && (manager == null || touchPath.isEmpty() || !isTinySelection(manager));
    }

    /** Drops the gesture trail and frame; the selected list is left to the caller. */
    public void reset2() {
        // Unlike clearSelection, the material list, the current page and the page index are kept.
        dirtyRect.setEmpty();
        touchPoints.clear();
        strokePath.rewind();
        touchPath.rewind();
        lassoPath.rewind();
        rectSelect = false;
        bounds.setEmpty();
    }

    @Override
    public void setPanelManager(PanelManager pm) {
        // Replaces the weak manager reference and recomputes density from the new manager's
        // display.
        mManager = new WeakReference<PanelManager>(pm);
        pm.getContext().getResources();
        density = pm.getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean writeObject(SerialOutput stream) throws IOException {
        // Layout after the parent's data: the rect-select flag as 1 or 0, then left, top, right
        // and bottom as 4-byte ints from Utils.intToByteArray.
        if (super.writeObject(stream) != true)
            return false;
        stream.write(rectSelect ? 1 : 0);
        stream.write(Utils.intToByteArray(bounds.left));
        stream.write(Utils.intToByteArray(bounds.top));
        stream.write(Utils.intToByteArray(bounds.right));
        stream.write(Utils.intToByteArray(bounds.bottom));
        return true;
    }

    @Override
    public boolean readObject(SerialInput in) throws IOException {
        // Must read in the same order writeObject writes. A flag byte equal to 1 means rect
        // select, and any other value means not.
        byte[] it = new byte[4];

        if (super.readObject(in) != true)
            return false;

        it = new byte[1];
        if (in.read(it) != 1) {
            XLog.error("Selector: read boolean failed");
            return false;
        }
        rectSelect = (it[0] == 1);

        it = new byte[4];
        in.read(it);
        bounds.left = Utils.byteArrayToInt(it);
        in.read(it);
        bounds.top = Utils.byteArrayToInt(it);
        in.read(it);
        bounds.right = Utils.byteArrayToInt(it);

        int count = in.read(it);

        if (count != 4) {
            XLog.error("Selector: read rect failed");
            return false;
        }

        bounds.bottom = Utils.byteArrayToInt(it);

        return true;
    }

    /**
     * 取得选择对象的外框.
     *
     * @return 返回选择对象Selector登记的外框, 作为该绘图元素的外框
     */
    @Override
    public Rect rect() {
        PanelManager pm = getPanelManager();

        if (pm != null && pm.isOldSelect()) {
            int th = middleIcon.getHeight();
            float scale = pm.getScale();
            th *= scale;

            int tw = middleIcon.getWidth();
            tw *= pm.getScale();
            tw += (int) Utils.dpiTopixel(pm.getContext(), 10);
        }
        // A new Rect each call, so callers may change it freely; the old-select case returns the
        // same bounds copy.
        return new Rect(getBoundsCopy());
    }

    public boolean isRectSelect() {
        return rectSelect;
    }

    /**
     * Independent copy of the frame, not the field itself.
     */
    public Rect getBoundsCopy() {
        return new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Icons are static and shared. draw checks each one for null before painting it, while
     * hitTest, getOldSelectIconSpace and rect read middleIcon directly when old select is on.
     */
    private static Bitmap startIcon;
    private static Bitmap middleIcon;
    private static Bitmap lastIcon;
    private static Bitmap endIcon;
    /**
     * Union of the screen areas painted by drawSelectionTrail; emptied by clearSelection and
     * reset2.
     */
    private Rect dirtyRect = new Rect();

    /**
     * 旋转矢量, 可选地缩放到指定长度.
     */
    public double[] rotateVec(int px, int py, double ang, boolean isChLen, double newLen) {
        // Rotates (px,py) by ang radians; for example (1,0) by pi/2 gives (0,1). With isChLen it
        // rescales to newLen, and a zero vector gives NaN. Without isChLen {0,0} is returned.
        double mathstr[] = new double[2];
        //矢量旋转函数，参数含义分别是x分量、y分量、旋转角、是否改变成单位矢量、矢量长度
        double vx = px * Math.cos(ang) - py * Math.sin(ang);
        double vy = px * Math.sin(ang) + py * Math.cos(ang);
        double d;

        if (isChLen) {
            d = Math.sqrt(vx * vx + vy * vy);
            vx = vx / d * newLen;
            vy = vy / d * newLen;
            mathstr[0] = vx;
            mathstr[1] = vy;
        }
        return mathstr;
    }

    /**
     * Created lazily by the first draw that gets past the mode checks.
     */
    private ShapeSelector shapeSelector = null;

}
