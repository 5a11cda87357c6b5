/*
 * Hosts a drawing panel (a PanelGlView driven by a PanelManager) inside a RelativeLayout, either
 * as the main board through init or as a side board bound to a main manager through sideInit. init
 * connects the manager and view, adds the view, defers slider and text setup to the UI thread, and
 * registers listeners. One of those listeners shows two add-page buttons above and below the
 * visible page rectangle while scrolling is continuous. The text methods copy
 * NoteUserData.TextInfo values into Text drawables and either redraw or report whether a redraw is
 * needed. onLayout keeps the manager's size equal to the view's size, and setSwipeOrientation must
 * run before init or sideInit because both read the lateinit orientation.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.View
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.view.NoteEditText
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteLocation2
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.views.PanelGlView

/**
 * Layout whose first child is the PanelGlView; the add-page buttons and the zoom frame are added
 * and removed as overlays on top of it.
 */
class PadWhiteBoard : RelativeLayout {
    var linkScale: Boolean
        get() = _linkScale
        set(value) {
            // The value is stored even when panelManager is null, and forwarding to the manager
            // then does nothing.
            _linkScale = value
            panelManager?.setLinkZoom(value)
            // 是否显示主白板缩放框的各个边界
            if (!value) {
                // Turning linking off only detaches the zoom frame if it is attached; turning it
                // on adds nothing here, and onLayout refreshes the frame only while linkScale is
                // true.
                if (zoomFrame.parent != null) {
                    removeView(zoomFrame)
                }
            }
        }

    private var _linkScale: Boolean = false

    var onTextChanged: OnTextChanged? = null

    interface OnTextChanged {
        fun onChanged(text: Text)
    }

    // 加减页监听
    interface AddPageListener {
        fun onAddFirst(manager: PanelManager)
        fun onAddLast(manager: PanelManager)
        fun onLongPressedAddFirst(manager: PanelManager)
        fun onLongPressedAddLast(manager: PanelManager)
    }

    var addPageListener: AddPageListener? = null

    // 添加白板第一个添加页面点击事件
    private var addFirstPage: SvgView? = null
    // 添加白板最后一个添加页面点击事件
    private var addLastPage: SvgView? = null
    /**
     * These flags record whether each add-page button is currently a child, so onScrolling can
     * choose between adding, repositioning and removing it.
     */
    private var addedFirstPage = false
    private var addedLastPage = false

    private var changedOrientation = false
    var disabledSlider = false
    private var mContext: Context? = null
    private var mEditTextView: NoteEditText? = null
    private var mTextLayout: View? = null
    private var metric: DisplayMetrics? = null
    var onSelectListener: OnSelectListener? = null
    var panelManager: PanelManager? = null
    var panelView: PanelGlView? = null
    var recyclerViewParams: RelativeLayout.LayoutParams? = null
    var sliderHideAnimation: ValueAnimator? = null
    var textPage: Page? = null
    /**
     * Reading this before setSwipeOrientation has assigned it throws
     * UninitializedPropertyAccessException, so init and sideInit need it set first.
     */
    private lateinit var swipeOrientation: PanelManager.SwipeOrientation
    /**
     * Passed as the delay to Utils.runInUIThread in init, so it must be set before init is called.
     */
    var initDelayTime = 0
    /**
     * Margin in dp, converted to pixels in moveText on every call.
     */
    private val textLayoutMarging = 2.5f


