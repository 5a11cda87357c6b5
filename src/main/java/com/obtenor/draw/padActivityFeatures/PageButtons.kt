/*
 * Builds and drives two floating controls on the drawing screen: the page navigation strip and the
 * layers panel. initPageButtons binds the page-tool views stored on the activity and wires page
 * stepping, dragging and page-number entry. The layers panel is inflated lazily on the first
 * access to layersLayout, whose initializer also wires the create, select, merge, delete, drag and
 * compact-toggle actions. Both views are clamped inside the activity's mWidth × mHeight area.
 * Their positions are stored in NoteBaseActivity.mUserData as fractions of the movable range and
 * are read back from there to restore them.
 */
package com.obtenor.draw.padActivityFeatures

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.goNextPage
import com.obtenor.draw.goPrevPage
import com.obtenor.draw.inflateViewStub
import com.obtenor.draw.layer.LayerAdapter
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.layer.LayerHelper
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show
import kotlin.math.max

/**
 * Holds no view references of its own for the page strip; it writes them into fields on the
 * PadActivity. initPageButtons must run before refreshPageButtonsVisible or updatePageButtonView
 * can show anything, because those read the fields it assigns.
 */
class PageButtons (val activity: PadActivity) {

    /**
     * While true, showLayers returns at once, so the layers panel cannot be toggled.
     */
    var isEditBgMode = false

    /**
     * Raw screen coordinates of the last ACTION_DOWN on the panel's move handle, kept so ACTION_UP
     * can tell a tap from a drag.
     */
    private var layerDownX = 0f
    private var layerDownY = 0f

    /**
     * Stays null until the layersLayout initializer runs, and every user null-checks it, so layer
     * actions before the panel exists do nothing.
     */
    private var layerAdapter: LayerAdapter? = null

