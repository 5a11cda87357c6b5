/*
 * Draws whatever the attached PanelManager renders and turns touch input on this view into panel
 * operations. onTouch records per-gesture state (first down, second-finger down, landing points,
 * highest finger count), feeds finger pinches to a scale detector whose listener zooms and offsets
 * the panel, then forwards each event to PanelManager.onTouch and, on lift, resolves taps, double
 * taps, multi-finger taps and status resets. A handler posts delayed messages that clear the
 * manager's operating flag and send a touch-up. The companion keeps one synchronized list of
 * rendered page bitmaps, shared by all instances, which drawPreview reads and fills on a
 * background thread. init(context, width, height, panelManager) must run first, since onTouch
 * returns false while no manager is set.
 */
package com.obtenor.paint.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewConfiguration
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.ClipHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelNetManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PenTimingConfig
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.core.checkAndSuitContinuousPage
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isStylus
import com.obtenor.paint.utils.isUp
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.abs

/**
 * Registers itself as its own touch listener in init, so touches reach onTouch before the view's
 * default touch handling.
 */
class PanelGlView : View, View.OnTouchListener {
    private val DEBUG: Boolean = true
    private lateinit var mContext: Context
    private var mOnTouchListener: PanelGlView.OnTouchListener? = null
    private var mMoveAndScale: Boolean = true
    private var enableScale: Boolean = true
    private var mEraseListener: PanelManager.EraseListener? = null
    private val scaleGestureListener: ScaleGestureListener = ScaleGestureListener()
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    private var startTime: Long = 0
    /**
     * Gates the timing log in startTime and flagTime; while false both helpers do nothing.
     */
    private var SHOW_COMSUME = false
    var mPanelManager : PanelManager? = null
    var mPanelNetManager : PanelNetManager? = null
    /**
     * Default size, replaced by the public init(context, width, height, panelManager).
     */
    private var mWidth = 1920
    private var mHeight = 1080
    private var mCreateListener: OnCreateListener? = null
    private var mOnInitDone: OnInitDone? = null
    private var mChangeListener: OnChangeListener? = null
    /**
     * Event time of the most recent lift, written on each up.
     */
    private var lastUpTime: Long = 0
    /**
     * Copy of the up event of the last single-finger tap, compared with the next tap to detect a
     * double tap; cleared once a double tap fires.
     */
    private var lastTap: MotionEvent? = null
    private val mTimeInterval: Long = 1000
    private var mTouchListener: TouchListener? = null
    /**
     * Masked action of the event being handled; onScale reads it to skip frames where a finger
     * lands or lifts.
     */
    private var mTouchAction: Int = 0
    /**
     * Codes for mHandler: clear the manager's operating flag, and send the delayed touch-up.
     */
    private val MSG_RESET_OPERATING = 1
    private val MSG_SET_TOUCH_UP = 2
    private var mLastDrawTime: Long = 0

    private val mHandler = ManagerHandler()
    /**
     * Last handled position, used to build an up event when a gesture is cancelled.
     */
    private var lastX: Float = 0.toFloat()
    private var lastY: Float = 0.toFloat()
    /**
     * Highest pointer count seen in the current gesture, updated after the manager gets each event
     * and reset to 0 on lift; tells single taps, pinches and multi-finger taps apart.
     */
    private var maxFinger: Int = 0
    /**
     * Starts at -1 for unset, so the first index stored does not count as a page change.
     */
    private var _pageIndex = -1
    private var annotation = false
    private var changed = false

    fun getChanged(): Boolean {
        return changed
    }

    fun setChanged(changed: Boolean) {
        this.changed = changed
    }

    fun getScale(): Float {
        return mPanelManager!!.scale
    }

    var zoomScale: Float = 1f

    private var loading: Boolean = false
    /**
     * With no manager, or in fixed-page mode that is not continuous, the stored index is reported;
     * otherwise the manager's current page index.
     */
    var pageIndex: Int
        get() {
            if (mPanelManager == null) {
                return _pageIndex
            } else if (!mPanelManager!!.isContinuousFixedPages() && mPanelManager!!.isFixedPageMode()) {
                return _pageIndex
            } else {
                return mPanelManager!!.currentPageIndex
            }
        }
        set(pageIndex) {
            // Example: -1 to 3 leaves changed alone; 2 to 3 sets it; 3 to 3 leaves it as it was.
            if (this._pageIndex != pageIndex && this._pageIndex >= 0)
                changed = true
            this._pageIndex = pageIndex
        }
    private var isShowing = false

    private var drawFinger = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    /**
     * Binds the view to its manager; the handler keeps only a weak reference to it.
     */
    fun init(context: Context, width: Int, height: Int, panelManager: PanelManager): Unit {
        mContext = context
        mWidth = width
        mHeight = height
        mPanelManager = panelManager
        mPanelNetManager = mPanelManager!!.panelNetManager
        mHandler.setManager(mPanelManager!!)
    }

