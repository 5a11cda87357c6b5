/*
 * Hosts a translucent drawing surface that passes its lifecycle and touch input to a PanelManager,
 * which does the actual drawing. init(Context, int, int, PanelManager) must run before touches
 * arrive or before setEraseListener and getScale are called, since those use the manager; until
 * then onTouch returns false. The surface callbacks set and clear the manager's stop flag and
 * trigger redraws. onTouch passes each event to the manager, and to a ScaleGestureDetector for
 * pinch zoom when the manager is idle and allows scaling. One static handler, shared by all
 * instances and weakly bound to the most recently bound manager, runs the delayed resets.
 */
package com.obtenor.paint.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.ScaleGestureDetector;

import java.lang.ref.WeakReference;

import android.view.ViewConfiguration;

public class PanelSurfaceView extends SurfaceView
        implements SurfaceHolder.Callback
        , View.OnTouchListener
{
    /**
     * Compile-time switch for the timing log in init and the surface log lines.
     */
    private final static boolean DEBUG = true;
    private static final boolean SHOW_COMSUME = false;
    private SurfaceHolder holder = null;
    public Surface mSurface;
    /**
     * Becomes true once the surface has a size and false when it is destroyed; setShowing can also
     * set it directly.
     */
    private boolean isShowing = false;

    private ScaleGestureDetector mScaleGestureDetector = null;

    private OnCreateListener mCreateListener = null;
    private OnChangeListener mChangeListener = null;
    private PanelManager.EraseListener mEraseListener = null;
    private TouchListener mTouchListener = null;
    /**
     * Cleared in init when the static annotation flag is set.
     */
    private boolean mMoveAndScale = true;
    private OnInitDone mOnInitDone = null;
    /**
     * Static and read only in init, so setAnnotatoin affects only views constructed after it is
     * called.
     */
    private static boolean annotation = false;

    private OnTouchListener mOnTouchListener = null;


    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Recomputed on every touch; a pinch may begin only after the current gesture has lasted
     * longer than the tap timeout.
     */
    private boolean enableScale = true;

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * first loads this class; its messages act on whichever manager was bound last.
     */
    private static PanelHandler mHandler = new PanelHandler();
    private static final int MSG_RESET_OPERATING = 1;
    private static final int MSG_SET_TOUCH_UP = 2;

    private static class PanelHandler extends Handler {

        /**
         * Held weakly so a pending delayed message does not keep a discarded manager alive;
         * messages that arrive after it is collected are dropped.
         */
        private WeakReference<PanelManager> manager = new WeakReference<>(null);
        public void setManager(PanelManager manager) {
            this.manager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            PanelManager manager = this.manager.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                // Arrives 550 ms after the latest touch, so operating is cleared only after input
                // has been quiet for that long.
                case MSG_RESET_OPERATING:
                    manager.setOperating(false);
                    break;

                // Queued 30 ms after a lift and cancelled if another touch comes first; sends
                // PaintView a synthetic up unless net painting is active.
                case MSG_SET_TOUCH_UP:
                    if (!manager.isInNetPaint()) {
                        PaintView.doTouch(0, 0, MotionEvent.ACTION_UP, 0);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public PanelSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public PanelSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PanelSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public static void setAnnotatoin(boolean flag) {
        annotation = flag;
    }

    public interface OnChangeListener {
        void OnChangeListener(int width, int height);
    }

    public interface OnCreateListener {
        void onCreateListener();
    }

    public interface OnInitDone {
        void onInitDone();
    }

    private void startTime(String key) {
    }
    private void flagTime(String key) {
    }

    /**
     * Registers this view as its own surface callback and touch listener. Sets up the pinch
     * detector with stylus and quick scale off and a minimum span of 1, so fingers that are very
     * close together still count. Outside annotation mode the surface is also raised in Z order;
     * both modes use a translucent format.
     */
    private void init(Context context) {
        long ts = 0;
        if (DEBUG) {
            ts = System.currentTimeMillis();
        }
        mContext = context;
        holder = getHolder();
        holder.addCallback(this);
        if (annotation) {
            mMoveAndScale = false;
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        else {
            setZOrderOnTop(true);
            setZOrderMediaOverlay(true);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setOnTouchListener(this);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mScaleGestureDetector.setStylusScaleEnabled(false);
        mScaleGestureDetector.setQuickScaleEnabled(false);
        mScaleGestureDetector.setMinSpan(1);
        if (DEBUG) {
            XLog.dbg("PanelView: " + (System.currentTimeMillis() - ts));
        }
    }

    private Context mContext = null;
    public  PanelManager mPanelManager = null;
    public PanelNetManager mPanelNetManager = null;
    private long mLastDrawTime = 0;
    private long mTimeInterval = 1000;
    private int pageIndex = 0;

    public void destory() {

    }

    public static int isSigned() {
        return PaintView.isSigned();
    }

    public interface TouchListener {
        void onTouch(MotionEvent event);
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    // Visibility changes are ignored on purpose
    @Override
    public void setVisibility(int visibility) {
        getVisibility();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the live Surface and clears the manager's stop flag so drawing can resume; the
        // manager may still be null here if init has not bound one yet.
        this.holder = holder;
        mSurface = holder.getSurface();
        isSigned();
        setVisibility(VISIBLE);
        if (mPanelManager != null) {
            mPanelManager.setStop(false);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.holder = holder;
        // Records the new size and fixes the buffer to it. Redraws through the manager only when
        // it is ready and not in fixed-page mode. Then marks the view as showing and reports the
        // size to the change listener.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
        }
        holder.setFixedSize(width, height);
        if (DEBUG) {
            XLog.info(String.format("surfaceChanged, %d, %d, (%d)", width, height, pageIndex));
        }
        if (mPanelManager != null && mPanelManager.isReady()) {
            if (mPanelManager.isFixedPageMode()) {
                System.currentTimeMillis();
            }
            else {
                mPanelManager.reDraw();
            }
        }
        if (mPanelManager != null) {
            mPanelManager.setStop(false);
        }
        isShowing = true;
        if (mChangeListener != null) {
            mChangeListener.OnChangeListener(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (DEBUG) {
            XLog.dbg("surfaceDestroyed");
        }
        // Sets the manager's stop flag so it does not draw into a surface that is gone.
        isShowing = false;
        if (mPanelManager != null) {
            mPanelManager.setStop(true);
        }
    }

    public SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    private int  mWidth = 1920;
    private int mHeight = 1080;
    /**
     * Set when a touch arrives while the manager's status is 3 or 4, so the following lift redraws
     * the background.
     */
    private boolean drawFinger = false;
    /**
     * This action and handlingEvent hold the touch being processed; the scale listener reads them
     * to skip pointer down and up frames and to settle only on a lift.
     */
    private int mTouchAction = MotionEvent.ACTION_DOWN;
    private MotionEvent handlingEvent = null;

    private long startTime = 0;


    /**
     * Once a manager is bound, returns true for every event so the rest of the gesture keeps
     * arriving here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mPanelManager == null) {
            return false;
        }
        // A cancelled gesture is finished as if the finger was lifted
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // The synthesized up carries only the first pointer's position and the original down
            // and event times.
            event = MotionEvent.obtain(event.getDownTime(),
                    event.getEventTime(),
                    MotionEvent.ACTION_UP,
                    event.getX(), event.getY(),
                    event.getMetaState());
        }

        // A new event cancels any pending synthetic lift; a fresh one is queued below only if this
        // event is itself a lift.
        mHandler.removeMessages(MSG_SET_TOUCH_UP);

        if (mTouchListener != null) {
            mTouchListener.onTouch(event);
        }

        int action = event.getActionMasked();

        boolean isUp = action == MotionEvent.ACTION_UP;
        // Example: if the tap timeout were 100 ms, a move 80 ms after down leaves scaling off, and
        // at 150 ms it is on.
        enableScale = event.getEventTime() - event.getDownTime() > ViewConfiguration.getTapTimeout();
        // While fingers are down the manager gets a copy of the event; on lift it gets null.
        mPanelManager.setFingerMotion(!isUp,isUp ? null : MotionEvent.obtain(event));

        mTouchAction = action;
        handlingEvent = event;

        // The detector sees events only while the manager is idle and allows scaling, so a pinch
        // cannot start during other work.
        if (!mPanelManager.isWorking() && mPanelManager.isEnableScale())  {
            mScaleGestureDetector.onTouchEvent(event);
        }

        if (mPanelManager.getStatus() == 4
                || mPanelManager.getStatus() == 3) {
            mPanelManager.setMotionEvent(event);
            drawFinger = true;
        }
        mPanelManager.onTouch(event);
        mHandler.removeMessages(MSG_RESET_OPERATING);
        // Restarting the delay on every event keeps operating set until 550 ms after the last one.
        mHandler.sendEmptyMessageDelayed(MSG_RESET_OPERATING, 550);

        // On lift the status becomes 5, a background redraw is posted if a status 3 or 4 touch was
        // seen, and the synthetic up is queued for 30 ms later.
        if (isUp) {
            mPanelManager.setStatus(5);
            if (drawFinger) {
                mPanelManager.drawBackground();
                mPanelManager.postReDraw(false);
            }
            drawFinger = false;
            mHandler.sendEmptyMessageDelayed(MSG_SET_TOUCH_UP, 30);
        }

        return true;
    }


    private void handleTouchCallBack(MotionEvent event) {
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouchListener(event);
        }
    }

    public void setTouchListener(TouchListener listener) {
        mTouchListener = listener;
    }

    public void setOnCreateListener(OnCreateListener l) {
        mCreateListener = l;
    }

    public void setOnChangeListener(OnChangeListener l) {
        mChangeListener = l;
    }

    public void setOnInitDone(OnInitDone l) {
        mOnInitDone = l;
    }

    /**
     * Needs a manager bound by init; before that the call throws NullPointerException.
     */
    public void setEraseListener(PanelManager.EraseListener l) {
        mEraseListener = l;
        mPanelManager.setEraseListener(mEraseListener);
    }

    public final float getScale() {
        return mPanelManager.getScale();
    }

    /**
     * Binds the manager and its net manager and points the shared static handler at this manager,
     * replacing any manager another instance bound.
     */
    public void init(Context context, int width, int height, PanelManager manager) {
        mContext = context;
        mWidth = width;
        mHeight = height;
        mPanelManager = manager;
        mPanelNetManager = mPanelManager.getPanelNetManager();
        mHandler.setManager(mPanelManager);
    }

    /**
     * Zooms about the pinch focus. onScaleBegin records the starting scale and the focus in image
     * coordinates. onScale rescales and shifts the offset so that image point stays under the
     * fingers. onScaleEnd settles the result and redraws.
     */
    public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        private  float scale = 1.0f;
        private   float px = 0.0f;
        private   float py = 0.0f;
        private   float fx = 0.0f;
        private   float fy = 0.0f;
        private   float lastX = -1;
        private   float lastY = -1;
        private boolean reDraw = false;
        private boolean last = false;
        private boolean done = false;
        private boolean runing = false;
        /**
         * Latched once the scale has changed by 0.03 or more from the start; after that every
         * small change is applied.
         */
        private boolean doScale = false;
        private boolean working = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if (mPanelManager.isEnableMoveAndScale() && !mPanelManager.isWorking()) {

                if (mTouchAction == MotionEvent.ACTION_POINTER_DOWN || mTouchAction == MotionEvent.ACTION_POINTER_UP) {
                    return false;
                }
                float scaleFactor = detector.getScaleFactor();
                // Halves the detector's change: a factor of 1.2 becomes 1.1 and 0.8 becomes 0.9.
                // The result is then clamped to the manager's minimum and maximum scale.
                scaleFactor = 1.0f + (scaleFactor * 1.0f - 1.0f) / 2.0f;
                float newScale = scale * scaleFactor;
                if (newScale <  mPanelManager.getMinScale()) {
                    newScale = mPanelManager.getMinScale();
                } else if (newScale > mPanelManager.getMaxScale()) {
                    newScale = mPanelManager.getMaxScale();
                }
                float offsetX = detector.getFocusX();
                float offsetY = detector.getFocusY();

                // Compared with the scale at pinch start: going from 1.0 to 1.02 is skipped, while
                // 1.0 to 1.05 is applied and latches doScale.
                if (doScale || (Math.abs(newScale - scale) >= 0.03f)) {
                    mPanelManager.scale(newScale);
                    doScale = true;
                }
                // fx and fy are the focus in image coordinates; times the current scale minus the
                // screen focus gives the offset that pins that point. Example: fx 100 at scale 2
                // with focus x 150 gives offsetX 50.
                offsetX = fx * mPanelManager.getScale() - offsetX;
                offsetY = fy * mPanelManager.getScale() - offsetY;

                mPanelManager.offset(offsetX, offsetY);
                reDraw = true;
                // Posts a redraw, under the canvas lock, only when the offset moved more than 1
                // pixel since the previous onScale call.
                if (Math.hypot((offsetX - lastX), (offsetY - lastY)) > 1) {
                    synchronized (mPanelManager.getCanvas()) {
                        mPanelManager.postReDraw(true);
                    }
                }
                lastX = offsetX;
                lastY = offsetY;
            }
            return false;
        }



        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Refuses the pinch before the tap timeout has passed, while the manager is working,
            // or when move and scale are disabled.
            if (!enableScale) {
                return false;
            }
            if (mPanelManager.isEnableMoveAndScale() && !mPanelManager.isWorking()) {
                // Sends PaintView a synthetic up before the pinch takes over. Later in this method
                // any selection is also cleared.
                PaintView.doTouch(0, 0 , MotionEvent.ACTION_UP, 0);
                doScale = false;
                lastY = -1;
                lastX = -1;
                mPanelManager.setStatus(3);
                scale = mPanelManager.getScale();
                px =  mPanelManager.getOffsetX();
                py =  mPanelManager.getOffsetY();
                // The focus is stored in image coordinates so onScale can keep it under the
                // fingers.
                fx =  mPanelManager.toImagePosX(detector.getFocusX());
                fy =  mPanelManager.toImagePosY(detector.getFocusY());
                mPanelManager.getScale();
                if (mPanelManager.getSelectAction().hasSelected()) {
                    mPanelManager.clearSelection();
                }
                done = false;
                reDraw = false;
                last = false;
                working = true;
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // Returns early while the handled event is anything but an up, so settling happens at
            // the lift.
            if (handlingEvent != null && handlingEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                return;
            }
            if (!working) {
                return;
            }

            mPanelManager.handleEventListener(10, null, mPanelManager.getShapeMatrix());
            // With busy set, polls every 5 ms while isCompletedDraw reports true, which blocks the
            // calling thread; an interrupt ends only the current sleep.
            mPanelManager.setBusy(true);
            while (mPanelManager.isCompletedDraw()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }
            // In fixed-page mode the current page is fitted before the final redraw.
            if (mPanelManager.isFixedPageMode()) {
                mPanelManager.checkAndSuitFixedPage(mPanelManager.getCurrentPageIndex());
            }
            synchronized (mPanelManager.getCanvas()) {
                mPanelManager.postReDraw(false);
            }
            if (mPanelManager.isInNetPaint()) {
                mPanelManager.drawScreen(null, true);
            }
            mPanelManager.stopReDrawBitmap();
            // busy is cleared only after the redraw and stopReDrawBitmap, so the manager stays
            // busy for the whole settle.
            mPanelManager.setBusy(false);
            reDraw = false;
            last = true;
            done = true;
        }
    }

    public void setOnTouchListener(OnTouchListener l) {
        mOnTouchListener = l;
    }

    public interface OnTouchListener {
        void onTouchListener(MotionEvent event);
    }
}