    fun init(panelManager: PanelManager){

        isFocusable = false
        isFocusableInTouchMode = false
        metric = resources.displayMetrics
        this.panelManager = panelManager
        // Start time for the debug log at the end of init, which reports how long init took.
        var t0 = System.currentTimeMillis()
        mContext = context

        recyclerViewParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        panelView = PanelGlView(context)


        // panelManager was assigned above, so setSwipeOrientation below also forwards the
        // orientation to this manager.
        panelManager.setView(panelView)
        // for move operate
        panelView?.mPanelManager = panelManager

        setSwipeOrientation(swipeOrientation)
        var pageOnDisplay = panelManager.getCurrentPageIndex()
        // Fits the current page only in fixed-page mode without continuous fixed pages, and only
        // when the index is at most pageCount().
        if (pageOnDisplay <= panelManager.pageCount() && panelManager.isFixedPageMode && !panelManager.isContinuousFixedPages) {
            panelManager.suitFixedPage(pageOnDisplay)
        }

        addView(panelView, recyclerViewParams)

        // Slider and text setup runs after initDelayTime on the UI thread, so those parts are not
        // ready right after init returns.
        Utils.runInUIThread(initDelayTime, {
            initSlider()
            delayInit()
            initInsertText()
            initHandWritingText()
        })

        panelManager.setJumpLinkerListener { x, y, pageIndex1 ->
            val manager1 = panelManager.sidePanelManager
            if (manager1 != null) {
                // With a side manager, its mScale is rounded to a whole number, so 1.6 becomes
                // 2.0; otherwise the default PPI is used as the scale.
                updateLocationTools(x, y, Math.round(manager1.mScale).toDouble())
            } else {
                updateLocationTools(x, y, Constant.DEFAULT_PPI.toDouble())
            }
        }
        addFirstPage = SvgView(mContext!!)
        addFirstPage?.setVectorDrawable(R.drawable.ic_edge_add_page)
        addLastPage = SvgView(mContext!!)
        addLastPage?.setVectorDrawable(R.drawable.ic_edge_add_page)
        addFirstPage?.setOnClickListener {
            addPageListener?.onAddFirst(panelManager)
        }
        // Returning true consumes the long press, so the click listener does not also fire on the
        // same gesture.
        addFirstPage?.setOnLongClickListener {
            addPageListener?.onLongPressedAddFirst(panelManager)
            true
        }
        addLastPage?.setOnClickListener {
            addPageListener?.onAddLast(panelManager)
        }
        addLastPage?.setOnLongClickListener {
            addPageListener?.onLongPressedAddLast(panelManager)
            true
        }
        panelManager.setOnScrollListener(object :PanelManager.OnScrollListener{
            override fun onScrolling(
                mgr: PanelManager,
                vRect: RectF
            ) {
                // No edge buttons are managed during template editing or when mode is 4.
                if (mgr.workMode == PanelManager.WorkMode.templateEditing || mgr.mode == 4){
                    return
                }
                // Layout changes are posted to the UI thread; vh is the gap between the page edge
                // and the button, and r is the button's square size.
                Utils.runInUIThread({
                    val vh = mContext!!.resources.getDimensionPixelSize(R.dimen.default_padding_x8)
                    val r = mContext!!.resources.getDimensionPixelSize(R.dimen.edge_add_page_size)
                    val h = height
                    // Outside continuous mode both buttons are detached and both flags are
                    // cleared, and any exception from removal is ignored.
                    if (!mgr.isContinuous){
                        try {
                            if (addFirstPage !=null && addFirstPage?.parent!=null){
                                removeView(addFirstPage)
                            }
                            if (addLastPage!=null && addLastPage?.parent!=null){
                                removeView(addLastPage)
                            }
                        }catch (e: Exception){}
                        addedFirstPage = false
                        addedLastPage = false
                        return@runInUIThread
                    }
                    // Example: top=300, r=48, vh=32 gives topMargin 220, so the button spans y 220
                    // to 268 and ends 32px above the page; centerX 540 gives leftMargin 516, which
                    // centers it.
                    if (vRect.top > 0 && !addedFirstPage){
                        val lp = LayoutParams(r,r).apply {
                            topMargin = (vRect.top - r).toInt() - vh
                            leftMargin = vRect.centerX().toInt() - r/2
                            addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        }
                        addLastPage?.setVectorDrawable(R.drawable.ic_edge_add_page)
                        addView(addFirstPage, lp)
                        addedFirstPage = true
                    }else if (vRect.top > 0 && addedFirstPage){
                        val lp = LayoutParams(r,r).apply {
                            leftMargin = vRect.centerX().toInt() - r/2
                            addRule(RelativeLayout.ALIGN_PARENT_TOP)
                            topMargin = (vRect.top - r).toInt() - vh
                        }
                        addFirstPage?.layoutParams = lp
                    }else if (vRect.top <= 0 && addedFirstPage){
                        removeView(addFirstPage)
                        addedFirstPage = false
                    }
                    // The bottom button is shown only while the page bottom lies strictly inside
                    // the view height.
                    if (vRect.bottom > 0 && vRect.bottom < h && !addedLastPage){
                        val lp = LayoutParams(r,r).apply {
                            leftMargin = vRect.centerX().toInt() - r/2
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            // Example: h=2000, bottom=1700, vh=32, r=48 gives bottomMargin 220, so
                            // the button spans y 1732 to 1780, which is 32px below the page.
                            bottomMargin = h - vRect.bottom.toInt() - vh - r
                        }
                        addLastPage?.setVectorDrawable(R.drawable.ic_edge_add_page)
                        addView(addLastPage, lp)
                        addedLastPage = true
                    }else if (vRect.bottom > 0 && vRect.bottom < h && addedLastPage){
                        val lp = LayoutParams(r,r).apply {
                            leftMargin = vRect.centerX().toInt() - r/2
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            bottomMargin = h - vRect.bottom.toInt() - vh - r
                        }

                        addLastPage?.layoutParams = lp
                    }else if ((vRect.bottom < 0 || vRect.bottom.toInt() >= h) && addedLastPage){
                        removeView(addLastPage)
                        addedLastPage = false
                    }
                })
            }

            override fun onScrollEnd(
                mgr: PanelManager,
                state: PanelManager.ScrollEndState
            ) {

            }

            override fun onScrollStateChanged(
                mgr: PanelManager,
                state: PanelManager.ScrollState
            ) {

            }
        })
        panelManager.setNoteLocationListener(object : PanelManager.NoteLocationListener {
            override fun onChanged(noteLocationStack: NoteLocation2) {
                updateLocationTools(noteLocationStack)
            }
        })

        // The setter forwards the manager's current link setting, and the zoom frame is detached
        // either way.
        linkScale = panelManager.isLinkZoom
        if (zoomFrame.parent!=null){
            removeView(zoomFrame)
        }
        var t1 = System.currentTimeMillis()
        var dis = t1 - t0
        XLog.dbg("WhiteBoard: $dis")
    }

