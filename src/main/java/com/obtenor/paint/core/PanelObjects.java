/*
 * PanelObjects keeps two static registries that map a short name to a drawable class or an action
 * class, filled once by init(), with lookups by name and reverse lookups from class to name.
 * PanelView is the SurfaceView the panel draws on. It builds or adopts a PanelManager, hands every
 * touch to it, and drives pinch zoom through its inner ScaleListener. It uses a Handler to clear
 * the manager's operating flag 550 ms after the last touch event and to send a follow-up
 * PaintView.doTouch 30 ms after a finger lifts. Surface callbacks initialise the manager when the
 * surface first exists and redraw it when the surface size changes.
 */
package com.obtenor.paint.core;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.action.ConvertImageAction;
import com.obtenor.paint.action.DeleteAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.InsertImageAction;
import com.obtenor.paint.action.InsertTextAction;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.MultiTextWidthAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.action.RotateAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.action.UpdateTextAction;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.BezierTool;
import com.obtenor.paint.drawable.CircleTool;
import com.obtenor.paint.drawable.EllipseTool;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.Eraser;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.GifImage;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.MarkFunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.drawable.polygon.ArrowLinePolygon;
import com.obtenor.paint.drawable.polygon.BothArrowLinePolygon;
import com.obtenor.paint.drawable.polygon.CirclePolygon;
import com.obtenor.paint.drawable.polygon.ConePolygon;
import com.obtenor.paint.drawable.polygon.CubePolygon;
import com.obtenor.paint.drawable.polygon.CylinderPolygon;
import com.obtenor.paint.drawable.polygon.DashLinePolygon;
import com.obtenor.paint.drawable.polygon.EquTrianglePolygon;
import com.obtenor.paint.drawable.polygon.FrustumPolygon;
import com.obtenor.paint.drawable.polygon.HalfSpherePolygon;
import com.obtenor.paint.drawable.polygon.LinePolygon;
import com.obtenor.paint.drawable.polygon.PentagramPolygon;
import com.obtenor.paint.drawable.polygon.PyramidPolygon;
import com.obtenor.paint.drawable.polygon.RectanglePolygon;
import com.obtenor.paint.drawable.polygon.RhombusPolygon;
import com.obtenor.paint.drawable.polygon.RightTrianglePolygon;
import com.obtenor.paint.drawable.polygon.SpherePolygon;
import com.obtenor.paint.drawable.polygon.SquareFrustumPolygon;
import com.obtenor.paint.drawable.polygon.TrapeziumPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPrismPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPyramidPolygon;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.ScaleGestureDetector;

import java.util.Iterator;
import java.util.Map;

import org.libreoffice.paint.action.InsertOfficeAction;
import org.libreoffice.paint.drawable.OfficeMaterial;
import org.libreoffice.paint.drawable.PPTMaterial;
import org.libreoffice.paint.drawable.PdfMaterial;
import org.libreoffice.paint.drawable.WordMaterial;

/**
 * Panel objects manager. Register all drawable and action classes.
 *
 */
public class PanelObjects {
    /**
     * Keyed by the name under which a class was put, normally its simple name. A later put under
     * the same key replaces the earlier class.
     */
    public static Map<String, Class> drawableClasses = new ArrayMap<>();
    /**
     * Same keying as drawableClasses. An ArrayMap keeps keys and values in parallel index order,
     * which the reverse lookups depend on.
     */
    public static Map<String, Class> actionClasses = new ArrayMap<>();
    /**
     * Set before any registration happens, so a second call to registerAll does nothing even if
     * the first call is still running.
     */
    static boolean registered = false;

    /**
     * Two action classes with the same simple name in different packages would share one key, and
     * the one registered last wins.
     */
    public static void registerAction(Class actionClass) {
        actionClasses.put(actionClass.getSimpleName(), actionClass);
    }

    public static void registerDrawable(Class graphicClass) {
        drawableClasses.put(graphicClass.getSimpleName(), graphicClass);
    }

    /**
     * Returns null for an unknown or null name, so callers must check before instantiating.
     */
    public static Class getAction(String name) {
        if (actionClasses.containsKey(name)) {
            return actionClasses.get(name);
        }
        return null;
    }

