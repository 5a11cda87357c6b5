/*
 * Pages a panel through a RecyclerView and routes each touch either to list scrolling or to the
 * panel view held by a PanelManager. dispatchTouchEvent sends multi-finger gestures straight to
 * the panel view and keeps layout suppressed while they last. onInterceptTouchEvent decides for
 * single touches whether the list may scroll, a drag should switch pages, or the event goes to the
 * panel view. Both methods toggle suppressLayout through suppressSwipe. Per-gesture state such as
 * downEvent, drag, direction and the two event buffers is reset on down events.
 */
package com.obtenor.paint.views

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PenTimingConfig
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp

/**
 * Without a PanelManager this behaves as a plain RecyclerView; the AttributeSet constructors leave
 * manager null until it is assigned.
 */
@SuppressLint("ViewConstructor")
class PanelRecycleView : RecyclerView {

    /**
     * Copy of the down event that may start a page-switch drag; stays null when canSwitchWithDrag
     * returned 0.
     */
    private var downEvent: MotionEvent? = null
    /**
     * Bit mask from canSwitchWithDrag: bit 1 allows a drag toward negative distance, bit 2 toward
     * positive distance.
     */
    private var direction = 0
    /**
     * Holds up to 10 samples taken while the finger has not yet moved along the swipe axis.
     */
    private val motionEvents = mutableListOf<MotionEvent>()
    /**
     * Once set, the rest of the gesture goes to RecyclerView's own intercept logic.
     */
    private var drag = false
    /**
     * A pen-mode finger down within 50 ms of this time is swallowed.
     */
    private var lastUpTime = 0L
    var manager: PanelManager? = null
    /**
     * Latches true once a gesture has had two pointers, so later single-pointer events of that
     * gesture still take the direct path; cleared on down.
     */
    private var directTouch = false
    /**
     * Holds at most 12 copies of this gesture's events, used to tell which way the finger moved
     * horizontally.
     */
    private val eventList = mutableListOf<MotionEvent>()
    /**
     * Records whether the shared PenTimingConfig.TapTiming currently carries the extra 200, so it
     * is raised or lowered only once per switch.
     */
    private var tapTimingRaised = false

    /**
     * Picks the axis for page drags and edge checks: y when true, x when false.
     */
    var swipeOrientationVertial = true

