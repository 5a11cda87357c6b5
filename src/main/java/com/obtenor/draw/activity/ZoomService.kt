/*
 * Runs a resizable zoom strip whose board shows a magnified part of the activated panel manager's
 * content, through that manager's otherPanelManager. show() wires the handlers once, restores the
 * saved strip height after layout, attaches zoomBoard to the other manager and links the pair.
 * hide() and switchToManager() detach and free it again. The navigation buttons animate the other
 * manager's offsets: a horizontal step is a fraction of the zoom board width, and a row change is
 * one zoom board height. workingPanelManager records which manager currently owns zoomBoard.
 */
package com.obtenor.draw.activity

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.PadWhiteBoard
import com.obtenor.draw.R
import com.obtenor.draw.closeStartWindow
import com.obtenor.draw.initPanelManagerListener
import com.obtenor.draw.setupActivatedBoader
import com.obtenor.draw.setupSplitLineParams
import com.obtenor.paint.core.PanelLinker
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show

class ZoomService(val activity: PadActivity, val rootLayout: ViewGroup) {
    /**
     * Views are looked up lazily on first access, so rootLayout must already contain these ids
     * when show() or a handler first runs.
     */
    private val boardLayout by lazy { rootLayout.findViewById<ViewGroup>(R.id.board_layout) }
    private val zoomBoard by lazy { rootLayout.findViewById<PadWhiteBoard>(R.id.zoom_board) }
    private val zoomLayout by lazy { rootLayout.findViewById<ViewGroup>(R.id.zoom_layout) }

    /**
     * Guards initBase so the touch and click listeners are attached only once, however often
     * show() is called.
     */
    private var inited = false
    /**
     * Set by show() on the non-linked path and by switchToManager(); switchToManager() compares
     * against it to skip a no-op switch and to free the previous manager's zoom side.
     */
    private var workingPanelManager: PanelManager? = null

    /**
     * Captured at ACTION_DOWN; each ACTION_MOVE computes the new height relative to these two
     * values rather than incrementally.
     */
    private var moveDownY = 0f
    private var frameDownHeight = 0f

    private val defaultMoveAnimationTime = 120L

    /**
     * Each next/prev step moves 80% of the zoom board width, so neighbouring frames overlap by
     * 20%; a 1000 px wide zoom board steps 800 px.
     */
    private val defaultFrameStep = 0.8f

    /**
     * Tolerance for treating a position as already at an edge, so a frame that stops a fraction
     * short of the edge still wraps to the next row instead of taking a tiny step.
     */
    private val returnMargin = 2f

    /**
     * Placeholders until a drag starts or show() measures boardLayout; both paths then set min to
     * one fifth and max to three quarters of the board height, e.g. 1000 px gives 200..750 px.
     */
    private var minHeight = 100f
    private var maxHeight = 200f
    private var allHeight = 500f

    private fun initBase() {
        if (inited) return

        val zoomFrameMove = rootLayout.findViewById<View>(R.id.zoom_frame_move)
        zoomFrameMove.setOnClickListener { }
        zoomFrameMove.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Bounds are recomputed at every drag start, so a board layout resized since
                    // the last drag is respected.
                    allHeight = boardLayout.height.toFloat()
                    minHeight = allHeight / 5f
                    maxHeight = allHeight * 0.75f
                    moveDownY = event.rawY
                    frameDownHeight = zoomLayout.height.toFloat()
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // On release or cancel the final height is stored in the manager's
                    // noteUserData and saved, which is what show() later restores; without an
                    // activated manager nothing is saved.
                    val manager = BaseActivity.getActivatedPanelManager() ?: return@setOnTouchListener true
                    manager.noteUserData.zoomHeight = zoomLayout.height.toFloat()
                    NoteBaseActivity.saveUserData()
                }