    /**
     * Walks the key iterator in step with the values loop, so each value is paired with the key at
     * the same index. Classes are compared by fully qualified name. Returns "" rather than null
     * when the class was never registered.
     */
    public static String getActionName(Class c) {
        String name = c.getName();
        Iterator it = actionClasses.keySet().iterator();
        for (Class v : actionClasses.values()) {
            Object key = it.next();
            if (name.equals(v.getName())) {
                return (String) key;
            }
        }
        return "";
    }

    public static Class getDrawable(String name) {
        if (drawableClasses.containsKey(name)) {
            return drawableClasses.get(name);
        }
        return null;
    }

    /**
     * Works like getActionName on the drawable map. For Selector it returns "SelectorMaterial",
     * because that class is stored under that explicit key rather than its simple name.
     */
    public static String getDrawableName(Class c) {
        String name = c.getName();
        Iterator it = drawableClasses.keySet().iterator();
        for (Class v : drawableClasses.values()) {
            Object key = it.next();
            if (name.equals(v.getName())) {
                return (String) key;
            }
        }
        return "";
    }

    /** Registers the drawable and action classes (once). */
    public static void init() {
        registerAll();
    }

    /**
     * Drawables are registered before actions, but the two maps are independent, so the order only
     * matters among entries that share a key.
     */
    static void registerAll() {
        if (!registered) {
            registered = true;
            registerDrawable(Pen.class);
            registerDrawable(FunPen.class);
            registerDrawable(Image.class);
            registerDrawable(EraseMaterial.class);
            registerDrawable(Eraser.class);
            // Registered under a fixed key instead of Selector's simple name, so
            // getDrawable("SelectorMaterial") resolves to Selector and getDrawable("Selector")
            // returns null.
            drawableClasses.put("SelectorMaterial", Selector.class);
            registerDrawable(ShapeMaterial.class);
            registerDrawable(Text.class);
            registerDrawable(ArrowLinePolygon.class);
            registerDrawable(BothArrowLinePolygon.class);
            registerDrawable(CirclePolygon.class);
            registerDrawable(ConePolygon.class);
            registerDrawable(CubePolygon.class);
            registerDrawable(CylinderPolygon.class);
            registerDrawable(DashLinePolygon.class);
            registerDrawable(EquTrianglePolygon.class);
            registerDrawable(FrustumPolygon.class);
            registerDrawable(HalfSpherePolygon.class);
            registerDrawable(LinePolygon.class);
            registerDrawable(PyramidPolygon.class);
            registerDrawable(RectanglePolygon.class);
            registerDrawable(RhombusPolygon.class);
            registerDrawable(RightTrianglePolygon.class);
            registerDrawable(SpherePolygon.class);
            registerDrawable(SquareFrustumPolygon.class);
            registerDrawable(TrapeziumPolygon.class);
            registerDrawable(TriangularPrismPolygon.class);
            registerDrawable(TriangularPyramidPolygon.class);
            registerDrawable(MultiText.class);
            registerDrawable(PentagramPolygon.class);
            registerDrawable(MarkFunPen.class);
            registerDrawable(ShapeTool.class);
            registerDrawable(BezierTool.class);
            registerDrawable(CircleTool.class);
            registerDrawable(EllipseTool.class);
            registerDrawable(OfficeMaterial.class);
            registerDrawable(PdfMaterial.class);
            registerDrawable(WordMaterial.class);
            registerDrawable(PPTMaterial.class);
            registerDrawable(Polygon.class);
            registerDrawable(Material.class);
            registerDrawable(AudioRecorder.class);
            registerDrawable(GifImage.class);
            registerAction(FunPenAction.class);
            registerAction(PenAction.class);
            registerAction(CleanAction.class);
            registerAction(DeleteAction.class);
            registerAction(EraseAction.class);
            registerAction(EraseMaterialAction.class);
            registerAction(InsertImageAction.class);
            registerAction(MoveAndZoomAction.class);
            registerAction(PasteAction.class);
            registerAction(PolygonAction.class);
            registerAction(RotateAction.class);
            registerAction(SelectAction.class);
            registerAction(InsertTextAction.class);
            registerAction(InsertOfficeAction.class);
            registerAction(MultiTextWidthAction.class);
            registerAction(UpdateTextAction.class);
            // RotateAction is already present under the same key, so this put only replaces the
            // entry and the map size does not change.
            registerAction(RotateAction.class);
            registerAction(ConvertImageAction.class);
            registerAction(Action.class);
        }
    }