    /**
     * Any member that reads layersLayout inflates the panel on first use, including
     * showLayersLayout, notifyLayers, notifyCurrentLayer and the default argument of
     * initLayerLayoutWidth.
     */
    private val layersLayout by lazy {

        inflateViewStub(activity, R.id.vs_layers_layout)

        val layersLayout : ViewGroup =  activity.findViewById(R.id.layers_layout)
        layerAdapter = LayerAdapter(activity).apply {
            layersLayout.findViewById<RecyclerView>(R.id.rv_layers).adapter = this
        }

        val layerSimple: SvgView? = layersLayout.findViewById(R.id.layers_simple)

        // The local view is passed explicitly because the default argument would read layersLayout
        // and re-enter this initializer while it is still running. Without user data the compact
        // setting and width are left as inflated.
        NoteBaseActivity.mUserData?.let {
            layerAdapter?.isSimple = it.isSimpleLayers
            initLayerLayoutWidth(layersLayout)
        }

        // 新建图层
        layersLayout.findViewById<SvgView>(R.id.layer_new)
                .setOnClickListener {
                    // Adds a layer only when the adapter exists, the feature check passes and a
                    // panel manager is active; otherwise the click does nothing.
                    layerAdapter?.let { adapter ->
                        if (NoteBaseActivity.checkVipFeature(activity, R.string.layer, false)) {
                            BaseActivity.getActivatedPanelManager()?.let { manager ->
                                Utils.runInNewThread {
                                    // The busy flag brackets the layer insertion on the worker
                                    // thread. The new layer, added on top, becomes current, and
                                    // the note is marked for the next save.
                                    manager.busy = true
                                    adapter.currentLayerIndex
                                    // Each page in currentPages gets one new layer, not just the
                                    // current page.
                                    manager.currentPages.forEach { page ->
                                        LayerHelper.addLayer(page)
                                    }
                                    // Worked example: a page with 3 layers has 4 after the insert,
                                    // so the current index becomes 3.
                                    manager.currentLayerIndex = manager.currentPage.layers.size - 1
                                    manager.setNoteDirtyOnly(true)
                                    manager.busy = false
                                    // The list update is posted back to the UI thread after 10 ms,
                                    // because the RecyclerView must not be touched from the worker
                                    // thread. It does nothing if the page or its layer list is
                                    // gone by then.
                                    Utils.runInUIThread(10) {
                                        val page = manager.getCurrentPage() ?: return@runInUIThread
                                        val layers = page.getLayers() ?: return@runInUIThread
                                        val itemCount = layers.size
                                        if (itemCount != 0) {
                                            adapter.notifyItemInserted(itemCount - 1)
                                        }
                                        layersLayout.findViewById<RecyclerView>(R.id.rv_layers).smoothScrollToPosition(itemCount-1)
                                    }
                                }
                            }
                        }
                    }
                }

        // Loaded once per panel creation and shared by the select, merge and delete handlers.
        val slideAnimation: Animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_right)
        val slideAnimationBack: Animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_right)

        // 切换选择模式
        layersLayout.findViewById<SvgView>(R.id.layers_select)
                .setOnClickListener {

                    // Flips the adapter's select flag and then updates the buttons and operation
                    // row to match it.
                    layerAdapter?.let { adapter ->
                        val selectMode = !adapter.isSelectMode
                        adapter.isSelectMode = selectMode
                        updateSelectModeViews(layersLayout, slideAnimation, slideAnimationBack, selectMode)
                    }
                }

        // 合并图层
        layersLayout.findViewById<TextView>(R.id.layers_merge)
                .setOnClickListener {tv ->
                    layerAdapter?.let { adapter ->
                        if (adapter.selectLayers.size <= 0) {
                            // With an empty selection the click is ignored and the select-mode
                            // views stay as they are.
                            return@setOnClickListener
                        }
                        adapter.mergeLayers()
                        // After merging, the views return to the non-select look.
                        updateSelectModeViews(layersLayout, slideAnimation, slideAnimationBack, false)
                    }
                }

        // 删除图层
        layersLayout.findViewById<TextView>(R.id.layers_delete)
                .setOnClickListener {tv ->
                    layerAdapter?.let { adapter ->
                        if (adapter.selectLayers.size <= 0) {
                            return@setOnClickListener
                        }
                        adapter.deleteLayers()
                        // After deleting, the views return to the non-select look, in the same way
                        // as after a merge.
                        updateSelectModeViews(layersLayout, slideAnimation, slideAnimationBack, false)
                    }
            }

        // 移动图层
        layersLayout.findViewById<SvgView>(R.id.layers_move)
                .setOnClickListener {
                    // Because the touch listener below consumes every event, this click only runs
                    // through its performClick on a short tap.
                    showLayers()
                }

        // Captured by the touch lambda so they persist between events. They hold the previous raw
        // position, so each move applies only the step since the last event.
        var preX = 0f
        var preY = 0f
        layersLayout.findViewById<SvgView>(R.id.layers_move).setOnTouchListener { view, event ->

            when (event.action) {

                MotionEvent.ACTION_DOWN -> {
                    preX = event.rawX
                    preY = event.rawY
                    layerDownX = preX
                    layerDownY = preY
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - preX
                    val dy = event.rawY - preY
                    // Example: a panel at x 100 with the finger 15 px further right moves to 115,
                    // after clamping. Nothing is saved while moving.
                    setLayerLayoutPosition(dx + layersLayout.x, dy + layersLayout.y)
                    preX = event.rawX
                    preY = event.rawY
                }

                MotionEvent.ACTION_UP -> {
                    // A tap is a release within 300 ms and within 6 dp of the down point. Anything
                    // else counts as a drag.
                    if (event.eventTime - event.downTime < 300 && Utils.pointDistance(layerDownX, layerDownY, event.rawX, event.rawY) < Utils.dpiTopixel(activity, 6)) {
                        view.performClick()
                    }
                    // Re-applies the current position with saving on, so the clamped spot is
                    // stored as fractions when the drag ends.
                    setLayerLayoutPosition(layersLayout.x, layersLayout.y, true)
                }
            }
            // Returning true keeps MOVE and UP events coming to this view, which is why the click
            // has to be fired by hand.
            true
        }

        // Toggles compact mode on the adapter even without user data, but persists it only when
        // user data exists. It then resizes the panel.
        layerSimple?.setOnClickListener {
            layerAdapter?.let { adapter ->
                adapter.isSimple = !adapter.isSimple
                NoteBaseActivity.mUserData?.let {
                    it.isSimpleLayers = adapter.isSimple
                    activity.saveNoteUserData()
                }
                initLayerLayoutWidth(layersLayout)
            }
        }

        return@lazy layersLayout
    }

    /**
     * Applies compact or full mode to the panel: toggle icon, select-button visibility, panel
     * width, header height and the toggle's placement. Width is layers_width in full mode; in
     * compact mode it is layers_width_simple, or layers_width_simple_double in double-page mode.
     * It returns early without a panel manager or adapter.
     */
    private fun initLayerLayoutWidth(layersLayout: ViewGroup = this.layersLayout){
        val manager = BaseActivity.getActivatedPanelManager() ?: return
        val layerSimple: SvgView = layersLayout.findViewById(R.id.layers_simple)
        val layerAdapter = layerAdapter ?: return
        layerSimple.setVectorDrawable(if (layerAdapter.isSimple) R.drawable.ic_layer_expand else R.drawable.ic_layer_narrow)

        // The select button exists only in full mode.
        layersLayout.findViewById<View>(R.id.layers_select)?.visibility = if (!layerAdapter.isSimple) View.VISIBLE else View.GONE

        var width = activity.resources.getDimensionPixelOffset(R.dimen.layers_width)
        if (layerAdapter.isSimple){
            width = activity.resources.getDimensionPixelOffset(R.dimen.layers_width_simple)
            if (manager.isDoublePageMode) {
                width = activity.resources.getDimensionPixelOffset(R.dimen.layers_width_simple_double)
            }
        }
        val layoutParams = layersLayout.layoutParams
        layoutParams.width = width
        layersLayout.layoutParams = layoutParams

        // 设置 top 高度
        val height = activity.resources.getDimensionPixelOffset(if (layerAdapter.isSimple) R.dimen.layer_top_height_simple else R.dimen.layer_top_height)
        run {
            val layoutParams = layersLayout.findViewById<RelativeLayout>(R.id.layers_top).layoutParams
            layoutParams.height = height
            layersLayout.findViewById<RelativeLayout>(R.id.layers_top).layoutParams = layoutParams
        }

        // In compact mode the toggle is pinned to the parent's end. In full mode it sits just
        // before the select button, which is visible there.
        val rParams = layerSimple.layoutParams as RelativeLayout.LayoutParams
        if (layerAdapter.isSimple){
            rParams.removeRule(RelativeLayout.START_OF)
            rParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        }else{
            rParams.addRule(RelativeLayout.START_OF, R.id.layers_select)
            rParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
        }
        layerSimple.layoutParams = rParams
    }

    /**
     * Inflates the page strip and assigns the activity's view fields. The prev, next, move and
     * index views are dereferenced with !!, so those ids must exist in the inflated layout.
     */
    fun initPageButtons() {

        inflateViewStub(activity, R.id.vs_page_index_layout)

        activity.mPrevPageView = activity.findViewById(R.id.prev_page)
        activity.mNextPageView = activity.findViewById(R.id.next_page)
        activity.layer = activity.findViewById(R.id.layer)
        activity.mIndexPageView = activity.findViewById(R.id.page_index)
        activity.mPageMoveView = activity.findViewById(R.id.page_move)
        activity.mMaxPageView = activity.findViewById(R.id.max_page)
        activity.mPageToolsView = activity.findViewById(R.id.page_tools)

        // Runs after the fields are assigned because it dereferences mPageToolsView when the strip
        // is to be shown.
        refreshPageButtonsVisible()

        // Each page step brings the strip back to full opacity and schedules its auto-hide before
        // moving to the other page.
        activity.mPrevPageView!!.setOnClickListener {
            activity.mPageToolsView?.alpha = 1F
            activity.sendHidePageTools()
            activity.goPrevPage()
        }
        activity.mNextPageView!!.setOnClickListener {
            activity.mPageToolsView?.alpha = 1F
            activity.sendHidePageTools()
            activity.goNextPage()
        }
        activity.mPageMoveView?.setOnClickListener {}
        // Any event other than a release cancels the pending hide message, and a release schedules
        // it again. Every action except DOWN moves the strip by the step since the previous event.
        activity.mPageMoveView!!.setOnTouchListener { _,event ->
            activity.mPageToolsView?.alpha = 1F
            val action = event.actionMasked
            if (event.isUp()) {
                activity.sendHidePageTools()
            }else{
                activity.mHandle.removeMessages(PadActivity.MSG_HIDE_PAGE_BUTTONS)
            }
            when(action){
                MotionEvent.ACTION_DOWN -> {
                    activity.mPrevPageMoveX = event.rawX
                    activity.mPrevPageMoveY = event.rawY
                }
                else -> {
                    val deltaX = event.rawX - activity.mPrevPageMoveX
                    val deltaY = event.rawY - activity.mPrevPageMoveY
                    activity.mPrevPageMoveX = event.rawX
                    activity.mPrevPageMoveY = event.rawY
                    // Saving is on by default here, so every move event also writes the position
                    // to user data.
                    setPageToolsPosition(activity.mPageToolsView!!.x + deltaX, activity.mPageToolsView!!.y + deltaY)
                }
            }
            return@setOnTouchListener true
        }

        // Enter or the IME Done action only clear focus. The focus listener below then applies the
        // typed page. Returning false leaves the default key handling in place.
        activity.mIndexPageView!!.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && v != null) {
                v.clearFocus()
            }
            if (actionId == EditorInfo.IME_ACTION_DONE && v != null) {
                v.clearFocus()
            }
            false
        }
        activity.mIndexPageView!!.apply {
            setSelectAllOnFocus(true)
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus: Boolean ->

                if (!hasFocus) {
                    val input = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    input.hideSoftInputFromWindow(this.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    try {
                        // The field shows 1-based pages, so typing 5 asks for index 4. Text that
                        // is not a number throws, and that path, like a rejected index, redraws
                        // the button state from the real page.
                        val pageNum = this.text.toString().toInt() - 1
                        if (!activity.setPageIndex(pageNum)) {
                            activity.updatePageButtonState()
                        }
                    } catch (e: Exception) {
                        activity.updatePageButtonState()
                    }
                    activity.sendHidePageTools()
                } else {
                    // While the field is being edited, auto-hide is cancelled and the strip is
                    // fully opaque.
                    activity.mHandle.removeMessages(PadActivity.MSG_HIDE_PAGE_BUTTONS)
                    activity.mPageToolsView?.alpha = 1F
                }
            }
        }

        activity.apply {
            // The toolbar layer button toggles the panel in the same way as the panel's own move
            // handle.
            layer?.setOnClickListener {
                this@PageButtons.showLayers()
            }
        }

        updatePageButtonView()
    }

    /**
     * Reading layersLayout here inflates the panel if it does not exist yet, and then refreshes
     * only the current layer's bitmap.
     */
    fun notifyCurrentLayer(){
        layersLayout.findViewById<RecyclerView>(R.id.rv_layers)?.let {
            (it?.adapter as LayerAdapter?)?.notifyCurrentBitmap()
        }
    }

    /**
     * The width is recomputed on the caller's thread when asked. The list refresh is always posted
     * to the UI thread.
     */
    fun notifyLayers(initLayoutWidth: Boolean = false){
        if (initLayoutWidth){
            initLayerLayoutWidth()
        }
        Utils.runInUIThread{
            layersLayout.findViewById<RecyclerView>(R.id.rv_layers)?.let {
                (it?.adapter as LayerAdapter?)?.notifyLayers()
            }
        }
    }

    /**
     * Does nothing without user data. When the strip is shown, a one-shot layout listener removes
     * itself on the first layout. It then, after 400 ms, raises the strip's z-translation and
     * restores its saved position, by which time the strip has a measured size.
     */
    fun refreshPageButtonsVisible() {
        val user = NoteBaseActivity.mUserData
        if (user != null) {
            if (user.isShowPageButtons) {
                activity.mPageToolsView!!.show()
                activity.sendHidePageTools()
                activity.mPageToolsView?.apply {
                    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                        override fun onGlobalLayout() {
                            viewTreeObserver.removeOnGlobalLayoutListener(this)
                            Utils.runInUIThread(400){
                                translationZ = 80F
                                setupPageToolsPosition()
                            }
                        }
                    })
                }

            } else {
                activity.mPageToolsView?.hide()
            }
        }
    }

    /**
     * Clamps the strip inside the parent. Its size is taken as at least one tools_icon_size wide
     * and three tall, so an unmeasured strip is still kept inside. Example: parent width 1000,
     * content 60, x 980 becomes 940, and x -5 becomes 0. It is saved as 940/940 = 1.0.
     */
    fun setPageToolsPosition(x: Float, y: Float, isSaveToFile: Boolean = true) {

        if (activity.mPageToolsView == null) return

        var newX = x
        var newY = y
        val parentWidth = activity.mWidth
        val parentHeight = activity.mHeight
        val res = activity.resources
        val contentWidth = max(activity.mPageToolsView!!.width, res.getDimensionPixelOffset(R.dimen.tools_icon_size))
        val contentHeight = max(activity.mPageToolsView!!.height, res.getDimensionPixelOffset(R.dimen.tools_icon_size)*3)

        val maxX = (parentWidth - contentWidth).toFloat()
        val maxY = (parentHeight - contentHeight).toFloat()
        if (newX + contentWidth > parentWidth) {
            newX = maxX
        }
        if (newX < 0) {
            newX = 0f
        }
        if (newY + contentHeight > parentHeight) {
            newY = maxY
        }
        if (newY < 0) {
            newY = 0f
        }
        activity.mPageToolsView!!.x = newX
        activity.mPageToolsView!!.y = newY
        if (isSaveToFile) {
            val user: NoteUserData? = NoteBaseActivity.mUserData
            if (user != null) {
                user.pagePosX = newX / maxX
                user.pagePosY = newY / maxY
                activity.saveNoteUserData()
            }
        }
    }

    /**
     * Turns the saved fractions back into coordinates over the movable range, using fixed fallback
     * sizes while the strip is unmeasured. It passes false so restoring does not rewrite user
     * data.
     */
    fun setupPageToolsPosition() {
        if (activity.mPageToolsView == null) {
            return
        }
        var parentWidth = activity.mWidth
        var parentHeight = activity.mHeight
        var contentWidth = activity.mPageToolsView!!.width
        var contentHeight = activity.mPageToolsView!!.height
        if (contentWidth <= 0) {
            contentWidth = 48 + 7
        }
        if (contentHeight <= 0) {
            contentHeight = 238
        }
        val maxX = (parentWidth - contentWidth).toFloat()
        val maxY = (parentHeight - contentHeight).toFloat()
        val user: NoteUserData? = NoteBaseActivity.mUserData
        if (user != null) {
            setPageToolsPosition(maxX * user.pagePosX, maxY * user.pagePosY, false)
        }
    }

    /**
     * Toggles the stored panel visibility, saves it, applies it and restores the panel's position.
     * The toolbar state is refreshed even when user data is null, but not in edit-background mode.
     */
    fun showLayers() {
        if (isEditBgMode) return
        NoteBaseActivity.mUserData?.let {
            it.isShowLayer = !it.isShowLayer
            activity.saveNoteUserData()
            showLayersLayout(it.isShowLayer)
            setLayerLayoutPosition()
        }
        activity.updateToolbarState()
    }

    fun showLayersLayout(show: Boolean){
        layersLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A negative argument means the manager's current index. Example: index 0 of 3 pages shows 1
     * and 3, disables prev and enables next. It also re-applies strip and panel visibility, which
     * inflates the panel.
     */
    fun updatePageButtonView(currentPageIndex: Int = -1) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        if (activity.mPrevPageView == null || activity.mNextPageView == null || activity.mIndexPageView == null || activity.mMaxPageView == null) return
        val defaultIndex = if (currentPageIndex < 0) panelManager.currentPageIndex else currentPageIndex
        val pageNum = defaultIndex + 1
        val totalPage = panelManager.pageCount()
        activity.mPrevPageView!!.isEnabled = pageNum > 1
        activity.mNextPageView!!.isEnabled = pageNum < totalPage
        activity.mIndexPageView!!.setText("$pageNum")
        activity.mMaxPageView!!.setText("$totalPage")
        NoteBaseActivity.mUserData?.let {
            if (it.isShowPageButtons) {
                activity.mPageToolsView!!.show()
            } else {
                activity.mPageToolsView!!.hide()
            }
            showLayersLayout(it.isShowLayer)
            setLayerLayoutPosition()

        }
    }

    /**
     * Restores the panel from saved fractions 10 ms later on the UI thread. It uses the measured
     * width once it is above 1 px, and the layers_width dimension before that.
     */
    private fun setLayerLayoutPosition() {
        Utils.runInUIThread(10) {
            var res = activity.resources
            var layersWidth = res.getDimensionPixelOffset(R.dimen.layers_width)
            layersWidth = layersLayout.measuredWidth.let {
                if (it > 1) it else layersWidth
            }
            val layersHeight = res.getDimensionPixelOffset(R.dimen.layers_height)
            val parentWidth = activity.mWidth
            val parentHeight = activity.mHeight
            val maxX = (parentWidth - layersWidth).toFloat()
            // The panel's top may go down to the parent height minus a fifth of layers_height.
            // With a height of 500 that leaves 100 px of it on screen.
            val maxY = (parentHeight - layersHeight / 5).toFloat()

            NoteBaseActivity.mUserData?.let {
                // Restoring passes false, so the stored fractions are not rewritten.
                setLayerLayoutPosition(maxX * it.layerX, maxY * it.layerY, false)
            }
        }
    }

    /**
     * Clamps the panel using the same width choice as initLayerLayoutWidth: compact or full, and
     * double-page or single. Saving is off unless a caller asks for it.
     */
    private fun setLayerLayoutPosition(x: Float, y: Float, isSaveToFile: Boolean = false) {

        var newX = x
        var newY = y
        val parentWidth = activity.mWidth
        val parentHeight = activity.mHeight

        var res = activity.resources
        var layersWidth = res.getDimensionPixelOffset(R.dimen.layers_width)
        layersWidth = NoteBaseActivity.mUserData?.let {
            if (it.isSimpleLayers) activity.resources.getDimensionPixelOffset(
                if (BaseActivity.getActivatedPanelManager()?.isDoublePageMode == true) R.dimen.layers_width_simple_double
                else R.dimen.layers_width_simple)
            else layersWidth
        } ?: layersWidth

        val layersHeight = res.getDimensionPixelOffset(R.dimen.layers_height)
        val maxX = (parentWidth - layersWidth).toFloat()
        val maxY = (parentHeight - layersHeight / 5).toFloat()

        // The top limit is the toolbar height plus the tab height, not 0. With 56 and 40, y never
        // goes below 96.
        val statusBarHeight = res.getDimensionPixelSize(R.dimen.toolbar_height) + res.getDimensionPixelSize(R.dimen.tab_height)

        if (newX > maxX) {
            newX = maxX
        }

        if (newX < 0) {
            newX = 0f
        }

        if (newY > maxY) {
            newY = maxY
        }

        if (newY < statusBarHeight) {
            newY = statusBarHeight.toFloat()
        }

        layersLayout.x = newX
        layersLayout.y = newY

        // Stored as fractions of the movable range, so a panel at newX 300 with maxX 600 saves 0.5
        // and keeps its relative place after the parent size changes.
        if (isSaveToFile) {
            NoteBaseActivity.mUserData?.let {
                it.layerX = newX / maxX
                it.layerY = newY / maxY
                activity.saveNoteUserData()
            }
        }
    }

    /**
     * Changes only the views: the select icon, the operation row sliding in or out, and the move
     * handle, which is hidden while selecting. It does not change the adapter's select flag.
     */
    private fun updateSelectModeViews(
        layersLayout: ViewGroup,
        slideInAnimation: Animation,
        slideOutAnimation: Animation,
        enterSelectMode: Boolean
    ) {
        layersLayout.findViewById<SvgView>(R.id.layers_select)?.let{
            it.setVectorDrawable(if (enterSelectMode) R.drawable.ic_circle_close else R.drawable.ic_selection)
        }
        if (enterSelectMode) {
            layersLayout.findViewById<LinearLayout>(R.id.ll_operation).startAnimation(slideInAnimation)
            layersLayout.findViewById<LinearLayout>(R.id.ll_operation).show()
            layersLayout.findViewById<SvgView>(R.id.layers_move).hide()
        } else {
            layersLayout.findViewById<LinearLayout>(R.id.ll_operation).startAnimation(slideOutAnimation)
            layersLayout.findViewById<LinearLayout>(R.id.ll_operation).hide()
            layersLayout.findViewById<SvgView>(R.id.layers_move).show()
        }
    }

}