                MotionEvent.ACTION_MOVE -> {
                    val manager = BaseActivity.getActivatedPanelManager() ?: return@setOnTouchListener true
                    val otherPanelManager = manager.otherPanelManager ?: return@setOnTouchListener true
                    val distance = event.rawY - moveDownY
                    val params = zoomLayout.layoutParams

                    // Moving the finger up makes distance negative and the strip taller: with
                    // frameDownHeight 400 and rawY going from 900 to 850, distance is -50 and
                    // height becomes 450, then it is clamped to min/max.
                    var height = (frameDownHeight - distance).toInt()
                    if (height < minHeight) {
                        height = minHeight.toInt()
                    } else if (height > maxHeight) {
                        height = maxHeight.toInt()
                    }
                    params.height = height
                    zoomLayout.layoutParams = params

                    // After the resize, the main board redraws its frame marker so it matches the
                    // area the zoom side now shows.
                    val mnMgr = manager
                    val mnBoard = mnMgr.board
                    if (mnBoard is PadWhiteBoard) {
                        mnBoard.updateZoomFrame(otherPanelManager)
                    }
                }
                else -> {}
            }
            // Returning true consumes every event on the drag handle, including the ones that
            // return early above.
            true
        }

        val returnView = rootLayout.findViewById<View>(R.id.zoom_return)
        val upView = rootLayout.findViewById<View>(R.id.zoom_up)
        val nextView = rootLayout.findViewById<View>(R.id.zoom_next)
        val prevView = rootLayout.findViewById<View>(R.id.zoom_prev)

        // Each button resolves the activated manager and its other manager at click time and does
        // nothing if either is missing.
        returnView.setOnClickListener {
            val mnMgr = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
            val otherPanelManager = mnMgr.otherPanelManager ?: return@setOnClickListener
            zoomReturn(mnMgr, otherPanelManager, zoomBoard)
        }

        upView.setOnClickListener {
            val mnMgr = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
            val otherPanelManager = mnMgr.otherPanelManager ?: return@setOnClickListener
            zoomUp(mnMgr, otherPanelManager, zoomBoard)
        }

        nextView.setOnClickListener {
            val mnMgr = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
            val otherPanelManager = mnMgr.otherPanelManager ?: return@setOnClickListener
            zoomNextFrame(mnMgr, otherPanelManager, zoomBoard)
        }

        prevView.setOnClickListener {
            val mnMgr = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
            val otherPanelManager = mnMgr.otherPanelManager ?: return@setOnClickListener
            zoomPrevFrame(mnMgr, otherPanelManager, zoomBoard)
        }

        rootLayout.findViewById<View>(R.id.zoom_close).setOnClickListener {
            hide()
        }

        inited = true

        zoomBoard.setDisabledSlider(true)
    }

    /**
     * Animates from the current offsets to an absolute destination; the -1f and false arguments
     * are passed through unchanged.
     */
    private fun moveAnimation(panelManager: PanelManager, destX: Float, destY: Float) {
        panelManager.moveAnimation(panelManager.getOffsetX(), panelManager.getOffsetY(),
            destX,
            destY,
            -1f, -1f,
            false,
            defaultMoveAnimationTime, false)
    }

    /**
     * Like moveAnimation, but the Y target is relative: positive yOffset moves down a row,
     * negative moves up.
     */
    private fun moveAnimationYOffset(panelManager: PanelManager, destX: Float, yOffset: Float) {
        panelManager.moveAnimation(panelManager.getOffsetX(), panelManager.getOffsetY(),
            destX,
            panelManager.getOffsetY() + yOffset,
            -1f, -1f,
            false,
            defaultMoveAnimationTime, false)
    }

    /**
     * panelManager is the zoom side and sourcePanelManager the main side. In fixed page mode, once
     * the zoom view's right edge reaches the page's right edge (within returnMargin), the step
     * wraps: one zoom-board height down and back to the page's left edge. Otherwise it steps right
     * by defaultFrameStep.
     */
    private fun zoomNextFrame(
        sourcePanelManager: PanelManager,
        panelManager: PanelManager,
        zoomBoard: PadWhiteBoard
    ) {
        val sourceRight = sourcePanelManager.toScreenPosX(panelManager.toImagePosX(panelManager.width.toFloat()))
        val rightBottomPos = sourcePanelManager.toImagePosX(sourcePanelManager.width.toFloat())
        val originX = panelManager.getOffsetX()
        val originY = panelManager.getOffsetY()
        var offsetY = 0f
        val destX = if (panelManager.isFixedPageMode) {
            val currentPage = panelManager.currentPage ?: return
            val rawPageRegion = panelManager.getPageWidthWithExtend(currentPage)
            val pageRight = panelManager.toImagePosX(panelManager.width.toFloat())
            val panelPageLeft = panelManager.toScreenWidth(rawPageRegion.left)
            if (pageRight > rawPageRegion.right - returnMargin) {
                offsetY = zoomBoard.height.toFloat()
                panelPageLeft
            } else {
                originX + zoomBoard.width * defaultFrameStep
            }
        } else {
            // sourceRight is the zoom view's right edge expressed in main-screen pixels; near the
            // main view's right edge the frame wraps down a row and aligns its left edge with the
            // image position at the main view's left edge.
            if (sourceRight > sourcePanelManager.width - returnMargin) {
                panelManager.getOffsetXForPosition(0f, sourcePanelManager.toImagePosX(0f)).also {
                    offsetY = zoomBoard.height.toFloat()
                }
            } else {
                val destX = originX + zoomBoard.width * defaultFrameStep

                // Image position the zoom view's right edge would reach after the step; if that
                // passes the main view's right edge, the step is shortened so the right edges line
                // up exactly.
                val destRight = panelManager.toImagePosX(zoomBoard.width * defaultFrameStep + zoomBoard.width)
                if (destRight > rightBottomPos) {
                    panelManager.getOffsetXForPosition(panelManager.width.toFloat(), rightBottomPos)
                } else {
                    destX
                }
            }
        }

        moveAnimationYOffset(panelManager, destX, offsetY)
    }

    /**
     * Mirror of zoomNextFrame moving left. When already at the left edge it goes up one zoom-board
     * height and places the frame so its right edge meets the page's right edge (fixed mode) or
     * the main view's right edge (free mode).
     */
    private fun zoomPrevFrame(
        sourcePanelManager: PanelManager,
        otherPanelManager: PanelManager,
        zoomBoard: PadWhiteBoard
    ) {
        val sourcePosX = sourcePanelManager.toScreenPosX(otherPanelManager.toImagePosX(0f))
        val extraX = -zoomBoard.width * defaultFrameStep
        val originX = otherPanelManager.getOffsetX()
        val originY = otherPanelManager.getOffsetY()
        var offsetY = 0f
        val destX = if (otherPanelManager.isFixedPageMode) {
            val currentPage = otherPanelManager.currentPage ?: return
            val rawPageRegion = otherPanelManager.getPageWidthWithExtend(currentPage)
            val panelPageLeft = otherPanelManager.toScreenPosX(rawPageRegion.left)
            // A page left edge at or right of screen x 0 (within returnMargin) means the zoom view
            // already shows the start of the row.
            if (panelPageLeft > -returnMargin) {
                offsetY = -zoomBoard.height.toFloat()
                otherPanelManager.getOffsetXForPosition(0f, rawPageRegion.right - otherPanelManager.toImageWidth(
                    otherPanelManager.width.toFloat()))
            } else {
                otherPanelManager.getOffsetX() + extraX
            }
        } else {
            if (sourcePosX < returnMargin) {
                // sourceFrameWidth is the zoom view's width in main-screen pixels; subtracting it
                // from the main width gives the main-screen x where the frame's left edge must sit
                // so its right edge meets the main view's right edge.
                sourcePanelManager.toScreenWidth(otherPanelManager.toImageWidth(otherPanelManager.width.toFloat())).let { sourceFrameWidth ->
                    otherPanelManager.getOffsetXForPosition(0f, sourcePanelManager.toImagePosX(sourcePanelManager.width - sourceFrameWidth))
                }.also {
                    offsetY = -zoomBoard.height.toFloat()
                }
            } else {
                val destX = otherPanelManager.getOffsetX() + extraX
                val destPos = sourcePanelManager.toImagePosX(0f)
                // If a full step left would pass the main view's left edge, the frame is clamped
                // so its left edge aligns with that edge instead.
                if (destPos > otherPanelManager.toImagePosX(extraX)) {
                    otherPanelManager.getOffsetXForPosition(0f, destPos)
                } else {
                    destX
                }
            }
        }

        moveAnimationYOffset(otherPanelManager, destX, offsetY)
    }

    /**
     * Starts the next row: moves down one zoom-board height and back to the row's start, which is
     * the page's left edge in fixed page mode or the main view's left edge otherwise.
     */
    private fun zoomReturn(
        sourcePanelManager: PanelManager,
        panelManager: PanelManager,
        zoomBoard: PadWhiteBoard
    ) {
        if (panelManager.isFixedPageMode) {
            val currentPage = panelManager.currentPage ?: return
            val rawPageRegion = panelManager.getPageWidthWithExtend(currentPage)
            val pageDrawPosX = panelManager.toScreenWidth(rawPageRegion.left)
            moveAnimation(panelManager, pageDrawPosX, panelManager.getOffsetY() + zoomBoard.height)
        } else {
            moveAnimationYOffset(panelManager, panelManager.getOffsetXForPosition(0f, sourcePanelManager.toImagePosX(0f)), zoomBoard.height.toFloat())
        }
    }

    /**
     * Moves the zoom view up one zoom-board height and keeps its X offset in both modes.
     */
    private fun zoomUp(
        sourcePanelManager: PanelManager,
        panelManager: PanelManager,
        zoomBoard: PadWhiteBoard
    ) {
        if (panelManager.isFixedPageMode) {
            val currentPage = panelManager.currentPage ?: return
            val rawPageRegion = panelManager.getPageWidthWithExtend(currentPage)
            val pageDrawPosX = rawPageRegion.left
            moveAnimation(panelManager, panelManager.getOffsetX(), panelManager.getOffsetY() - zoomBoard.height)
        } else {
            moveAnimationYOffset(panelManager, panelManager.getOffsetX(), -zoomBoard.height.toFloat())
        }
    }


    /**
     * Current laid-out height of the strip; it is 0 until the strip has been laid out.
     */
    val zoomHeight: Float
        get() = zoomLayout.height.toFloat()

    /**
     * Runs for every panel manager, not just the working one: it destroys each zoom-side board on
     * the UI thread, frees the other manager and turns off link scaling on the main board before
     * hiding the strip.
     */
    fun hide() {
        for (panelManager in BaseActivity.getPanelManagers()) {
            val board = panelManager.board
            val otherPanelManager = panelManager.otherPanelManager
            if (otherPanelManager != null) {
                val otherPanelManagerBoard = otherPanelManager.board
                if (otherPanelManagerBoard is PadWhiteBoard) {
                    Utils.runInUIThread {
                        otherPanelManagerBoard.destroy()
                    }
                }
                otherPanelManager.free()
            }

            if (board is PadWhiteBoard) {
                board.setLinkScale(false)
            }
        }

        zoomLayout.hide()
    }

    fun isShown(): Boolean {
        return zoomLayout.isShown
    }

    fun show() {
        // Called before the isShown check, so the listeners exist even if the strip is already
        // visible.
        initBase()

        if (zoomLayout.isShown) return
        val mgr = BaseActivity.getActivatedPanelManager() ?: return

        // When a zoom side exists and neither side is link-zoomed, the start window is closed and
        // the calling thread pauses 300 ms before the strip is shown.
        if (mgr.otherPanelManager != null && !mgr.isLinkZoom && !mgr.otherPanelManager!!.isLinkZoom) {
            closeStartWindow(activity)
            Utils.sleep(300)
        }
        zoomLayout.show()
        // Deferred until after layout so boardLayout.height is measured; a saved height of 800
        // with a 1000 px board is clamped to 750.
        zoomLayout.post {
            mgr.noteUserData.zoomHeight.let {
                if (it > 0) {
                    allHeight = boardLayout.height.toFloat()
                    minHeight = allHeight / 5f
                    maxHeight = allHeight * 0.75f
                    val params = zoomLayout.layoutParams
                    var height = it
                    if (height < minHeight) {
                        height = minHeight
                    } else if (height > maxHeight) {
                        height = maxHeight
                    }

                    params.height = height.toInt()
                    zoomLayout.layoutParams = params
                }
            }

            // A link-zoomed manager is attached through switchToManager() instead, and the rest of
            // this setup is skipped.
            if (mgr.isLinkZoom) {
                switchToManager(mgr)
                return@post
            }

            // Order matters: zoomBoard is initialised for mgr, then assigned to the other manager,
            // listeners are attached and only then are the two managers linked.
            workingPanelManager = mgr

            val mnBoard = mgr.board
            zoomBoard.sideInit(mgr)
            val otherPanelManager = mgr.otherPanelManager ?: return@post
            otherPanelManager.board = zoomBoard
            activity.initPanelManagerListener(otherPanelManager, zoomBoard, true)
            PanelLinker.link(mgr, otherPanelManager)

            // Split-line and border adjustments apply only when more than one panel manager
            // exists; the split line is redone only in portrait, after a 100 ms delay.
            if (BaseActivity.getPanelManagers().size > 1) {
                if (!activity.isLandscape) Utils.runInUIThread(100) {
                    activity.setupSplitLineParams()
                }
                activity.setupActivatedBoader()
            }

            run {
                // Uses the first rendered page, falling back to the current page; the fixed-page
                // alignment below needs a valid index and a clip rect for it.
                var page: Page? = mgr.materialRender.pages().firstOrNull()
                if (page == null) page = mgr.currentPage
                val pageIndex = mgr.pageIndexOf(page)
                val clipRect = mgr.getClipRect(page)

                if (mgr.isFixedPageMode && pageIndex >= 0 && clipRect != null) {
                    if (mnBoard is PadWhiteBoard) {
                        mnBoard.setLinkScale(true)
                    }

                    otherPanelManager.pageManager.gotoPage(pageIndex)

                    // Both the zoom side's width and height are converted with toImageWidth, and
                    // both back with toScreenWidth, so one horizontal scale is used for each axis.
                    val otherWidth = otherPanelManager.toImageWidth(otherPanelManager.width.toFloat())
                    val otherHeight = otherPanelManager.toImageWidth(otherPanelManager.height.toFloat())

                    val width = mgr.toScreenWidth(otherWidth)
                    val height = mgr.toScreenWidth(otherHeight)

                    val posX = mgr.toScreenPosX(0f)
                    val posY = mgr.toScreenPosY(0f)

                    // The centre arithmetic cancels out, so otherClipRect spans posX..posX+width
                    // and posY..posY+height, starting at the main screen position of image origin
                    // 0,0.
                    val w2 = width / 2f
                    val h2 = height / 2f
                    val originX = posX + w2
                    val originY = posY + h2
                    val otherClipRect = RectF(originX - w2, originY - h2, originX + w2, originY + h2)

                    // The distance from that rect to the page clip rect is converted from
                    // main-screen pixels to zoom pixels by the ratio of view size to frame size;
                    // with a frame 300 wide, a zoom view 900 wide and a left difference of -60,
                    // the X offset is -180.
                    otherPanelManager.offset(otherPanelManager.width * ((otherClipRect.left - clipRect.left) / width),
                        otherPanelManager.height * ((otherClipRect.top - clipRect.top) / height))

                    otherPanelManager.reDrawBackground()
                    otherPanelManager.reDraw()
                } else {
                    if (mnBoard is PadWhiteBoard) {
                        mnBoard.setLinkScale(true)
                    }

                    if (mnBoard is PadWhiteBoard) {
                        mnBoard.updateZoomFrame(otherPanelManager)
                    }
                }
            }
        }
    }

    /**
     * Detaches zoomBoard from the previous working manager: its zoom board is destroyed on the UI
     * thread, its other manager is freed and link scaling is turned off.
     */
    fun switchToManager(manager: PanelManager) {
        if (manager == workingPanelManager) return

        workingPanelManager?.let { workingPanelManager ->
            val workingOtherPanelManager = workingPanelManager.otherPanelManager
            if (workingOtherPanelManager != null) {
                Utils.runInUIThread {
                    zoomBoard.destroy()
                }

                workingOtherPanelManager.free()
            }
            val workingBoard = workingPanelManager.board
            if (workingBoard is PadWhiteBoard) {
                workingBoard.setLinkScale(false)
            }
        }

        val mnBoard = manager.board
        val otherPanelManager = manager.otherPanelManager
        // Attachment runs on the UI thread after 100 ms. If the other manager existed at call
        // time, zoomBoard is initialised with both managers and the content is re-rendered;
        // otherwise otherPanelManager is read again after sideInit(manager) and the pair is
        // linked, or the callback returns if it is still null.
        Utils.runInUIThread(100) {
            if (otherPanelManager != null) {
                if (mnBoard is PadWhiteBoard) {
                    mnBoard.setLinkScale(true)
                }

                zoomBoard.sideInit(manager, otherPanelManager)
                otherPanelManager.board = zoomBoard
                otherPanelManager.reRenderAll(true)
                if (mnBoard is PadWhiteBoard) {
                    mnBoard.updateZoomFrame(manager.otherPanelManager ?: return@runInUIThread)
                }
            } else {
                zoomBoard.sideInit(manager)
                val otherPanelManager = manager.otherPanelManager ?: return@runInUIThread

                otherPanelManager.board = zoomBoard
                PanelLinker.link(manager, otherPanelManager)

                if (mnBoard is PadWhiteBoard) {
                    mnBoard.setLinkScale(true)
                }

                if (mnBoard is PadWhiteBoard) {
                    mnBoard.updateZoomFrame(otherPanelManager)
                }
            }
        }

        // Updated immediately, before the delayed attachment has run, so a second call for the
        // same manager in that window returns at once.
        workingPanelManager = manager
    }
}