    /**
     * The SurfaceView of drawing panel.
     */
    public static class PanelView extends SurfaceView
            implements SurfaceHolder.Callback, View.OnTouchListener {
        /**
         * Static, so it applies to every PanelView built after setAnnotatoin. It is read only in
         * initPanel, so it must be set before construction to take effect.
         */
        private static boolean annotationMode = false;
        private SurfaceHolder holder = null;
        /**
         * Set true by surfaceChanged and setShowing, and false by surfaceDestroyed.
         */
        private boolean surfaceReady = false;
        private ScaleGestureDetector scaleDetector = null;
        private CreateListener createListener = null;
        private PanelManager.EraseListener eraseListener = null;
        private TouchEventListener touchEventListener = null;
        private boolean overlayEnabled = true;
        private InitDoneListener initDoneListener = null;
        private PanelTouchListener panelTouchListener = null;
        private int designWidth = 1920;
        private int designHeight = 1080;
        private Context context = null;
        private PointF originPoint = new PointF(0.0f, 0.0f);
        public PanelManager panelManager = null;
        public PanelNetManager netManager = null;
        public Surface surface;
        /**
         * Set while the manager's status is 3 or 4 during a gesture. Consumed and cleared on
         * ACTION_UP, so at most one deferred redraw is posted per release.
         */
        private boolean needsRedraw = false;

        /**
         * Message 1 clears the manager's operating flag. onTouch cancels and re-sends it on every
         * event, so it fires only 550 ms after the last one. Message 2 runs PaintView.doTouch(0,
         * 0, 1, 0) 30 ms after a release, unless a new touch cancels it first.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        panelManager.setOperating(false);
                        break;
                    case 2:
                        PaintView.doTouch(0, 0, 1, 0);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        private long touchTime = 0;
        private static void logDebug(String msg) {
            XLog.dbg( msg);
        }

        private static void logInfo(String msg) {
            XLog.info(msg);
        }

        /**
         * Keeps the image point that was under the fingers at gesture start under the current
         * focus while the scale changes. All state is reset in onScaleBegin.
         */
        public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
            private float startScale = 1.0f;
            private float startOffsetX = 0.0f;
            private float startOffsetY = 0.0f;
            private float focusImageX = 0.0f;
            private float focusImageY = 0.0f;
            /**
             * Despite the name, these hold the previous offset written by onScale. The -1 start
             * value only makes the first redraw check likely to pass.
             */
            private float lastFocusX = -1.0f;
            private float lastFocusY = -1.0f;
            private boolean moved = false;
            private boolean ended = false;
            private boolean endPending = false;
            private boolean gestureActive = false;
            /**
             * Once one scale step has passed the 0.03 threshold, every later event in the same
             * gesture applies its scale.
             */
            private boolean scaleApplied = false;

            public ScaleListener() {
            }

            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                if (!PanelView.this.panelManager.isEnableMoveAndScale() || PanelView.this.panelManager.isWorking()) {
                    return false;
                }
                // Halves the detector's deviation from 1. For example, a factor of 1.4 gives (0.4
                // / 2) + 1 = 1.2, and 0.8 gives 0.9.
                float diffScale = (((1.0f * scaleGestureDetector.getScaleFactor()) - 1.0f) / 2.0f) + 1.0f;
                // Multiplied by the scale captured at begin, then clamped. For example, with
                // startScale 1.0, a factor of 1.4 and a max of 1.1, the result is 1.1.
                float nowScale = this.startScale * diffScale;
                if (nowScale < PanelView.this.panelManager.getMinScale()) {
                    nowScale = PanelView.this.panelManager.getMinScale();
                } else if (nowScale > PanelView.this.panelManager.getMaxScale()) {
                    nowScale = PanelView.this.panelManager.getMaxScale();
                }
                float focusAreaScreenX = scaleGestureDetector.getFocusX();
                float focusAreaScreenY = scaleGestureDetector.getFocusY();
                // Filters small jitter at the start of a pinch. With startScale 1.0, 1.02 is
                // ignored but 1.04 is applied, and after that even 1.01 is applied.
                if (this.scaleApplied || Math.abs(nowScale - this.startScale) >= 0.03f) {
                    PanelView.this.panelManager.scale(nowScale);
                    this.scaleApplied = true;
                }
                // Offset is set to imagePoint * scale - screenFocus. For example, focusImageX 100
                // at scale 2 with the focus at screen x 150 gives an offset of 50.
                float newOffsetX = (this.focusImageX * PanelView.this.panelManager.getScale()) - focusAreaScreenX;
                float newOffsetY = (this.focusImageY * PanelView.this.panelManager.getScale()) - focusAreaScreenY;
                PanelView.this.panelManager.offset(newOffsetX, newOffsetY);
                this.moved = true;
                boolean needsReDraw = false;
                // Throttles redraws: a forced redraw is posted only when the offset has moved more
                // than one pixel since the previous event.
                if (Math.hypot((double) (newOffsetX - this.lastFocusX), (double) (newOffsetY - this.lastFocusY)) > 1.0d) {
                    needsReDraw = true;
                }
                this.lastFocusX = newOffsetX;
                this.lastFocusY = newOffsetY;
                if (needsReDraw) {
                    PanelView.this.panelManager.postReDraw(true);
                }
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                if (!PanelView.this.panelManager.isEnableMoveAndScale() || PanelView.this.panelManager.isWorking()) {
                    return false;
                }
                PaintView.doTouch(0, 0, 1, 0);
                this.scaleApplied = false;
                this.lastFocusY = -1.0f;
                this.lastFocusX = -1.0f;
                // Status 3 makes onTouch pass each following event to the manager and flag a
                // redraw for release.
                PanelView.this.panelManager.setStatus(3);
                this.startScale = PanelView.this.panelManager.getScale();
                this.startOffsetX = PanelView.this.panelManager.getOffsetX();
                this.startOffsetY = PanelView.this.panelManager.getOffsetY();
                // The focus is converted to image coordinates once, here, so onScale can keep that
                // same image point fixed.
                this.focusImageX = PanelView.this.panelManager.toImagePosX(scaleGestureDetector.getFocusX());
                this.focusImageY = PanelView.this.panelManager.toImagePosY(scaleGestureDetector.getFocusY());
                PanelView.this.panelManager.getScale();
                // Any selection is dropped before zooming starts.
                if (PanelView.this.panelManager.getSelectAction().hasSelected()) {
                    PanelView.this.panelManager.clearSelection();
                }
                this.endPending = false;
                this.moved = false;
                this.ended = false;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                PanelView.this.panelManager.postReDraw(false);
                this.moved = false;
                this.ended = true;
                this.endPending = true;
            }
        }

        public PanelView(Context context) {
            super(context);
            setup(context);
        }

        public PanelView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            setup(context);
        }

        public PanelView(Context context, AttributeSet attributeSet, int i) {
            super(context, attributeSet, i);
            setup(context);
        }

        /**
         * Each public constructor passes createNet true and no existing manager, so every
         * PanelView built this way creates its own PanelManager.
         */
        private void setup(Context context) {
            initPanel(context, true, null);
        }

        private void initPanel(Context context, boolean createNet, PanelManager _panelManager) {
            long start = System.currentTimeMillis();
            this.context = context;
            this.holder = getHolder();
            this.holder.addCallback(this);
            if (annotationMode) {
                this.overlayEnabled = false;
                // -3 is PixelFormat.TRANSLUCENT, so the surface keeps an alpha channel in both
                // modes.
                getHolder().setFormat(-3);
            } else {
                // Outside annotation mode the surface is placed above its window, so it draws over
                // the rest of the view hierarchy.
                setZOrderOnTop(true);
                setZOrderMediaOverlay(false);
                getHolder().setFormat(-3);
            }
            // this is a View.OnTouchListener, so the call resolves to View's overload, not the
            // PanelTouchListener setter below.
            setOnTouchListener(this);
            this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            // Stylus and double-tap quick scale are turned off, and the minimum span is set to 1,
            // so any two-finger pinch can start a scale.
            this.scaleDetector.setStylusScaleEnabled(false);
            this.scaleDetector.setQuickScaleEnabled(false);
            this.scaleDetector.setMinSpan(1);
            if (_panelManager != null) {
                this.panelManager = _panelManager;
                this.netManager = this.panelManager.getPanelNetManager();
            } else {
                this.panelManager = new PanelManager(context, createNet);
                this.netManager = this.panelManager.getPanelNetManager();
            }
            // Field initialisers run before the constructor body, so this listener is still null
            // during construction. In practice setOnInitDone delivers the callback instead.
            if (this.initDoneListener != null) {
                this.initDoneListener.onInitDone();
            }
            logDebug("PanelView: " + (System.currentTimeMillis() - start));
        }

        public static int isSigned() {
            return PaintView.isSigned();
        }

        public static void setAnnotatoin(boolean annonotaion) {
            annotationMode = annonotaion;
        }

        /**
         * Pending message 1 is removed first so the handler does not call setOperating on the
         * manager after it is gone. panelManager is null afterwards, so methods that use it must
         * not be called after this.
         */
        public void releasePanel() {
            handler.removeMessages(1);
            this.panelManager.destory();
            this.panelManager = null;
        }

        public final float getScale() {
            return this.panelManager.getScale();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            handler.removeMessages(2);
            if (touchEventListener != null) {
                 touchEventListener.onTouch(event);

            }
            int action = event.getActionMasked();
            boolean isReleased = action == MotionEvent.ACTION_UP;
            // A copy made with MotionEvent.obtain is stored for every event except ACTION_UP,
            // because the framework may recycle the original after dispatch. On release the
            // manager gets null and false.
            panelManager.setFingerMotion(!isReleased,
                    isReleased ? null : MotionEvent.obtain(event));

            // The scale detector does not see events while the manager reports it is working, so a
            // pinch cannot start mid-operation.
            if (!panelManager.isWorking()) {
                scaleDetector.onTouchEvent(event);
            }

            if(panelManager.getStatus() == 4 || panelManager.getStatus() == 3)
            {
                panelManager.setMotionEvent(event);
                needsRedraw = true;
            }

            // Every event reaches the manager whatever the detector did, and onTouch always
            // returns true so the view consumes the whole gesture.
            panelManager.onTouch(event);

            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 550);

            if(action == MotionEvent.ACTION_UP)
            {
                // Status 5 marks the release. It replaces 3 or 4, so later events stop being
                // forwarded through setMotionEvent.
                panelManager.setStatus(5);

                if(needsRedraw) {
                    panelManager.postReDraw(false);
                }
                needsRedraw = false;
                handler.sendEmptyMessageDelayed(2,30);
            }

            return true;
        }

        /**
         * Stores the listener and hands it to the manager, so it needs a manager, which is present
         * from construction until releasePanel.
         */
        public void setEraseListener(PanelManager.EraseListener eraseListener) {
            this.eraseListener = eraseListener;
            this.panelManager.setEraseListener(eraseListener);
        }

        public void setOnCreateListener(CreateListener createListener) {
            this.createListener = createListener;
        }

        /**
         * If the manager already exists, which holds after any constructor, the callback runs at
         * once, during this call.
         */
        public void setOnInitDone(InitDoneListener initDoneListener) {
            this.initDoneListener = initDoneListener;
            if (initDoneListener != null && this.panelManager != null) {
                initDoneListener.onInitDone();
            }
        }

        /**
         * Overloads View's setter by parameter type. It only stores the listener and does not
         * change which listener receives touch events.
         */
        public void setOnTouchListener(PanelTouchListener panelTouchListener) {
            this.panelTouchListener = panelTouchListener;
        }

        /**
         * Overrides the readiness flag directly, regardless of the surface callbacks.
         */
        public void setShowing(boolean showing) {
            this.surfaceReady = showing;
        }

        public void setTouchListener(TouchEventListener touchEventListener) {
            this.touchEventListener = touchEventListener;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            this.holder = surfaceHolder;
            logInfo(String.format("surfaceChanged, %d, %d", width, height));
            this.panelManager.reDraw();
            this.surfaceReady = true;
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            logInfo("surfaceCreated.");
            this.holder = surfaceHolder;
            this.surface = surfaceHolder.getSurface();
            PanelView.isSigned();
            // The manager is initialised only on the first creation. A surface recreated after
            // surfaceDestroyed keeps the existing manager state, sized by the view dimensions at
            // that first call.
            if (!panelManager.isReady()) {
                this.panelManager.init(this.holder, getWidth(), getHeight());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Only the flag changes; the manager and the stored surface reference are left as they
            // are.
            logDebug("surfaceDestroyed");
            this.surfaceReady = false;
        }

        /**
         * Declares no methods. setOnCreateListener only stores it.
         */
        public interface CreateListener {
        }

        public interface InitDoneListener {
            void onInitDone();
        }

        /**
         * Declares no methods. It is only stored by the PanelTouchListener overload of
         * setOnTouchListener.
         */
        public interface PanelTouchListener {
        }

        /**
         * Receives each raw MotionEvent first, before the manager or the scale detector see it.
         */
        public interface TouchEventListener {
            void onTouch(MotionEvent event);
        }
    }
}