    fun isEditing(): Boolean {
        if (mTextLayout == null) {
            return false
        }
        // isShown is true only when this view and all of its ancestors are visible.
        return mTextLayout!!.isShown
    }

    fun moveText(x: Float, y: Float) {
        // Puts the text layout's top-left corner margin pixels up and left of (x, y).
        val margin = Utils.dpiTopixel(context, textLayoutMarging)
        mTextLayout?.let {
            it.x = x - margin
            it.y = y - margin
        }
    }

    fun moveTextRelative(dx: Float, dy: Float) {
        mTextLayout?.let {
            // Shifts the current position by the delta; nothing happens while the text layout does
            // not exist.
            it.x = it.x + dx
            it.y = it.y + dy
        }
    }

    /**
     * Builds a side manager from NoteBaseActivity.mUserData and throws if that is null; sideInit
     * calls it only when no manager is passed in.
     */
    internal fun newPanelManager(): PanelManager {
        return PanelManager()
            .setDefaultBackgroundColor(NoteBaseActivity.mUserData!!.backgroundColor)
            .setDefaultBackgroundMovable(true)
            .setDefaultBackgroudInterval(Utils.dpiTopixel(context, NoteBaseActivity.mUserData!!.backgroundDensity.toFloat()))
            .setDefaultBackgroundMode(NoteBaseActivity.mUserData!!.backgroundMode)
            .setPhone(true)
            .setSignelVersion(true)
            .setShowFullOffice(false)
            .setEnableOffice(false)
            .create(context, true)
                }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // On a changed layout the manager is resized if needed, and the zoom frame is refreshed
        // only when a side manager exists and linkScale is on; every path in this block returns.
        if (changed) {
            val manager = panelManager
            if (manager != null) {
                if (manager.width != width || manager.height != height) {
                    manager.reSize(width, height)
                }
                val sideManager = panelManager?.sidePanelManager ?: return
                if (!linkScale) {
                    return
                }
                updateZoomFrame(sideManager)
                return
            }
        }
        // Reached when the layout did not change or there is no manager; a size mismatch still
        // causes a resize.
        val manager = panelManager
        if (manager != null && (manager.width != width || manager.height != height)) {
            manager.reSize(width, height)
        }
    }

    fun isLandscape():Boolean{
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    // 插入文本,输入法回调
    fun inputText(text: String) {
        if (mEditTextView != null) {
            // Replaces the whole content of the edit view rather than inserting at the cursor.
            mEditTextView!!.setText(text)
        }
    }

    /**
     * 撤销文本
     */
    fun undoText() {
        // Handled by the edit view's own context-menu item handling; nothing happens while there
        // is no edit view.
        mEditTextView?.onTextContextMenuItem(android.R.id.undo)
    }

    /**
     * 重做文本
     */
    fun redoText() {
        mEditTextView?.onTextContextMenuItem(android.R.id.redo)
    }

    fun setSwipeOrientation(orientation: PanelManager.SwipeOrientation) {
        swipeOrientation = orientation
        panelManager?.setSwipeOrientation(orientation)
        // Flag set on every call, including the calls made from init and sideInit.
        changedOrientation = true
    }

    // 副白板初始化,与主白板关联
    fun sideInit(mainPanelManager: PanelManager, manager: PanelManager?) {
        // Creates this board's view, links the managers in both directions, and shares the main
        // manager's noteUserData with the side manager.
        isFocusable = false
        isFocusableInTouchMode = false
        metric = resources.displayMetrics
        // A manager passed in is reused and only resized; otherwise a new one is built and
        // initialised.
        val sideManager = manager ?: newPanelManager()
        System.currentTimeMillis()
        mContext = context

        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        panelView = PanelGlView(context)
        mainPanelManager.setSideView(panelView!!)
        mainPanelManager.sidePanelManager = sideManager
        sideManager.mainPanelManager = mainPanelManager
        panelView!!.zoomScale = 2.0f
        sideManager.setView(panelView!!)
        panelView?.mPanelManager = sideManager
        sideManager.noteUserData = mainPanelManager.noteUserData
        if (manager == null) {
            // Uses the layout's current width and height, which are 0 before the first layout
            // pass; onLayout's reSize later corrects them.
            sideManager.init(surfaceHolder, width, height)
        } else if (sideManager.width != width || sideManager.height != height) {
            sideManager.reSize(width, height)
        }

        setSwipeOrientation(swipeOrientation)
        val pageOnDisplay = mainPanelManager.getCurrentPageIndex()
        if (pageOnDisplay <= mainPanelManager.pageCount() && mainPanelManager.isFixedPageMode && !mainPanelManager.isContinuousFixedPages) {
            mainPanelManager.suitFixedPage(pageOnDisplay)
        }
        panelManager = sideManager
        recyclerViewParams = params
        addView(panelView!!, params)
        // Unlike init, the setup runs immediately and not through runInUIThread.
        initSlider()
        delayInit()
        initInsertText()
        initHandWritingText()
    }

    fun updateHandWritingText(info: NoteUserData.TextInfo) {
        // Nothing happens when there is no manager or handWrtingText is null.
        val wb = panelManager ?: return
        handWrtingText?.let {
            var needFresh = false
            if (it.textSize != info.size) {
                needFresh = true
                it.textSize = info.size
            }
            if (it.color != info.color) {
                needFresh = true
                it.color = info.color
            }
            if (it.fillColor != info.textUnderColor) {
                needFresh = true
                it.fillColor = info.textUnderColor
            }
            if (it.isTextItalic != info.isItalic) {
                needFresh = true
                it.isTextItalic = info.isItalic
            }
            if (it.isTextBold != info.isBold) {
                needFresh = true
                it.isTextBold = info.isBold
            }
            if (it.isTextUnderline != info.isUnderline) {
                needFresh = true
                it.isTextUnderline = info.isUnderline
            }
            // A font change counts toward the redraw only for MultiText, since only MultiText has
            // its font applied.
            if (it.textFont != info.font) {
                if (it is MultiText) {
                    it.setTextFont(info.font)
                    needFresh = true
                }
            }
            if (it is MultiText && !Utils.isFloatEqual(it.spacingAdd, info.spacingAdd)) {
                it.spacingAdd = info.spacingAdd
                needFresh = true
            }
            // All changed attributes are drawn by a single redraw of the text's rect with padding.
            if (needFresh) {
                wb.reDrawWidthPadding(it.rect())
            }
        }

    }

    // 非自动转文本时隐藏拖动文本按钮
    fun updateMoveTextView() {
        if (this.panelManager == null) {
            return
        }
        val manager = this.panelManager ?: return
        // Hidden only when auto-convert is off and the view is currently shown.
        if (!manager.isAutoCovertToText && moveTextView.isShown) {
            moveTextView.hide()
        }
    }

    // 更新多文本信息
    fun updateMultiTextInfo(text: Text, textInfo: NoteUserData.TextInfo): Boolean {
        // Copies every attribute but returns true only for italic, bold, underline, font or
        // spacing changes, so size, color and fill changes alone return false and the caller
        // decides whether to redraw.
        var needFresh = false
        if (text.textSize != textInfo.size) {
            text.textSize = textInfo.size
        }
        if (text.color != textInfo.color) {
            text.color = textInfo.color
        }
        if (text.fillColor != textInfo.textUnderColor) {
            text.fillColor = textInfo.textUnderColor
        }
        if (text.isTextItalic != textInfo.isItalic) {
            text.isTextItalic = textInfo.isItalic
            needFresh = true
        }
        if (text.isTextBold != textInfo.isBold) {
            text.isTextBold = textInfo.isBold
            needFresh = true
        }
        if (text.isTextUnderline != textInfo.isUnderline) {
            text.isTextUnderline = textInfo.isUnderline
            needFresh = true
        }
        // needFresh is set even for a plain Text, although the font is applied only to a
        // MultiText.
        if (text.textFont != textInfo.font) {
            if (text is MultiText) {
                text.setTextFont(textInfo.font)
            }
            needFresh = true
        }
        if (text is MultiText && !Utils.isFloatEqual(text.spacingAdd, textInfo.spacingAdd)) {
            needFresh = true
            text.spacingAdd = textInfo.spacingAdd
        }
        return needFresh
    }

    /**
     * Callback that reports a selection state as a boolean.
     */
    interface OnSelectListener {
        fun onSelected(selected: Boolean)
    }

}