    constructor(context: Context, manager: PanelManager) : super(context) {
        this.manager = manager
        setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING)
        if (Build.VERSION.SDK_INT >= 26) {
            setFocusable(View.NOT_FOCUSABLE)
        }
    }

    constructor(context: Context, set: AttributeSet?) : super(context, set)

    constructor(context: Context, set: AttributeSet?, defStyle: Int) : super(context, set, defStyle)

    private fun isCorner(event: MotionEvent) : Boolean {
        return manager?.isCorner(event.x, event.y)?:false
    }

    private fun suppressSwipe(suppress: Boolean) {
        suppressLayout(suppress)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.isDown) {
            directTouch = false
        }

        if (ev.isUp) {
            suppressSwipe(false)
        }

        // Single-pointer gestures that never went multi-touch take the normal RecyclerView path.
        if (!directTouch && ev.pointerCount < 2) {
            return super.dispatchTouchEvent(ev) // panel's touch event intercept
        }

        directTouch = true
        suppressSwipe(true)

        // multi-finger touches are passed to the panel view directly
        drag = false
        manager?.let {
            // Only in non-continuous fixed-page mode does the panel view get the raw event here,
            // on top of the normal dispatch below.
            if (it.isFixedPageMode && !it.isContinuousFixedPages) {
                it.view?.let { view -> view.onTouch(view, ev) }

                if (ev.isUp) {
                    // mark the action done while the up event is dispatched
                    it.setActionDone()

                    // setActionDone holds only for this dispatch and is reset right after, so it
                    // marks just the final up.
                    val result = super.dispatchTouchEvent(ev)

                    it.resetActionDone()
                    return result
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    // scroll events are handled by the panel manager
    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            if (event.actionMasked == MotionEvent.ACTION_SCROLL)
                // The manager's answer is used when a manager exists; otherwise default handling
                // runs.
                return manager?.onTouch(event)?:super.onGenericMotionEvent(event)
        }

        return super.onGenericMotionEvent(event)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        manager?.let {

            if (it.view == null) {
                return super.onInterceptTouchEvent(e)
            }

            // Outside fixed-page mode, or when the first pointer is a stylus, swiping stays
            // suppressed until the up event.
            if (!it.isFixedPageMode || e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                suppressSwipe(!e.isUp)
                return super.onInterceptTouchEvent(e)
            }

            if (e.isDown)
            {
                if (it.isMoveAnywhere)
                    suppressSwipe(true)

                eventList.clear()
            }

            if (e.isUp) {
                lastUpTime = e.eventTime
                suppressSwipe(false)
                eventList.clear()
            }

            // The 20 dp margin, in pixels, by which a page must overrun an edge before the swipe
            // is released.
            val block = Utils.dpiTopixel(context, 20f)
            val fingerCount = e.pointerCount
            if (eventList.size <= 11) // cap the number of buffered events
                eventList.add(MotionEvent.obtain(e))

            // release the swipe when the page is already scrolled past its edge
            if (fingerCount == 1 && !it.isMoveAnywhere && !it.isEnableFingerPen
                && it.isFixedPageMode && it.status == 4 && eventList.size >= 10) {
                // Vertically, release when the page top sits more than block above the screen or
                // the bottom gap exceeds block; with block 40, offsetY -50 releases.
                if (swipeOrientationVertial) {
                    if (it.offsetY < -block || it.height - it.pageScreenBottom > block) {
                        suppressSwipe(false)
                        return super.onInterceptTouchEvent(e)
                    }
                } else {
                    val pageWidthInScreen = it.toScreenWidth(it.getFixedPageWidth(it.currentPage, it.currentPageIndex))

                    var diffLeft = 0f
                    var diffRight = 0f
                    // A page narrower than the panel is centred, so each side's slack is added to
                    // the threshold; width 1000 and page 800 give 100 per side.
                    if (pageWidthInScreen < it.width) {
                        diffLeft = ((it.width - pageWidthInScreen) / 2).toFloat()
                        diffRight = diffLeft
                    }
                    val left = it.offsetX < -(block + diffLeft)
                    val right = it.pageScreenRight - it.width < -(block + diffRight)

                    val firstTouchPointX = eventList.first().x
                    val lastTouchPointX = eventList.last().x
                    // The finger moved left when the first buffered x exceeds the last; the swipe
                    // is released only if the page overruns the edge on that side.
                    val touchDirectionLeft = firstTouchPointX > lastTouchPointX

                    //  check touch page and last touch position
                    if (touchDirectionLeft && left || !touchDirectionLeft && right) {
                        suppressSwipe(false)
                        return super.onInterceptTouchEvent(e)
                    }
                }
            }

            // 处理笔在角点的情况
            var penInCorner = false

            if (e.isDown && it.isPenModeAndFingerTouch(e)) {

                // A down within 50 ms of the last up is consumed: swiping stays off and returning
                // true intercepts it.
                if (e.eventTime - lastUpTime < 50) {
                    suppressSwipe(true)
                    it.setActionDone()
                    return true
                }
                else if (isCorner(e)) {
                    // A pen-mode finger down in a corner adds 200 to the tap timing once; a finger
                    // down elsewhere takes it back off.
                    if (!tapTimingRaised) {
                        // The change is global to PenTimingConfig, so it persists until a
                        // non-corner pen-mode down reverses it.
                        PenTimingConfig.TapTiming += 200
                        tapTimingRaised = true
                    }
                    penInCorner = true

                    // pen down in corner    disable scroll
                    suppressSwipe(true)
                } else {
                    if (tapTimingRaised) {
                        PenTimingConfig.TapTiming -= 200
                        tapTimingRaised = false
                    }
                    suppressSwipe(false)
                }
            }

            val canScrollPanel = it.isFixedPageMode && !it.isEnableFingerPen

            // freeze the layout unless the panel can scroll
            isLayoutFrozen = !canScrollPanel

            // With two or fewer fingers in non-continuous mode, swiping is off only while the pen
            // is in a corner.
            if (canScrollPanel) {
                if (fingerCount <= 2 && !it.isContinuousFixedPages) {
                    suppressSwipe(penInCorner)
                } else {
                    // if scale or multi-fingers, panel should't scroll
                    suppressSwipe(true)
                }
            }

            // Multi-finger events are never intercepted here; dispatchTouchEvent delivers them.
            if (fingerCount >= 2)
                return false

            val action = e.actionMasked
            if (action == MotionEvent.ACTION_DOWN) {
                direction = 0
                downEvent = null
                drag = false
                motionEvents.clear()
            }

            // stylus events go straight to the panel view
            if (e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                return it.view.onTouchEvent(e)
            }

            if (drag) {
                return super.onInterceptTouchEvent(e)
            }

            // start scroll page
            if (action == MotionEvent.ACTION_DOWN && downEvent == null) {
                // The direction mask is read once per gesture at down; a non-zero mask lets
                // RecyclerView start tracking the drag.
                direction = it.canSwitchWithDrag(swipeOrientationVertial)
                if (direction != 0) {
                    downEvent = MotionEvent.obtain(e)
                    return super.onInterceptTouchEvent(e)
                }
            }

            // decide whether a single-finger drag switches pages
            if (downEvent != null) {
                val distanceY = e.y - downEvent!!.y
                val distanceX = e.x - downEvent!!.x

                // page fixed mode, only enable switch page with scroll draw
                // distanceX < 0  ⬅      distanceX > 0   ➡
                // distanceY < 0  ⬆      distanceY > 0   ⬇
                if (fingerCount == 1) {
                    if (swipeOrientationVertial) {
                        // While the finger has not moved along the axis, up to 10 events are
                        // buffered and the decision waits; after that a zero distance falls
                        // through and drops the candidate.
                        if (Utils.isFloatEqual(distanceY, 0f) && motionEvents.size < 10) {
                            motionEvents.add(MotionEvent.obtain(e))
                            return super.onInterceptTouchEvent(e)
                        }

                        // scroll -> draw next page
                        if (distanceY < 0 && direction and 1 != 0) {
                            drag = true
                            return super.onInterceptTouchEvent(e)
                        }

                        // scroll <- draw prevoius page
                        if (distanceY > 0 && direction and 2 != 0) {
                            drag = true
                            return super.onInterceptTouchEvent(e)
                        }
                    } else {
                        if (Utils.isFloatEqual(distanceX, 0f) && motionEvents.size < 10) {
                            motionEvents.add(MotionEvent.obtain(e))
                            return super.onInterceptTouchEvent(e)
                        }

                        // scroll -> draw next page
                        if (distanceX < 0 && direction and 1 != 0) {
                            drag = true
                            return super.onInterceptTouchEvent(e)
                        }

                        // scroll <- draw prevoius page
                        if (distanceX > 0 && direction and 2 != 0) {
                            drag = true
                            return super.onInterceptTouchEvent(e)
                        }
                    }
                }

                // A move in a disallowed direction drops the candidate, so later moves go to the
                // panel view instead.
                motionEvents.clear()
                downEvent = null
            }

            if (it.view != null) {
                it.view.onTouchEvent(e)

                // Status 3 keeps swiping suppressed until the up event.
                if (!e.isUp && it.status == 3)
                    suppressSwipe(true)
            }

            // Not intercepting leaves the event flowing to child views.
            return false
        }

        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return super.onTouchEvent(e)
    }

    companion object {
        private const val DUMP_TOUCH_FLAG = 0x10000
    }
}