    /**
     * Makes the view non-focusable, switches to a software layer when the build product or ID
     * contains a fixed marker, and sets up the scale detector with stylus and quick scale off and
     * a minimum span of 1.
     */
    private fun init(context: Context) {
        var startTime = System.currentTimeMillis()
        setFocusable(false)
        setFocusableInTouchMode(false)
        mContext = context
        if (Build.PRODUCT.uppercase().contains("HUAWEIPC") || Build.ID.uppercase().contains("HUAWEIPC")) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, Paint())
        }
        setOnTouchListener(this)
        mScaleGestureDetector = ScaleGestureDetector(mContext, scaleGestureListener)
        mScaleGestureDetector!!.isStylusScaleEnabled = false
        mScaleGestureDetector!!.isQuickScaleEnabled = false
        mScaleGestureDetector!!.setMinSpan(1)
    }

    fun destory() {
    }

    fun isSigned(): Int {
        return PaintView.isSigned()
    }

    fun setAnnotatoin(`is`: Boolean) {
        this.annotation = `is`
    }

    fun setOnCreateListener(listener: OnCreateListener) {
        this.mCreateListener = listener
    }

    fun setOnChangeListener(listener: OnChangeListener) {
        this.mChangeListener = listener
    }

    fun setOnInitDone(onInitDone: OnInitDone) {
        mOnInitDone = onInitDone
    }


    fun setTouchListener(listener: TouchListener) {
        this.mTouchListener = listener
    }

    fun setShowing(showing: Boolean) {
        this.isShowing = showing
    }

    /**
     * While this view is the manager's view, any request other than VISIBLE is ignored, so it
     * cannot be hidden; requests that match the current visibility are dropped too.
     */
    override fun setVisibility(visibility: Int) {
        if (getVisibility() != visibility) {
            if (mPanelManager != null && mPanelManager!!.getView() === this) {
                if (visibility != View.VISIBLE) {
                    return
                }
            }
            super.setVisibility(visibility)
        }
    }

    private fun startTime(info: String) {
        if (SHOW_COMSUME) {
            startTime = System.currentTimeMillis()
            XLog.info(info + " start time: " + startTime)
        }
    }

    private fun flagTime(info: String) {
        if (SHOW_COMSUME) {
            XLog.info("consume  " + info + ": " + (System.currentTimeMillis() - startTime))
        }
    }

    private fun handleTouchCallBack(event: MotionEvent) {
        if (mOnTouchListener != null) {
            mOnTouchListener!!.onTouchListener(event)
        }
    }

    fun setOnTouchListener(listener: PanelGlView.OnTouchListener) {
        mOnTouchListener = listener
    }

    /**
     * Nothing is drawn until a manager is set; the manager paints the whole canvas.
     */
    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            mPanelManager?.updateScreen(it, null)
        }
    }

    /**
     * Only scroll actions, such as a mouse wheel, go to the manager and use its result; other
     * generic events get the default handling.
     */
    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event != null && event!!.getActionMasked() == MotionEvent.ACTION_SCROLL && mPanelManager != null) {
            return mPanelManager!!.onTouch(event)
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * Event being processed by onTouch; the scale listener refuses to begin without one and
     * finishes a pinch only when it is an up.
     */
    private var handlingEvent: MotionEvent? = null
    /**
     * Copy of the first finger's down, the origin for touchDistance and the single-tap distance
     * test.
     */
    private var downEvent: MotionEvent? = null
    /**
     * Milliseconds from the gesture's down to the current event; onScale compares it with
     * scaleTime * scaleTimeFactor.
     */
    private var eventIntervalTime: Long = 0
    /**
     * Copy of the event where the second finger landed, the baseline for each finger's slope and
     * travel.
     */
    private var down2PointEvent:MotionEvent? = null
    // Where each finger of the gesture landed, by pointer id, and whether one has since moved past
    // the tap distance.
    private val fingerDowns = HashMap<Int, PointF>()
    private var fingersMoved = false
    /**
     * Time window in ms: 100 before the first down, reset to 300 on each down, cut to 130 when a
     * pinch moves steadily. With 300 and factor 1.3, onScale ignores events earlier than 390 ms
     * after down unless the finger pen is on.
     */
    private var scaleTime = 100
    private var scaleTimeFactor = 1.3f
    /**
     * Slope of each finger on the previous two-finger move, compared with the next to judge
     * steadiness.
     */
    private var scaleRate0 = -11f
    private var scaleRate1 = -11f
    /**
     * Count of consecutive two-finger moves with steady slopes; a count of 4 shortens scaleTime.
     */
    private var scaleMoveCount = 0
    /**
     * Returns false only while no manager is set; otherwise every event is consumed and returns
     * true.
     */
    override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
        var event = motionEvent
        if (mPanelManager == null)
            return false
        if (event!!.getAction() == MotionEvent.ACTION_CANCEL) {
            // a cancelled gesture is handled as lifted at the last known position
            event = MotionEvent.obtain(event!!.getDownTime(), event!!.getEventTime(), MotionEvent.ACTION_UP, lastX, lastY,
                    event!!.getMetaState())
        }

        // A new event within 30 ms of a lift cancels that lift's pending touch-up.
        mHandler.removeMessages(MSG_SET_TOUCH_UP)
        if (mTouchListener != null) {
            mTouchListener!!.onTouch(event)
        }
        var isUp = event!!.getActionMasked() == MotionEvent.ACTION_UP
        eventIntervalTime = event!!.getEventTime() - event.getDownTime()
        // Example: finger pen off and scaleTime 300, an event 200 ms after down gives false, so a
        // pinch starting now is refused by onScaleBegin.
        enableScale =  mPanelManager!!.isEnableFingerPen() || (eventIntervalTime > scaleTime)
        // The manager gets a copy of the event while fingers are down and null on lift.
        mPanelManager!!.setFingerMotion(!isUp, if (isUp) null else MotionEvent.obtain(event!!))
        // A new gesture clears every per-gesture record and restores the 300 ms window.
        if (event!!.isDown()) {
            down2PointEvent = null
            downEvent = MotionEvent.obtain(event!!)
            scaleTime = 300
            scaleMoveCount = 0
            fingerDowns.clear()
            fingersMoved = false
        }
        // Only the first time a second finger lands; later pointer-downs keep the original
        // baseline.
        if (event!!.actionMasked== MotionEvent.ACTION_POINTER_DOWN && event!!.pointerCount == 2 && down2PointEvent == null) {
            down2PointEvent = MotionEvent.obtain(event)
        }
        if (event!!.actionMasked == MotionEvent.ACTION_DOWN || event!!.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            fingerDowns[event.getPointerId(event.actionIndex)] = PointF(event.getX(event.actionIndex), event.getY(event.actionIndex))
        }
        // Once any finger has travelled the tap distance from where it landed, fingersMoved stays
        // true for the rest of the gesture.
        for (i in 0 until event!!.pointerCount) {
            val down = fingerDowns[event.getPointerId(i)] ?: continue
            fingersMoved = fingersMoved || Utils.pointDistance(down.x, down.y, event.getX(i), event.getY(i)) >= Utils.dpiTopixel(mContext, PenTimingConfig.getTapDistance())
        }
        val touchDurantTime = event!!.getEventTime() - event!!.getDownTime()
        // Zero when no down has been recorded yet.
        val touchDistance = if (downEvent == null) 0 else Utils.pointDistanceEvent(downEvent!!, event).toInt()
        if (event!!.pointerCount== 2) {
            // Only with the finger pen off: each finger's slope and travel are measured from where
            // the second finger landed.
            if (!mPanelManager!!.isEnableFingerPen() && down2PointEvent != null) {
                val slope0 = Utils.eventSlope(event, down2PointEvent!!, 0).toFloat()
                val distanceSc0 = Utils.pointDistanceEvent(event, down2PointEvent!!, 0).toFloat()
                val slope1 = Utils.eventSlope(event, down2PointEvent!!, 1).toFloat()
                val distanceSc1 = Utils.pointDistanceEvent(event, down2PointEvent!!, 1).toFloat()
                var resetTime0 = scaleRate0 * slope0 >= 0f
                var resetTime1 = scaleRate1 * slope1 >= 0f
                val minScaleMove = Utils.dpiTopixel(context, 4)
                // When both previous slopes share a sign, a pinch the listener has put in status 3
                // that lasted 60 to 1500 ms and moved more than 4 dp is ended: status becomes 5
                // and onScaleEnd runs again with the last detector. The count is set to -8 before
                // the check below.
                if (scaleRate0 * scaleRate1 > 0.001) {
                    if (maxFinger == 2 && touchDurantTime < 1500 && touchDurantTime > 60 && touchDistance > minScaleMove && mPanelManager!!.status == 3) {
                        mPanelManager!!.status = 5
                        scaleGestureListener.endDetector?.let {
                            scaleGestureListener.onScaleEnd(it)
                        }
                    }
                    scaleMoveCount = -8
                }
                // A move is steady when each slope keeps the sign of its previous one and differs
                // from it by under 0.3; example: 0.5 then 0.6 counts up, 0.5 then -0.2 resets.
                if (resetTime0 && resetTime1 ) {
                    if (abs(scaleRate0 - slope0) < 0.3 && abs(scaleRate1 - slope1) < 0.3) {
                        scaleMoveCount ++
                    } else {
                        scaleMoveCount = 0
                    }
                }else{
                    scaleMoveCount = 0
                }
                scaleRate0 = slope0
                scaleRate1 = slope1
                // After 4 steady moves with either finger more than 3 px from its landing point,
                // the pinch is accepted sooner.
                if (scaleMoveCount >= 4 && (distanceSc0> 3 || distanceSc1 > 3)) {
                    scaleTime = 130
                }
            }
        }
        mTouchAction = event!!.getActionMasked()
        handlingEvent = event
        // The detector gets only finger events with at most two pointers, and only when the
        // manager allows scaling and zoom; a stylus never drives a pinch.
        if (mPanelManager!!.isEnableScale) {
            if (mTouchAction == MotionEvent.ACTION_DOWN || mTouchAction == MotionEvent.ACTION_POINTER_DOWN ||
                    mTouchAction == MotionEvent.ACTION_POINTER_UP || mTouchAction == MotionEvent.ACTION_MOVE ||
                    mTouchAction == MotionEvent.ACTION_UP) {
                if (mPanelManager!!.canZoomPanel()) {
                    val isStylus = event.isStylus()
                    if (!isStylus && event!!.pointerCount <= 2 && mPanelManager!!.isEnableScale) {
                        if (touchDurantTime > 90) {
                            event!!.pointerCount
                        }
                        mScaleGestureDetector!!.onTouchEvent(event)
                    }
                    // onScaleEnd returns early unless the handled event is an up, so a two-finger
                    // lift with the pinch unfinished runs it again with the last detector.
                    if (event!!.getAction() == MotionEvent.ACTION_UP  && !scaleGestureListener.done) {
                        if (maxFinger == 2) {
                            scaleGestureListener.endDetector?.let {
                                scaleGestureListener.onScaleEnd(it)
                            }
                        }
                    }
                }
            }
        }
        // In status 3 or 4 the manager also gets the raw event, and drawFinger makes the lift
        // release status and re-render.
        if (mPanelManager!!.status == 3 || mPanelManager!!.status == 4) {
            mPanelManager!!.setMotionEvent(event)
            drawFinger = true
        }
        // Read before manager.onTouch, which may change the status.
        val originStatus = mPanelManager!!.status
        // With scaling off, a two-finger lift after more than 500 ms, or after finger drawing,
        // still reports a scale change.
        if (!mPanelManager!!.isEnableScale && isUp && maxFinger == 2 && (event.eventTime - event.downTime > 500 || drawFinger)) {
            mPanelManager?.handleOnScaleChanged()
        }
        // A quick tap of two to four fingers that neither moved nor scaled runs the finger tap set
        // in Settings, if it is one that can run; the first finger's stroke is then dropped, not
        // committed by this lift.
        val fingerTap = isUp && maxFinger in 2..4 && originStatus != 3 && touchDurantTime < scaleTime && !fingersMoved &&
                mPanelManager!!.multiTabListener?.canHandleTap(mPanelManager!!, maxFinger) == true
        if (fingerTap) {
            mPanelManager!!.touchEventManager.cancelTouch()
            mPanelManager!!.releaseWorkingCanvas()
        }
        mPanelManager!!.onTouch(event!!)
        if (event!!.pointerCount > maxFinger) {
            maxFinger = event!!.pointerCount
        }
        // Each event restarts the 550 ms timer, so the operating flag clears only after 550 ms
        // without touch events.
        mHandler.removeMessages(MSG_RESET_OPERATING)
        mHandler.sendEmptyMessageDelayed(MSG_RESET_OPERATING, 550)
        if (event!!.isUp()) {
            lastUpTime = event!!.getEventTime()
            // The selection is released only when no move animation is running.
            if (mPanelManager!!.isSelected == true) {
                if (mPanelManager!!.isInMoveAnimation == false) {
                    val selector = mPanelManager!!.selector
                    selector?.updateBounds()
                    mPanelManager!!.handleSelectedReleaseWithoutSetPage(mPanelManager!!.selectionManager.getSelection())
                }
            }
            // A single tap needs a gesture that was not a zoom, one finger, and a lift within the
            // tap distance of its down.
            if (drawFinger || originStatus == 3) {
                if (originStatus != 3 && maxFinger == 1 && downEvent != null) {
                    if (Utils.pointDistance(downEvent!!.x, downEvent!!.y, event!!.x, event!!.y) < Utils.dpiTopixel(mContext, PenTimingConfig.getTapDistance())) {
                        mPanelManager!!.handleSingleClick(event!!.x, event!!.y)
                        // A tap that starts within the double-tap timeout after the last tap, near it, is a double tap.
                        val tap = lastTap
                        lastTap = MotionEvent.obtain(event)
                        if (tap != null && event.downTime - tap.eventTime < ViewConfiguration.getDoubleTapTimeout() &&
                                Utils.pointDistanceEvent(tap, event) < Utils.dpiTopixel(mContext, PenTimingConfig.getTapDistance())) {
                            lastTap = null
                            mPanelManager!!.handleDoubleClick(event.x, event.y)
                        }
                    }
                }
                mPanelManager!!.releaseStatus()
                if (mPanelManager!!.isInMoveAnimation == false) {
                    mPanelManager!!.reRenderAll(false)
                }
            }
            if (fingerTap) {
                mPanelManager!!.handleMultiTap(maxFinger)
            }
            // Every lift ends in status 5; the touch-up follows 30 ms later unless another event
            // arrives first.
            mPanelManager!!.setStatus(5)
            drawFinger = false
            mHandler.sendEmptyMessageDelayed(MSG_SET_TOUCH_UP, 30)
            maxFinger = 0
        }
        lastX = event?.x as Float
        lastY = event?.y as Float
        return true
    }

    /**
     * Keeps the image point under the pinch focus fixed on screen while the scale changes, using
     * the scale, focus and page captured at begin; done and endDetector let onTouch finish a pinch
     * itself.
     */
    inner class ScaleGestureListener : ScaleGestureDetector.OnScaleGestureListener {
        private var px: Float = 0.toFloat()
        private var py: Float = 0.toFloat()
        private var fx: Float = 0.toFloat()
        private var fy: Float = 0.toFloat()
        private var reDraw = false
        private var doScale = false
        private var scale = 1.0f
        /**
         * Offset of the previous frame, reset to -1 at begin, used to skip redraws for tiny offset
         * changes.
         */
        private var lastX = -1f
        private var lastY = -1f
        private var working = false
        private var runing = false
        private var last : Boolean = false
        private var workingPage : Page? = null
        var done = false
        var endDetector : ScaleGestureDetector? = null


        /**
         * Refuses while the manager is busy, scaling is off, an action is done, a finger lands or
         * lifts, or too little time has passed since down. Always returns false; newScale
         * multiplies the scale captured at begin, so the detector's factor is taken as relative to
         * the pinch start.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (mPanelManager == null)
                return false
            if (!mPanelManager!!.isEnableMoveAndScale || mPanelManager!!.isWorking() || !mPanelManager!!.isEnableScale) {
                return false
            }
            if (mPanelManager!!.isActionDone) {
                return false
            }
            if (mTouchAction == MotionEvent.ACTION_POINTER_DOWN || mTouchAction == MotionEvent.ACTION_POINTER_UP) {
                return false
            }
            if (eventIntervalTime < scaleTime * scaleTimeFactor && !mPanelManager!!.isEnableFingerPen) {
                return false
            }

            val samePage: Boolean
            // If the page changed mid-pinch, a non-continuous layout aborts; a continuous one
            // re-anchors the focus on the new page and applies no offset this frame.
            if (workingPage != mPanelManager!!.getCurrentPage()) {
                if (!mPanelManager!!.isContinuousFixedPages()) {
                    return false
                } else {
                    workingPage = mPanelManager!!.getCurrentPage()
                    px = mPanelManager!!.getOffsetX()
                    py = mPanelManager!!.getOffsetY()
                    fx = mPanelManager!!.toImagePosX(detector.focusX)
                    fy = mPanelManager!!.toImagePosY(detector.focusY)
                    samePage = false
                }
            } else {
                samePage = true
            }
            mPanelManager!!.setStatus(3)
            // the scale step is damped on screens refreshing at 89 Hz or more
            val diff = if (mPanelManager!!.refreshRate < 89f) 1f else 0.85f
            // Example: scale 2.0 and factor 1.1 give 2.2 below 89 Hz, and 2.0 * (0.1 * 0.85 + 1) =
            // 2.17 at 120 Hz.
            var newScale = scale * ((detector.scaleFactor * 1f - 1.0f) * diff + 1.0f)
            // Example with minScale 0.5: 0.3 becomes 0.5, except in continuous pages with auto
            // center, where 0.3 stays and 0.2 becomes 0.25.
            if (newScale < mPanelManager!!.minScale) {
                if (!mPanelManager!!.isContinuousFixedPages || !mPanelManager!!.noteUserData.isAutoCenter) {
                    newScale = mPanelManager!!.minScale
                } else {
                    if (newScale < mPanelManager!!.minScale / 2f) {
                        newScale = mPanelManager!!.minScale / 2f
                    }
                }
            } else if (newScale > mPanelManager!!.maxScale) {
                newScale = mPanelManager!!.maxScale
            }

            val x = detector.focusX
            val y = detector.focusY
            // Once the scale has moved by 0.001, doScale stays true and every later frame applies
            // its scale.
            if (doScale || abs(newScale - scale) >= 0.001f) {
                doScale = true
                mPanelManager!!.scale(newScale, true)
            }
            // Offset that puts image point fx under screen x: fx 100 at scale 2 with focus 150
            // gives offset 50.
            val tofx = fx * mPanelManager!!.scale - x
            val tofy = fy * mPanelManager!!.scale - y
            if (samePage) {
                mPanelManager!!.offset(tofx, tofy)
            }
            reDraw = true
            // A redraw is posted only when the offset moved more than 0.05 px since the last
            // frame.
            if (Math.hypot((tofx - lastX).toDouble(), (tofy - lastY).toDouble()) > 0.05) {
                mPanelManager!!.postReDraw(true)
            }
            lastX = tofx
            lastY = tofy
            return false
        }

        /**
         * Returns true only when the pinch is accepted; if enableScale is off it reports a scale
         * change and refuses. Captures the start state and calls onScale at once so the first
         * frame takes effect.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            if (!enableScale) {
                mPanelManager?.handleOnScaleChanged()
                return false
            }
            if (handlingEvent == null)
                return false
            if (!mPanelManager!!.isEnableMoveAndScale || mPanelManager!!.isWorking()) {
                return false
            }

            // Sends the same doTouch call that the delayed touch-up message sends.
            PaintView.doTouch(0f, 0f, 1, 0)
            workingPage = mPanelManager!!.getCurrentPage()
            doScale = false
            lastX = -1f
            lastY = -1f

            mPanelManager!!.setStatus(3)
            scale = mPanelManager!!.scale
            px = mPanelManager!!.getOffsetX()
            py = mPanelManager!!.getOffsetY()
            fx = mPanelManager!!.toImagePosX(detector.focusX)
            fy = mPanelManager!!.toImagePosY(detector.focusY)
            done = false
            reDraw = false
            last = false
            working = true
            onScale(detector)
            return true
        }

        /**
         * Stores the detector before any check so onTouch can run this again on the lift; the
         * pinch finishes only on an up, when one was begun, and on its own page unless pages are
         * continuous.
         */
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            endDetector = detector
            if (handlingEvent != null && handlingEvent!!.getActionMasked() != MotionEvent.ACTION_UP) {
                return
            }

            if (!working) {
                return
            }

            if (mPanelManager == null) {
                return
            }

            if (workingPage != mPanelManager!!.currentPage && !mPanelManager!!.isContinuousFixedPages())
                return

            mPanelManager!!.handleEventListener(10, null, mPanelManager!!.getShapeMatrix())
            // The manager is marked busy while the final layout and redraw run.
            mPanelManager!!.setBusy(true)
            var change = false
            // Only fixed-page mode snaps the page after a pinch: continuous pages only with auto
            // center, others always, redrawing if the page moved.
            if (mPanelManager!!.isFixedPageMode()) {
                if (mPanelManager!!.isContinuousFixedPages()) {
                    if (!mPanelManager!!.isAutoCenter()) {
                        change = false
                    } else {
                        change = mPanelManager!!.checkAndSuitContinuousPage(pageIndex, true)
                    }
                } else {
                    change = mPanelManager!!.checkAndSuitFixedPage(pageIndex, false)
                    if (change) {
                        mPanelManager!!.reDraw()
                    }
                }
            }
            // When nothing was snapped, the pending redraw is posted, net paint redraws the screen
            // and the redraw bitmap stops.
            if (!change) {
                mPanelManager!!.postReDraw(false)
            }
            if (mPanelManager!!.isInNetPaint() && !change) {
                mPanelManager!!.drawScreen(null, true)
            }
            if (!change) {
                mPanelManager!!.stopReDrawBitmap()
            }
            mPanelManager?.handleOnScaleChanged()
            mPanelManager!!.setBusy(false)
            reDraw = false
            last = true
            done = true
        }
    }

    /**
     * Needs the manager set by init before it is called.
     */
    fun setEraseListener(l: PanelManager.EraseListener) {
        mEraseListener = l
        mPanelManager!!.setEraseListener(l)
    }

    interface OnCreateListener {
        fun onCreateListener()
    }


    interface OnInitDone {
        fun onInitDone()
    }


    interface OnChangeListener {
        fun OnChangeListener(from: Int, to: Int)
    }

    interface OnTouchListener {
        fun onTouchListener(event: MotionEvent)
    }

    /**
     * Draws the cached render of the current page if one matches the panel's matrix; otherwise a
     * background render starts and its callback invalidates the view to draw again. The bitmap is
     * reloaded from its file and recycled after drawing, so each draw reads the file.
     */
    private fun drawPreview(panelManager: PanelManager, canvas: Canvas) {
        val zoomPage : Page? = panelManager.getPage(pageIndex)
        if (zoomPage == null) {
            return
        }
        loading = true
        val result = getBitmapCacheOrAdd(panelManager, zoomPage, pageIndex, callBack = {
            loading = false
            postInvalidate()
        })
        if (result?.restoreBitmap() == null) {
            return
        }
        loading = false
        canvas.drawBitmap(result.bitmap ?: return, 0f, 0f, null)
        result.bitmap?.recycle()
    }

    /**
     * A page rendered under one matrix: bitmap in memory, and path to its file copy once
     * saveBitmap has run.
     */
    class BitmapCache {
        var page: Page? = null
        var path: String = ""
        var bitmap: Bitmap? = null
        val shapeMatrix = ShapeMatrix()

        /**
         * Reloads the bitmap from its file into bitmap; returns null on any exception or
         * out-of-memory error.
         */
        fun restoreBitmap(): Bitmap? {
            val path = path?: return null
            try {
                bitmap = BitmapUtils.restoreBitmapFromCache(path)
                return bitmap
            } catch (e: OutOfMemoryError) {
            } catch (e: Exception) {
            }
            return null
        }

        /**
         * Recycled bitmaps are not saved; failures are logged and path stays as it was.
         */
        fun saveBitmap() {
            bitmap?.also {
                try {
                    if (it.isRecycled) return
                    // The file name comes from an MD5 of the page and matrix strings, so entries
                    // whose pages and matrices give the same strings share a file.
                    path = PanelManager.PDF_CACHE_DIR + "/" + Utils.getMD5(page.toString() + shapeMatrix.toString())
                    BitmapUtils.saveBitmapToCache(it, path)
                } catch (e: Exception) {
                    XLog.error("panel cache", e)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every instance and guarded by synchronizing on the list itself.
         */
        val pageBitmaps = mutableListOf<BitmapCache>()
        /**
         * Eviction starts only when the list holds more than 6 entries, so it can reach 7.
         */
        val maxBitmapCache = 6
        /**
         * Recycles every live bitmap and empties the list.
         */
        fun clearBitmapCache() {
            synchronized(pageBitmaps) {
                for (bitmap in pageBitmaps) {
                    if (bitmap.bitmap != null && bitmap.bitmap!!.isRecycled == false) {
                        bitmap.bitmap?.recycle()
                    }
                }
                pageBitmaps.clear()
            }
        }

        /**
         * Only the first entry for zoomPage is recycled and removed; the loop runs over a copy so
         * removing from the list does not disturb it.
         */
        fun clearPageCache(zoomPage: Page) {
            synchronized(pageBitmaps) {
            ArrayList(pageBitmaps).map {
                it.apply {
                    if (zoomPage == page) {
                        if (bitmap != null && bitmap?.isRecycled == false) {
                            bitmap?.recycle()
                        }
                        pageBitmaps.remove(it)
                        return
                    }
                }
            }
            }

        }

        /**
         *
         * @param zoomPage :bitmap's page;
         * @param pageIndex :index of the page drawn into the bitmap
         */
        fun addBitmapCache(panelManager: PanelManager, zoomPage: Page, pageIndex: Int, targetMatrix : ShapeMatrix): BitmapCache {
            var bitmap: Bitmap? = null
            // reuse the oldest cached bitmap once the cache is full
            val width = panelManager.width
            val height = panelManager.height
            synchronized(pageBitmaps) {
                if (pageBitmaps.size > maxBitmapCache) {
                    bitmap = pageBitmaps[0].bitmap
                    pageBitmaps.removeAt(0)
                }
            }
            val bc = BitmapCache()
            bc.page = zoomPage
            bc.bitmap = bitmap
            bc.shapeMatrix.set(targetMatrix)
            // A reused bitmap of another size is dropped and a new one is created below.
            if (bc.bitmap != null && (bc.bitmap!!.getWidth() != width || bc.bitmap!!.getHeight() != height)) {
                bc.bitmap!!.recycle()
                bc.bitmap = null
            }

            if (bc.bitmap != null) {
                if (bc.bitmap!!.isRecycled == true) {
                    bc.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                }
            } else {
                bc.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }

            // The clip is kept between save and restore; with extended width it is clipped to the
            // page rectangle, otherwise the manager sets the clip.
            val canvas = Canvas()
            canvas.setBitmap(bc.bitmap)
            canvas.save()
            PanelUtils.cleanCanvas(canvas)
            if (panelManager.hasExtendWidth()) {
                val pageRect = zoomPage.getPageRect()
                if (pageRect != null) {
                    var rect = ClipHelper.getClipRect(panelManager, panelManager.noteInfo, pageRect, targetMatrix)
                    if (rect != null) {
                        canvas.clipRect(rect)
                    }
                }
            } else {
                panelManager.clipCanvas(canvas)
            }
            panelManager.drawPageToCanvas(panelManager.getPage(pageIndex), canvas, targetMatrix)
            canvas.restore()
            synchronized(pageBitmaps) {
                pageBitmaps.add(bc)
                bc.saveBitmap()
            }
            return bc
        }

        /**
         * Returns a cached entry for this page whose matrix nearly equals the target; on a miss it
         * returns null and renders on a new thread, handing the entry to callBack there.
         */
        fun getBitmapCacheOrAdd(panelManager: PanelManager, zoomPage: Page, pageIndex: Int, callBack : (bc : BitmapCache) -> Unit): BitmapCache? {
            val caches= mutableListOf<BitmapCache>()
            synchronized(pageBitmaps) {
                caches.addAll(pageBitmaps)
            }
            val targetMatrix = ShapeMatrix(panelManager!!.getShapeMatrix())
            val currentDocument = panelManager.getDocument(zoomPage)
            var currentMatrix : ShapeMatrix? = null
            currentMatrix = panelManager.getSuitFixedPageMatrix(currentDocument, panelManager.currentPage, panelManager.currentPageIndex)
            // If the panel sits at the current page's fit matrix, the target is the fit matrix of
            // zoomPage; otherwise the current scale is kept and only the offset along the swipe
            // axis is set.
            if (currentMatrix.nearMathEquals(targetMatrix)) {
                targetMatrix.set(panelManager.getSuitFixedPageMatrix(currentDocument, zoomPage, pageIndex))
            } else {
                if (panelManager.getSwipeOrientation() != PanelManager.SwipeOrientation.HORIZONTAL) {
                    val realH = panelManager.getFixedPageHeight(currentDocument, zoomPage, pageIndex)
                    val shapeH = panelManager.toScreenWidth(realH, targetMatrix)
                    // Example, vertical: a page 800 px tall on screen in a 1000 px panel is placed
                    // 100 px from the top; a taller next page is top-aligned, a taller previous
                    // page is aligned to its end.
                    if (pageIndex > panelManager.getCurrentPageIndex()) {
                        if (shapeH > panelManager.getHeight()) { // fixed page is larger than panel
                            targetMatrix!!.offsetY = 0.toFloat()
                        } else {
                            targetMatrix!!.offsetY = panelManager.getOffsetYForScreen(targetMatrix, (panelManager.getHeight()-shapeH)/2)
                        }
                    } else { // previous page
                        if (shapeH > panelManager.getHeight()) {
                            targetMatrix!!.offsetY = panelManager.getOffsetYForEnd(targetMatrix, realH)
                        } else {
                            targetMatrix!!.offsetY = panelManager.getOffsetYForScreen(targetMatrix, (panelManager.getHeight()-shapeH)/2)
                        }
                    }

                } else {
                    val realW = panelManager.getFixedPageWidth(currentDocument, zoomPage, pageIndex)
                    val shapeW = panelManager.toScreenWidth(realW, targetMatrix)
                    if (pageIndex > panelManager.getCurrentPageIndex()) {
                        if (shapeW > panelManager.getWidth()) { // fixed page is larger than panel
                            targetMatrix!!.offsetX = 0.toFloat()
                        } else {
                            targetMatrix!!.offsetX = panelManager.getOffsetXForScreen(targetMatrix, (panelManager.getWidth()-shapeW)/2)
                        }
                    } else { // previous page
                        val realw = panelManager.getFixedPageWidth(currentDocument, zoomPage, pageIndex)
                        if (shapeW > panelManager.getWidth()) { // fixed page is larger than panel
                            targetMatrix!!.offsetX = panelManager.getOffsetXForEnd(targetMatrix, realw)
                        } else {
                            targetMatrix!!.offsetX = panelManager.getOffsetXForScreen(targetMatrix, (panelManager.getWidth()-shapeW)/2)
                        }
                    }
                }
            }

            // The first entry for this page with a nearly equal matrix is returned.
            for (bitmap in caches.iterator()) {
                if (bitmap.page == zoomPage) {
                    if (bitmap.shapeMatrix.nearMathEquals(targetMatrix)) {
                        return bitmap
                    }
                }
            }
            Utils.runInNewThread {
                val bitmap = addBitmapCache(panelManager, zoomPage, pageIndex, targetMatrix)
                callBack(bitmap)
            }
            return null
        }

    }

    interface TouchListener {
        fun onTouch(event: MotionEvent)
    }


    /**
     * Always null; this view does not use a surface.
     */
    fun getSurfaceHolder(): SurfaceHolder? {
        return null
    }


    /**
     * Built with the constructing thread's looper, so messages run on that thread; the weak
     * reference lets the manager be collected, and messages arriving after that are dropped.
     */
    private inner class ManagerHandler : Handler() {
        private var managerRef: WeakReference<PanelManager?> = WeakReference(null)

        fun setManager(manager: PanelManager) {
            managerRef = WeakReference(manager)
        }

        override fun handleMessage(msg: Message) {
            val manager = managerRef.get()
            if (manager == null) {
                return
            }
            when (msg.what) {
                MSG_RESET_OPERATING -> {
                    manager.setOperating(false)

                }
                MSG_SET_TOUCH_UP -> {
                    // In net paint the touch-up is not sent.
                    if (!manager.isInNetPaint()) {
                        PaintView.doTouch(0f, 0f, 1, 0)
                    }
                }
            }
            super.handleMessage(msg)
        }
    }
}
