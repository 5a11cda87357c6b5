/*
 * Builds the content of a three-section settings panel: section 0 is a nested list of tool
 * actions, section 1 has the export and share rows, and section 2 has check-box toggles, paging
 * choices and two seek bars. Each section wires its views once, on its first bind, behind a
 * boolean guard. The settings read and write the shared static NoteBaseActivity.mUserData, save it
 * through the activity, and push changes to every panel manager from BaseActivity. refreshSettings
 * re-syncs the seek bars, panel thresholds and check-box themes, but only after the settings
 * section exists. Seek-bar touches lock the parent list so drags are not taken over as scrolls.
 */
package com.obtenor.draw.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.sendNoteByEmail
import com.obtenor.draw.shareQr
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.toolmenu.ToolMenuAdapter
import com.obtenor.draw.utils.PopToast
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.zhouyou.view.seekbar.SignSeekBar

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter

/**
 * Every section uses the PadActivity passed in here for dialogs, sharing, saving, string lookups
 * and theme colors.
 */
class SettingsMenuAdapter(var activity: PadActivity) : RecyclerView.Adapter<SettingsMenuAdapter.ViewHolder>() {

    /**
     * Holds the parent passed to onCreateViewHolder. handleSeekTouch uses it to stop that parent
     * from intercepting seek-bar drags. It stays null until the first view holder is created.
     */
    private var recyclerView: ViewGroup? = null

    /**
     * Root of the settings item. It is kept so that refreshSettings can find the check boxes
     * later, and it is null until initSettingsPart runs.
     */
    private var settingsRootView : ViewGroup? = null

    /**
     * Adapter of the nested tools list, created by initToolsPart. The edit-mode, guide-view and
     * toolbar methods do nothing while it is null.
     */
    private var toolMenuAdapter : ToolMenuAdapter? = null

    private var toolMenuItemAdapter : ToolMenuItemAdapter? = null

    private var context: Context? = null

    protected var mOnItemClickListener: MultiItemTypeAdapter.OnItemClickListener? = null

    /**
     * One-shot guards for the three sections. Each section attaches its listeners on its first
     * bind only, so binding the same item again does not attach a second set.
     */
    private var initExport = false

    private var initTool = false

    private var initSettings = false

    /**
     * Kept so that refreshSettings can reset this bar's progress and track color from the stored
     * resistance value.
     */
    private var lateralMovementResistanceSeekbar: SignSeekBar? = null

    /**
     * Kept so that refreshSettings can reset this bar from the stored minZoomPage value.
     */
    private var minZoomBar: SignSeekBar? = null

    private var userData: NoteUserData? = null

