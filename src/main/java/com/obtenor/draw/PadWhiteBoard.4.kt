/*
 * Extends RelativeLayout into a whiteboard host that keeps on-screen overlays lined up with canvas
 * content as panels pan and zoom, and wires up several popup menus. handleShapeMatrixMoving is the
 * hub: when linking is on it sizes and places a zoom frame that outlines, on one panel, the area
 * visible in the linked panel. After that, for this board's own panel, it moves the inline text
 * editor or the handwriting-text button onto their material. The link menu, the add-page buttons
 * (forwarded to AddPageListener) and the area menu turn taps into jumps, broadcasts or listener
 * calls. Shared state is the panelManager, textPage and handWritingPage fields plus a single
 * lazily inflated zoomFrame that is attached to this layout on first use and then reused.
 */
package com.obtenor.draw

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.view.NoteEditText
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.FunPen
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.Utils
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class PadWhiteBoard : RelativeLayout {

    private var mEditTextView: NoteEditText? = null

    private var mContext: Context? = null

    private var mEraser: View? = null

    private var mTextLayout: View? = null

    // -----------delegate------------------
    private val textTranslateAutoView: SvgView by lazy { findViewById<SvgView>(R.id.text_translate_auto) }

    private val textTranslationView: View by lazy { findViewById<View>(R.id.text_translation) }

    /**
     * Extra pixels passed to outset around the zoom frame rectangle, read once on first use.
     */
    private val zoomEdgeWidth: Int by lazy { resources.getDimensionPixelSize(R.dimen.zoom_edge_width) }

    // panel manager
    var panelManager: PanelManager? = null

    var textPage: Page? = null

    /**
     * When true, the linked-panel branch of handleShapeMatrixMoving skips updating the zoom frame.
     */
    private var zoomTouchMove = false
    // 放大的线框
    private val zoomFrame: ViewGroup by lazy {
        // Inflated with attachToRoot false, so it is only added to this layout by
        // handleShapeMatrixMoving when its parent is still null, which keeps it from being added
        // twice.
        LayoutInflater.from(context).inflate(R.layout.zoom_frame, this, false) as ViewGroup
    }

    var handWritingPage: Page? = null

    /**
     * Guards initAreaMenu so its listeners are set only once.
     */
    private var initedAreaMenu = false

    /**
     * Receives add-page requests from the add-first and add-last buttons, with separate callbacks
     * for a tap and a long press.
     */
    interface AddPageListener {

        fun onAddFirst(panelManager: PanelManager)

        fun onAddLast(panelManager: PanelManager)

        fun onLongPressedAddFirst(panelManager: PanelManager)

        fun onLongPressedAddLast(panelManager: PanelManager)
    }


    /**
     * Called while a panel's shape matrix changes. The first part updates the zoom frame for
     * linked panels; the rest runs only when the moving panel is this board's own panel.
     */
    private fun handleShapeMatrixMoving(panelManager: PanelManager) {
        if (linkScale) {
            panelManager.otherPanelManager?.apply otherManager@{
                // The moving panel has a main panel: outline its visible area on this board's
                // panel, provided both panels show the same note.
                if (panelManager.mainPanelManager != null && !zoomTouchMove) {
                    if (this == this@PadWhiteBoard.panelManager) {
                        //大框正在移动画布的时候，更新方框的大小
                        if (this@PadWhiteBoard.panelManager!!.note == panelManager.note) {
                            //当前画布的可视区域
                            val visibleRect = Rect(0, 0, panelManager.width, panelManager.height)
                            panelManager.currentPage?.apply {
                                //可视区域转换为图片的坐标
                                var begin = panelManager.pageCount()
                                var end = -1
                                var hasCurrentMaterial = false
                                // Collects the smallest and largest page index among the rendered
                                // pages, stopping at the moving panel's current page. Its index is
                                // counted before the break.
                                for (h in materialRender.getRenderPages()) {
                                    val index = indexOfPages(h)
                                    if (index < begin) {
                                        begin = index
                                    }
                                    if (index > end) {
                                        end = index
                                    }
                                    if (h == this) {
                                        hasCurrentMaterial = true
                                        break
                                    }
                                }

                                // Hides the frame when the current page is more than one index
                                // outside the rendered range. With rendered indices 1 to 3,
                                // current index 5 gives 5 - 3 = 2 > 1, so the frame is hidden;
                                // index 4 gives 1, so it stays.
                                if (!hasCurrentMaterial && !materialRender.isMoving() && !panelManager.isInMoveAnimation) {
                                    if (panelManager.currentPageIndex < begin && begin - panelManager.currentPageIndex > 1) {
                                        hide(zoomFrame)
                                        return@apply
                                    } else if (panelManager.currentPageIndex > end && panelManager.currentPageIndex - end > 1) {
                                        hide(zoomFrame)
                                        return@apply
                                    }
                                }


                                // Maps the visible rectangle to image coordinates with the moving
                                // panel's matrix, then back to screen coordinates with the other
                                // panel's matrix.
                                val matrix = getShapeMatrix(panelManager)
                                val selectedInfo = Rect(visibleRect)
                                panelManager.rectToImagePos(selectedInfo, matrix)

                                val showInfo =
                                        rectToScreenPos(selectedInfo, getShapeMatrix(this@otherManager))
                                if (zoomFrame.parent == null) {
                                    addView(zoomFrame)
                                    show(zoomFrame)
                                }

                                //缩小操作后可能超出可视区域了，需要恢复成全共显示的视图
                                var offsetX = 0f
                                var offsetY = 0f
                                var needMove = false
                                // Finds how far the frame lies outside this view. With height 1000
                                // and a frame spanning 200 to 1100, offsetY = 1100 - 1000 = 100. A
                                // frame taller than the view is aligned by its top instead.
                                if (showInfo.top < 0) {
                                    needMove = true
                                    offsetY = showInfo.top.toFloat()
                                } else if (showInfo.bottom > height) {
                                    //当框的高度大于画布的高度的时候，显示整张图片
                                    if (showInfo.height() <= height) {
                                        needMove = true
                                        offsetY = -height.toFloat() + showInfo.bottom
                                    } else {
                                        needMove = true
                                        offsetY = showInfo.top.toFloat()
                                    }
                                }
                                if (showInfo.left < 0) {
                                    needMove = true
                                    offsetX = showInfo.left.toFloat()
                                } else if (showInfo.right > width) {
                                    needMove = true
                                    offsetX = -width.toFloat() + showInfo.right
                                }

                                //框太大的时候不自动移动图片
                                if (needMove && showInfo.height() <= panelManager.height && showInfo.width() <= panelManager.width) {
                                    materialRender.setFixedMode(true)
                                    initFixedDraw()
                                    offsetRelative(offsetX, offsetY)
                                    showInfo.offset(-offsetX.toInt(), -offsetY.toInt())
                                    drawBackground()
                                    reDraw()
                                    // Drops any pending message 18 and posts a new one after 300
                                    // ms, so during rapid moves only one stays queued.
                                    messageHandler.run {
                                        removeMessages(18)
                                        sendMessageDelayed(
                                                obtainMessage(18, 0),
                                                300L
                                        )
                                    }

                                }
                                //更新框大小和位置
                                outset(showInfo, zoomEdgeWidth)

                                // Sizes and places the frame from the outset rectangle.
                                // translationZ 10 raises it above sibling views.
                                val lp = zoomFrame.layoutParams
                                lp.width = showInfo.width()
                                lp.height = showInfo.height()
                                zoomFrame.layoutParams = lp
                                zoomFrame.translationZ = 10f
                                show(zoomFrame)
                                zoomFrame.x = showInfo.left.toFloat()
                                zoomFrame.y = showInfo.top.toFloat()
                            }
                        }
                    }
                } else if (panelManager.sidePanelManager != null && this@PadWhiteBoard.panelManager == panelManager) {
                    //当侧面板正在移动画布的时候，更新方框的大小
                    //当前画布的可视区域
                    val visibleRect = Rect(0, 0, width, height)
                    materialRender.getRenderPages().firstOrNull()?.apply {
                        // If this panel does not render the other panel's first page, there is no
                        // area to outline, so the frame is hidden when attached.
                        if (!panelManager.materialRender.getRenderPages().contains(this)) {
                            if (zoomFrame.parent == this@PadWhiteBoard) {
                                hide(zoomFrame)
                            }
                            return@apply
                        }
                        val selectedInfo = Rect(visibleRect)
                        // Converts this view's full bounds to image coordinates with the other
                        // panel's matrix, then to screen coordinates with this panel's matrix.
                        rectToImagePos(selectedInfo, getShapeMatrix(this@otherManager))

                        val showInfo =
                                panelManager.rectToScreenPos(selectedInfo, getShapeMatrix(panelManager))
                        if (zoomFrame.parent == null) {
                            addView(zoomFrame)
                        }
                        //更新框大小和位置
                        outset(showInfo, zoomEdgeWidth)

                        val lp = zoomFrame.layoutParams
                        lp.width = showInfo.width()
                        lp.height = showInfo.height()
                        zoomFrame.layoutParams = lp
                        zoomFrame.translationZ = 10f
                        show(zoomFrame)
                        zoomFrame.x = showInfo.left.toFloat()
                        zoomFrame.y = showInfo.top.toFloat()
                    }
                }

            }
        }
        // The text overlays belong only to this board's own panel.
        if (this.panelManager != panelManager) {
            return
        }

        if (isEditing) {
            val text = text ?: return
            val editTextView = mEditTextView!!
            // While the editor has focus, its position is left as it is.
            if (!editTextView.isFocused) {
                setTextViewSize(panelManager, editTextView, text)

                // The text layout is added lazily and only once.
                val textLayout = mTextLayout!!
                if (textLayout.parent == null) {
                    addView(textLayout)
                }

                val loc = Rect(text.rect())

                // Copies the panel matrix. In fixed-page continuous mode the text page's own
                // matrix replaces it, since the text's coordinates belong to that page.
                val imagePos = ShapeMatrix(panelManager.shapeMatrix)
                if (panelManager.isFixedPageMode() && panelManager.isContinuous()) {
                    textPage?.apply {
                        imagePos.set(getShapeMatrix(panelManager))
                    }
                }

                if (text is MultiText) {
                    // Line spacing adds spacingAdd converted to screen width, with a 0.9
                    // multiplier.
                    editTextView.setLineSpacing(panelManager.toScreenWidth(text.spacingAdd), 0.9f)
                }

                // set location
                moveText(
                        panelManager.toScreenPosX(loc.left, imagePos),
                        panelManager.toScreenPosY(loc.top, imagePos)
                )
                // A top-left pivot makes scaling grow away from the point set by moveText, so the
                // corner stays on the text.
                textLayout.pivotX = 0f
                textLayout.pivotY = 0f

                // 放缩后文本也要放缩
                if (text.getwScale() < text.gethScale()) {
                    textLayout.scaleY = text.gethScale() / text.getwScale()
                    textLayout.scaleX = 1f
                } else {
                    textLayout.scaleX = text.getwScale() / text.gethScale()
                    textLayout.scaleY = 1f
                }
            }
        } else if (moveTextView.isShown) {
            // Pins the button's top-right corner to the top-right of the handwriting text's screen
            // rectangle.
            handWrtingText?.apply {
                val loc = rect()
                val showPos = Rect(loc)
                handWritingPage?.apply {
                    panelManager.rectToScreenPos(showPos, getShapeMatrix(panelManager))
                    moveTextView.x = (showPos.right - moveTextView.width).toFloat()
                    moveTextView.y = showPos.top.toFloat()
                }
            }

        }
    }

    /**
     * Needs mContext to be set, otherwise the !! throws.
     */
    private fun hideIMM() {
        val imm = mContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // hide keyboard
        imm.hideSoftInputFromWindow(applicationWindowToken, 0)
    }


    private fun hideErase() {
        mEraser!!.visibility = View.GONE
    }


    /**
     * Enlarges each selected material: pens gain 0.1 pen width and are refreshed, text grows by 10
     * percent, and any other stroke grows by 10 percent (10 becomes 11).
     */
    private fun increaseStrokeWidth() {
        for (material in panelManager!!.selectedMaterials) {
            if (material is FunPen) {
                material.apply {
                    setPenWidth(getPenWidth() + 0.1f)
                    refresh()
                }
            } else if (material is MultiText) {
                material.textSize = material.textSize * 1.1f
            } else {
                material.strokeWidth = material.strokeWidth * 1.1f
            }
        }

        // Bounds are recomputed after the size changes so the redraw covers the enlarged
        // selection.
        val selector = panelManager!!.selector
        selector.updateBounds()
        panelManager!!.reDrawWidthPadding(selector.boundsCopy)
    }

    /**
     * The argument is ignored. The init steps run in a fixed order.
     */
    private fun onDelayInit(value: Any?) {
        delayInit()
        initInsertText()
        initHandWritingText()
        initLocationTools()
        initSlider()
    }

    private fun onLinkClick(panelManager: PanelManager, x: Float, y: Float, info: LinkInfo?) {
        // Builds the menu on the UI thread, because it adds views.
        Utils.runInUIThread {
            showLinkMenu(x, y, panelManager, info)
        }
    }

    // Shows the menu that opens a linked material, placed near the touched point.
    private fun showLinkMenu(x: Float, y: Float, panelManager: PanelManager, info: LinkInfo?) {
        // -1 is MATCH_PARENT, so the overlay covers the board and a tap outside the content closes
        // it.
        val params = RelativeLayout.LayoutParams(-1, -1)
        val viewGroup = LayoutInflater.from(context).inflate(R.layout.jump_link, null) as ViewGroup
        addView(viewGroup, params)
        val contentView = viewGroup.findViewById<View>(R.id.content_view)
        val contentParams = contentView.layoutParams as RelativeLayout.LayoutParams
        contentParams.leftMargin = 0
        contentParams.topMargin = 0
        // Kept invisible until the first layout, so the content's measured size is known before it
        // is placed.
        contentView.visibility = View.INVISIBLE
        val padding = resources.getDimensionPixelSize(R.dimen.default_padding_x4)
        val pointX = x.toInt()
        val pointY = y.toInt()
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // maxOf keeps the upper bound at least 0, because coerceIn throws when the minimum
                // exceeds the maximum. With width 1000, content 300 and padding 40, maxLeft is
                // 660, so a touch at x 800 is placed at 660.
                val maxLeft = maxOf(0, viewGroup.width - contentView.width - padding)
                val maxTop = maxOf(0, viewGroup.height - contentView.height - padding)
                contentParams.leftMargin = pointX.coerceIn(0, maxLeft)
                contentParams.topMargin = pointY.coerceIn(0, maxTop)
                contentView.layoutParams = contentParams
                contentView.visibility = View.VISIBLE
            }
        })
        contentView.layoutParams = contentParams
        viewGroup.findViewById<View>(R.id.root).setOnClickListener {
            removeView(viewGroup)
        }
        val openAnother = viewGroup.findViewById<View>(R.id.open_another)
        // With one panel there is nowhere else to open the link. With exactly two, the jump goes
        // to whichever panel is not this one; any other count only closes the menu.
        if (BaseActivity.getPanelManagers().size <= 1) {
            hide(openAnother)
        } else {
            openAnother.setOnClickListener {
                removeView(viewGroup)
                val pms = BaseActivity.getPanelManagers()
                if (pms.size == 2) {
                    // Jumps run on a new thread, as in the open-directly handler.
                    Utils.runInNewThread {
                        if (pms.first() == panelManager) {
                            pms.getOrNull(1)?.jumpToMaterial(info, true)
                        } else {
                            pms.getOrNull(0)?.jumpToMaterial(info, true)
                        }
                    }
                }
            }
        }
        viewGroup.findViewById<View>(R.id.open_directly).setOnClickListener {
            removeView(viewGroup)
            Utils.runInNewThread {
                panelManager.jumpToMaterial(info, true)
            }
        }
        viewGroup.findViewById<View>(R.id.open_on_left).setOnClickListener {
            removeView(viewGroup)
            // Asks for the link to open in a window on the starting side (true) or the other side
            // (false), passing the link info serialized to JSON with Gson.
            val intent = Intent("com.britefen.open_linker_in_window")
            intent.putExtra("start_side", true)
            intent.putExtra("info", Utils.gsonToString(info))
            context.sendBroadcast(intent)
        }
        viewGroup.findViewById<View>(R.id.open_on_right).setOnClickListener {
            removeView(viewGroup)
            val intent = Intent("com.britefen.open_linker_in_window")
            intent.putExtra("start_side", false)
            intent.putExtra("info", Utils.gsonToString(info))
            context.sendBroadcast(intent)
        }
        val leftTextView = viewGroup.findViewById<TextView>(R.id.textview_left)
        val rightTextView = viewGroup.findViewById<TextView>(R.id.textview_right)
        // The labels follow the orientation: left and right in landscape, top and bottom
        // otherwise.
        if (isLandscape) {
            leftTextView.setText(R.string.open_on_left)
            rightTextView.setText(R.string.open_on_right)
        } else {
            leftTextView.setText(R.string.open_on_top)
            rightTextView.setText(R.string.open_on_bottom)
        }
    }

    /**
     * Forwards the request first, then records the click for analytics.
     */
    @SensorsDataInstrumented
    private fun onAddFirstClick(panelManager: PanelManager, view: View) {
        addPageListener?.onAddFirst(panelManager)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Returning true consumes the long press, so it does not also trigger the click handler.
     */
    private fun onAddFirstLongClick(panelManager: PanelManager, view: View): Boolean {
        addPageListener?.onLongPressedAddFirst(panelManager)
        return true
    }

    @SensorsDataInstrumented
    private fun onAddLastClick(panelManager: PanelManager, view: View) {
        addPageListener?.onAddLast(panelManager)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onAddLastLongClick(panelManager: PanelManager, view: View): Boolean {
        addPageListener?.onLongPressedAddLast(panelManager)
        return true
    }

    private fun initAreaMenu() {
        if (initedAreaMenu) {
            return
        }
        initedAreaMenu = true
        // Text recognition is offered only when Utils.isZh returns true. Otherwise its button is
        // hidden and has no listener.
        if (!Utils.isZh(context)) {
            hide(areaMenuRecognize)
        } else {
            show(areaMenuRecognize)
            areaMenuRecognize.setOnClickListener { view ->
                SensorsCollection.eventViewClick(view, "识别文本")
                // If the VIP check fails, the click is still tracked and recognition does not
                // start.
                if (!NoteBaseActivity.checkVipFeature(
                                context,
                                R.string.recognize_to_text,
                                false
                        )
                ) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                    return@setOnClickListener
                }

                // Recognition runs on a new thread. The click is tracked right after it is
                // started, without waiting for it to finish.
                Utils.runInNewThread {
                    recognizeText(this, view)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

        // 区域复制
        areaMenuCopy.setOnClickListener { view ->
            onAreaCopyClick(this, view)
        }

        // Copy, save and share each pass this board and the tapped view to their handlers.
        areaMenuSave.setOnClickListener { view ->
            onAreaSaveClick(this, view)
        }
        // 区域分享
        areaMenuShare.setOnClickListener { view ->
            onAreaShareClick(this, view)
        }
    }

}