    /**
     * Callback shape for item clicks and long clicks. The long-click result tells whether the
     * event was consumed.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, pos: Int)
        fun onItemLongClick(view: View, viewHolder: RecyclerView.ViewHolder, pos: Int): Boolean
    }

    /**
     * Wires the export and share rows. Each handler starts the activity action and then reports
     * the click to the analytics helper. Any row missing from the layout is skipped by the safe
     * call.
     */
    private fun initExportPart(holder: ViewHolder) {
        if(initExport) {
            return
        }
        initExport = true

        val itemView = holder.itemView
        itemView.findViewById<View>(R.id.export_image_layout)?.setOnClickListener {
            activity.showExportImageDialog()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        itemView.findViewById<View>(R.id.export_pdf_layout)?.setOnClickListener {
            activity.showExportPdfDialog()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        itemView.findViewById<View>(R.id.share_note_layout)?.setOnClickListener {
            // 神策统计
            SensorsCollection.shareNote("以np文件分享")

            activity.shareNote()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        itemView.findViewById<View>(R.id.share_qr_layout)?.setOnClickListener {
            // 神策统计
            SensorsCollection.shareNote("扫码分享")

            activity.shareQr()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        itemView.findViewById<View>(R.id.mail_to_layout)?.setOnClickListener {
            // 神策统计
            SensorsCollection.shareNote("邮件分享")

            activity.sendNoteByEmail()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }//end of initExportPart

    @SuppressLint("ResourceAsColor")
    private fun initSettingsPart(holder: ViewHolder) {
        if(initSettings) {
            return
        }
        initSettings = true

        // The settings item must be a ViewGroup. It is stored as settingsRootView so that
        // refreshSettings can reach its check boxes.
        val itemView = holder.itemView as ViewGroup
        settingsRootView = itemView ?: return
        val stylusContainer = itemView.findViewById<View>(R.id.stylus_layout)
        // The shared user data is read with !!, so NoteBaseActivity.mUserData must be set before
        // this section is first bound.
        var isStylusMode = NoteBaseActivity.mUserData!!.isStylusMode
        XLog.dbg("stylus: $isStylusMode")
        val stylusBox = itemView.findViewById<View>(R.id.stylus) as CheckBox

        stylusBox.isChecked = isStylusMode
        // Every toggle below uses the same pattern. The check box listener writes the new value
        // into the shared user data and saves it. The row's click handler only flips the box and
        // lets this listener do the work.
        stylusBox.setOnCheckedChangeListener { button, isChecked ->
            NoteBaseActivity.mUserData!!.isStylusMode = isChecked
            activity.saveNoteUserData()
            SensorsDataAutoTrackHelper.trackViewOnClick(button)
        }
        stylusContainer.setOnClickListener {
            stylusBox.isChecked = !stylusBox.isChecked
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        val showPenCase = itemView.findViewById<View>(R.id.pen_case_layout)
        val pencaseBox = itemView.findViewById<View>(R.id.pen_case) as CheckBox
        val bShow = NoteBaseActivity.mUserData!!.isShowPenBox
        pencaseBox.isChecked = bShow
        // After saving, the pen box is updated at once. If the user data is null at that moment,
        // nothing is saved or updated, but the click is still tracked.
        pencaseBox.setOnCheckedChangeListener { button, isChecked ->
            NoteBaseActivity.mUserData?.let {
                it.isShowPenBox = isChecked
                activity.saveNoteUserData()
                activity.updatePenBox()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(button)
        }
        showPenCase.setOnClickListener {
            pencaseBox.isChecked = !pencaseBox.isChecked
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        val penTool = itemView.findViewById<View>(R.id.pen_tool_layout)
        val penToolBox = itemView.findViewById<CheckBox>(R.id.pen_tool)
        // The box shows the inverse of isHidePenToolbar, so a checked box means the pen toolbar is
        // visible.
        penToolBox?.isChecked = !NoteBaseActivity.mUserData!!.isHidePenToolbar
        penToolBox.setOnCheckedChangeListener { button, isChecked ->
            NoteBaseActivity.mUserData?.let {
                // penToolBox.isChecked already holds the new state here, so the stored flag
                // becomes its inverse; then the toolbar position is recomputed.
                it.isHidePenToolbar = !penToolBox.isChecked
                activity.saveNoteUserData()
                activity.updateHvToolbarPosition()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(button)
        }
        penTool.setOnClickListener {
            penToolBox.isChecked = !penToolBox.isChecked
            activity.saveNoteUserData()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        val doublePage = itemView.findViewById<View>(R.id.double_page_mode)
        val doublePageBox = itemView.findViewById<CheckBox>(R.id.cb_double_page)
        doublePageBox?.isChecked = NoteBaseActivity.mUserData!!.isDoublePage
        // Turning double-page mode on or off refreshes the layers. It then redraws the background
        // and content of every panel manager, not only the active one.
        doublePageBox.setOnCheckedChangeListener { button, isChecked ->
            NoteBaseActivity.mUserData?.run {
                isDoublePage = isChecked
                activity.saveNoteUserData()
                activity.notifyLayers(true)
                var managers = BaseActivity.getPanelManagers()
                managers.forEach {
                    it.reDrawBackground()
                    it.reDraw()
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(button)
        }
        doublePage.setOnClickListener {
            doublePageBox.isChecked = !doublePageBox.isChecked
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        val readMode = itemView.findViewById<View>(R.id.read_mode_layout)
        val readModeBox = itemView.findViewById<View>(R.id.read_mode) as CheckBox
        // The read-mode box shows the active panel manager's state, not the user data. With no
        // active manager, the box keeps its layout default.
        val curPanelManager = BaseActivity.getActivatedPanelManager()
        if (curPanelManager != null) {
            readModeBox.isChecked = curPanelManager.isOnlyRead()
        }
        // Sets read-only on every panel manager, then repositions the toolbars and stores the mode
        // through the activity. The analytics event is sent only when read mode is turned on.
        readModeBox.setOnCheckedChangeListener { button, isChecked ->
            var managers = BaseActivity.getPanelManagers()
            managers.forEach {
                if (isChecked) {
                    it.setOnlyRead(true)
                } else {
                    it.setOnlyRead(false)
                }
            }
            if (isChecked) {
                SensorsCollection.eventViewClick(readMode, "阅读模式")
            }
            activity.updateHvToolbarPosition()
            activity.saveReadMode(isChecked)
            SensorsDataAutoTrackHelper.trackViewOnClick(button)
        }
        readMode.setOnClickListener {
            readModeBox.isChecked = !readModeBox.isChecked
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        val showTabs = itemView.findViewById<View>(R.id.rl_is_show_tabs)
        val showTabsBox = itemView.findViewById<View>(R.id.is_show_tabs) as CheckBox
        showTabsBox.isChecked = NoteBaseActivity.mUserData?.isShowTabs == true
        showTabsBox.setOnCheckedChangeListener { button, isChecked ->
            NoteBaseActivity.mUserData?.isShowTabs = isChecked
            activity.saveNoteUserData()
            TabManager.instance.showTabLayout()
            SensorsDataAutoTrackHelper.trackViewOnClick(button)
        }
        showTabs.setOnClickListener {
            showTabsBox.isChecked = !showTabsBox.isChecked
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        var verticalTurnPage = itemView.findViewById<TextView>(R.id.vertical_page_turn)
        var horizontalTurnPage = itemView.findViewById<TextView>(R.id.panel_swipe_orientation)
        // panelSwipeOrientation holds a SwipeOrientation ordinal. A value matching neither
        // VERTICAL nor HORIZONTAL leaves both labels as laid out.
        var swipeOrientation = NoteBaseActivity.mUserData!!.panelSwipeOrientation
        if(swipeOrientation == PanelManager.SwipeOrientation.VERTICAL.ordinal) {
            setPageHorizontal(horizontalTurnPage, verticalTurnPage, false)
        } else if(swipeOrientation == PanelManager.SwipeOrientation.HORIZONTAL.ordinal) {
            setPageHorizontal(horizontalTurnPage, verticalTurnPage, true)
        }

        // Horizontal paging sets horizontal continuation and re-renders only while continuous
        // pages are on. The vertical handler below clears the flag and re-renders every time. Both
        // handlers broadcast the chosen ordinal under key_panel_swipe_orientation.
        horizontalTurnPage.setOnClickListener {
            setPageHorizontal(horizontalTurnPage, verticalTurnPage, true)
            val userData = NoteBaseActivity.mUserData!!
            if (userData.isContinousPages == true) {
                userData.isHorizontalContinue = true
                BaseActivity.getPanelManagers().forEach {
                    it.reRenderAll(true)
                }
            }
            sendSetingsChange("key_panel_swipe_orientation", PanelManager.SwipeOrientation.HORIZONTAL.ordinal)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        verticalTurnPage.setOnClickListener {
            setPageHorizontal(horizontalTurnPage, verticalTurnPage, false)
            NoteBaseActivity.mUserData!!.isHorizontalContinue = false
            BaseActivity.getPanelManagers().forEach {
                it.reRenderAll(true)
            }
            sendSetingsChange("key_panel_swipe_orientation", PanelManager.SwipeOrientation.VERTICAL.ordinal)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        val discontinuousPages = itemView.findViewById<TextView>(R.id.discontinuous_pages)
        val continuousPages = itemView.findViewById<TextView>(R.id.continuous_pages)
        var canUseContinous = false
        // Without pro access, continuous pages is forced off and saved. With pro access, the
        // stored choice is shown. With no active panel manager, the labels keep their layout state
        // and nothing is saved.
        val curPanel = BaseActivity.getActivatedPanelManager()
        curPanel?.let {
            if(!it.canUseProFeature()) {
                setContinuous(continuousPages, discontinuousPages, false)
                NoteBaseActivity.mUserData!!.isContinousPages = false
                NoteBaseActivity.saveUserData()
            } else {
                setContinuous(continuousPages, discontinuousPages, NoteBaseActivity.mUserData!!.isContinousPages )
            }
            NoteBaseActivity.saveUserData()
        }

        continuousPages.setOnClickListener {
            // The activated panel manager is looked up on each click; with none, the click does nothing.
            val panelMgr = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
            // A continuous-pages click is refused with a toast only when the user is neither a VIP
            // user nor allowed pro features. Otherwise it is switched on, every panel re-renders,
            // and the user data is saved.
            if(!panelMgr.isVipUser() && !panelMgr.canUseProFeature()) {
                PopToast.showAuto(panelMgr.context, R.string.continuous_not_use)
                setContinuous(continuousPages, discontinuousPages, false)
            } else {
                canUseContinous = true
                setContinuous(continuousPages, discontinuousPages, true)
                NoteBaseActivity.mUserData!!.isContinousPages = true
                BaseActivity.getPanelManagers().forEach {
                    it.reRenderAll(true)
                }
                NoteBaseActivity.saveUserData()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        discontinuousPages.setOnClickListener {
            // Switching back to separate pages needs no access check. It clears the flag,
            // re-renders every panel and saves.
            setContinuous(continuousPages, discontinuousPages, false)
            NoteBaseActivity.mUserData!!.isContinousPages = false
            BaseActivity.getPanelManagers().forEach {
                it.reRenderAll(true)
            }
            NoteBaseActivity.saveUserData()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        val minScaleSizeBar = itemView.findViewById<SignSeekBar>(R.id.min_scale_size_bar)
        val minScaleSizeInfo = itemView.findViewById<TextView>(R.id.min_scale_size_info)
        // The bar works in percent from 5 to 50, while minZoomPage is stored as a fraction. For
        // example, a stored 0.25 shows as 25, and releasing at 30 stores 0.3.
        minScaleSizeBar.configBuilder.min(5f).max(50f).progress(NoteBaseActivity.mUserData!!.minZoomPage * 100)
            .touchToSeek()
            .build()
        // Returning false lets the seek bar still handle the event after the parent has been told
        // not to intercept it.
        minScaleSizeBar.setOnTouchListener { v, event ->
            handleSeekTouch(event)
            false
        }
        minScaleSizeBar.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun getProgressOnFinally(
                signSeekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
            }

            override fun onProgressChanged(
                signSeekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
                // Only the label follows the drag. The value is stored and applied on release.
                minScaleSizeInfo.text = activity.getString(R.string.minimal_zoom_of_infinite_page) + ": " + progress + "%"
            }

            override fun getProgressOnActionUp(
                signSeekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float
            ) {
                // On release, the percent is turned back into a fraction. It is then applied as
                // the infinite-page minimum zoom on every panel manager and saved.
                NoteBaseActivity.mUserData!!.minZoomPage = progress / 100f
                var minZoom = NoteBaseActivity.mUserData!!.minZoomPage
                var managers = BaseActivity.getPanelManagers()
                managers.forEach {
                    it.setMinZoomOfInfinite(minZoom)
                }
                activity.saveNoteUserData()
            }

        })
        minZoomBar = minScaleSizeBar

        val allowanceSeekBar = itemView.findViewById<SignSeekBar>(R.id.resistance_seekbar)
        // Resistance maps 0 to 100 percent onto a stored fraction from 0 to 1. For example, a
        // progress of 40 stores 0.4, which becomes each panel manager's offset threshold.
        allowanceSeekBar.configBuilder.min(0f).max(100f).progress(NoteBaseActivity.mUserData!!.lateralMovementResistance * 100)
            .touchToSeek()
            .build()
        allowanceSeekBar.setOnTouchListener { v, event ->
            handleSeekTouch(event)
            false
        }
        allowanceSeekBar.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun getProgressOnFinally(
                signSeekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
            }

            override fun onProgressChanged(
                signSeekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
            }

            override fun getProgressOnActionUp(
                signSeekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float
            ) {
                NoteBaseActivity.mUserData!!.lateralMovementResistance = progress/100f
                val lateral = NoteBaseActivity.mUserData!!.lateralMovementResistance
                BaseActivity.getPanelManagers().forEach {
                    it.setOffsetThreshold(lateral)
                }
                activity.saveNoteUserData()
            }
        })
        lateralMovementResistanceSeekbar = allowanceSeekBar

        // One refresh runs at the end so the bars and check boxes pick up current values and the
        // theme. initSettings is already true here, so refreshSettings does not return early.
        BaseActivity.getActivatedPanelManager()?.run {
            refreshSettings(this)
        }

    }

    /**
     * Marks one of two mutually exclusive labels as active. The active label gets white text, the
     * other gets the theme color, and isActivated is set to match.
     */
    private fun setContinuous(continuousTextView: TextView, discontinuousTextView: TextView, state: Boolean) {
        continuousTextView.isActivated = state
        discontinuousTextView.isActivated = !state
        if(state) {
            continuousTextView.setTextColor(Color.WHITE)
            discontinuousTextView.setTextColor(SkinManager.getThemeColor(activity))
        } else {
            continuousTextView.setTextColor(SkinManager.getThemeColor(activity))
            discontinuousTextView.setTextColor(Color.WHITE)
        }
    }

    /**
     * Uses the same two-label scheme as setContinuous, where state true means horizontal paging is
     * selected.
     */
    private fun setPageHorizontal(horizontalTextView: TextView, verticalTextView: TextView, state: Boolean) {
        horizontalTextView.isActivated = state
        verticalTextView.isActivated = !state
        if(state) {
            horizontalTextView.setTextColor(Color.WHITE)
            verticalTextView.setTextColor(SkinManager.getThemeColor(activity))
        } else {
            horizontalTextView.setTextColor(SkinManager.getThemeColor(activity))
            verticalTextView.setTextColor(Color.WHITE)
        }
    }

    // Keeps the outer list from stealing the seek bar's drag gestures
    private fun handleSeekTouch(event : MotionEvent) : Boolean{
        // Down and move events lock the parent against intercepting, and an up event releases it.
        // Events matching neither check leave the lock as it was.
        if(isDown(event) || event.action == MotionEvent.ACTION_MOVE) {
            recyclerView?.requestDisallowInterceptTouchEvent(true)
        } else if(isUp(event)) {
            recyclerView?.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }

    /**
     * Shows the top mask only while the list can still scroll up (direction -1). Shows the bottom
     * mask only while it can still scroll down (direction 1).
     */
    private fun updateRecyclerViewTopBottom(
        recyclerView: RecyclerView,
        topMask: View,
        bottomMask: View
    ) {
        if(recyclerView.canScrollVertically(-1)){
            topMask.show()
         } else {
            topMask.hide()
        }
        if(recyclerView.canScrollVertically(1)) {
            bottomMask.show()
        } else {
            bottomMask.hide()
        }
    }

    /**
     * Entering and leaving edit mode both only ask the tools adapter to refresh its actions.
     */
    fun enterEditToolMode() {
        toolMenuAdapter?.notifyActions()
    }

    fun exitEditToolMode() {
        toolMenuAdapter?.notifyActions()
    }

    /**
     * Returns null until the tools section has been bound.
     */
    fun getGuidView() : View? {
        return toolMenuAdapter?.getGuidView()
    }

    /**
     * The tools section hosts a nested list whose adapter is built from the default user actions.
     * The adapter is created once and kept for later refreshes.
     */
    fun initToolsPart(holder: ViewHolder) {
        val itemView = holder.itemView
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.rv_content)

        if(initTool) {
            return
        }
        initTool = true

        val adapter = ToolMenuAdapter(
                activity,
                UserAction.defaultActions
            )

        recyclerView.adapter = adapter
        toolMenuAdapter = adapter
    }

    /**
     * Each position is its own view type, so onCreateViewHolder can choose the layout from
     * viewType: 0 is tools, 1 is export and 2 is settings.
     */
    override fun getItemViewType(position: Int) : Int{
        return position
    }

    /**
     * The panel has exactly three sections.
     */
    override fun getItemCount(): Int {
        return 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Remembers the parent for the seek-bar touch handling.
        recyclerView = parent
        // A view type outside 0 to 2 falls back to the tools layout.
        var layoutId = R.layout.tools_part
        when (viewType) {
            0 -> {
                layoutId = R.layout.tools_part
            }
            1 -> {
                layoutId = R.layout.export_part
            }
            2 -> {
                layoutId = R.layout.settings_part
            }
        }
        val view = LayoutInflater.from(activity)
            .inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions outside 0 to 2 are ignored.
        if (position >= 0 && position < 3) {
        }else {
            return
        }

        when(position) {
            1 -> {
                initExportPart(holder)
            }
            2 -> {
                initSettingsPart(holder)
            }
            0 -> {
                initToolsPart(holder)
            }
            else -> {
                initToolsPart(holder)
            }
        }
    }

    fun updateToolbars() {
        toolMenuAdapter?.notifyActions()
    }

    fun setOnItemClickListener(listener: MultiItemTypeAdapter.OnItemClickListener?) {
        this.mOnItemClickListener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Broadcasts a setting change from the activity, with the key and the integer value as intent
     * extras.
     */
    fun sendSetingsChange(key : String, value : Int) {
        var intent = Intent("com.britefen.settings_set")
        intent.putExtra("key", key)
        intent.putExtra("value", value)
        activity.sendBroadcast(intent)
    }

    /**
     * Does nothing until the settings section has been built. Otherwise it marks the stylus box as
     * activated when finger drawing is off, reloads both seek bars from the user data with the
     * theme color, and reapplies the check-box theme.
     */
    fun refreshSettings(panelManager: PanelManager) {
        if(!initSettings) {
            return
        }
        val itemView = settingsRootView ?: return
        XLog.dbg("refreshSettings")
        val stylusBox = itemView.findViewById<CheckBox>(R.id.stylus)
        stylusBox.isActivated = !panelManager.isEnableFingerPen()

        lateralMovementResistanceSeekbar?.configBuilder?.progress(NoteBaseActivity.mUserData!!.lateralMovementResistance * 100)
            ?.secondTrackColor(SkinManager.getThemeColor(activity))
            ?.build()
        minZoomBar?.configBuilder?.progress(NoteBaseActivity.mUserData!!.minZoomPage * 100)
            ?.secondTrackColor(SkinManager.getThemeColor(activity))
            ?.build()
        // Pushes both stored values to every panel manager again, even without a drag, so the
        // panels match the user data after a refresh.
        BaseActivity.getPanelManagers().forEach {
           it.setOffsetThreshold(NoteBaseActivity.mUserData!!.lateralMovementResistance)
            it.setMinZoomOfInfinite(NoteBaseActivity.mUserData!!.minZoomPage)
        }

        // Re-themes the six toggle boxes so they follow the current skin.
        arrayOf<CheckBox>(
            stylusBox,
            itemView.findViewById<CheckBox>(R.id.pen_case),
            itemView.findViewById<CheckBox>(R.id.cb_double_page),
            itemView.findViewById<CheckBox>(R.id.read_mode),
            itemView.findViewById<CheckBox>(R.id.pen_tool),
            itemView.findViewById<CheckBox>(R.id.is_show_tabs)
        ).forEach {
            SkinManager.setCheckBoxTheme(activity, it)
        }

    }
}
