/*
 * Wires up a PadActivity's pen toolbox: pen type icons, three preset color slots, three width
 * slots, a scrolling list of user-added pen colors, and a popup grid for editing a second list of
 * custom colors. Handlers read and change the shared NoteBaseActivity.mUserData, persist it
 * through activity.saveNoteUserData() and notify the matching RecyclerView adapter by position, so
 * list index and adapter position must stay in step. initPenSettingView must run before its click
 * handlers exist, and showPenColorPicker builds its popup on first call and reuses it afterwards.
 * setPenType pushes the chosen pen's color, width, alpha and sub-type to every panel manager.
 */
package com.obtenor.draw.padActivityFeatures

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.CustomPenColorAdapter
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.colorpicker.adapter.toColorRGB
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.VerticalScrollBarDecoration
import com.obtenor.draw.savePenColorViewColorToLocal
import com.obtenor.draw.setPenColorIndex
import com.obtenor.draw.setPenViewColor
import com.obtenor.draw.setPenWidthIndex
import com.obtenor.draw.setPanelMode
import com.obtenor.draw.unactivedPenView
import com.obtenor.draw.activedPenView
import com.obtenor.paint.core.ListHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.inList
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.xujiaji.happybubble.BubbleDialog
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter
import java.util.ArrayList

/**
 * Holds no state besides the activity; every view, adapter and dialog it touches is stored on the
 * activity, so all methods share that state.
 */
class PenSettings(val activity: PadActivity) {

    /**
     * Appends a color to mUserData.customColors, saves, and tells colorPickerAdapter about the new
     * item; a null mUserData makes it a no-op.
     */
    fun addCustomColor(color: Int) {
        val ud = NoteBaseActivity.mUserData ?: return
        ud.customColors.add(color)
        val item = ColorItem().apply {
            type = 0
            this.color = color
        }

        activity.saveNoteUserData()
        activity.colorPickerAdapter?.let {
            // After the add, lastIndex is the new element's position, e.g. a list of 5 grows to 6
            // and position 5 is inserted.
            it.notifyItemInserted(ud.customColors.lastIndex)
        }
    }

    /**回退自定义颜色[customPenColorBack]*/
    fun customPenColorBack() {
        // Leaves custom-color edit mode by showing the default tools row and hiding the editor.
        // The adapter's addAction flag tells which edit is abandoned: when set, the color appended
        // by the add button is dropped and the earlier selection restored; otherwise the color
        // kept in saveColor when editing began is written back over the active slot.
        activity.customDefaultColorTools?.show()
        if (activity.customColorEditView != null) activity.customColorEditView!!.hide()
        val adapter = activity.colorPickerAdapter
        if(adapter != null){
            if(adapter.addAction){
                val ud = NoteBaseActivity.mUserData!!
                // The add handler appended the draft color at the end, so removing the last
                // element undoes that append.
                ud.customColors.removeLast()
                adapter.notifyItemRemoved(adapter.itemCount)
                // Counterpart of the adapter.savePosition() call in the add handler, which ran
                // before the selection moved to the appended item.
                adapter.restorePosition()

                //取消
                val activedPosition = adapter.activePosition
                // Skips scrolling when nothing is active (-1) or the restored position lies past
                // the shortened list.
                if(adapter.itemCount > activedPosition && activedPosition >= 0){
                    activity.colorPicker!!.smoothScrollToPosition(activedPosition)
                    adapter.notifyItemChanged(activedPosition)
                }

            } else {
                //调整
                val activedPosition = adapter.activePosition
                val ud = NoteBaseActivity.mUserData!!
                // Same bounds check, so a -1 active position leaves the list untouched.
                if(ud.customColors.size > activedPosition && activedPosition >= 0){
                    ud.customColors[activedPosition] = adapter.saveColor
                    adapter.notifyItemChanged(activedPosition)
                }
            }
        }

        // Runs on both paths and also when no adapter exists yet, in which case only the
        // visibility toggle happened.
        activity.saveNoteUserData()
    }


    /**
     * Seeds the custom color list with the pen_colors resource array, inserted at index 0 so the
     * defaults come before colors the user already added. The isAddDefaultPenColors flag, saved
     * with the list, stops later calls from inserting them again. Example: user colors [A, B] and
     * resource [r1, r2, r3] become [r1, r2, r3, A, B].
     */
    fun initPenColorList() {
        val ud= NoteBaseActivity.mUserData!!
        if (!ud.isAddDefaultPenColors) {
            val list = ArrayList<Int>()
            for (color in activity.resources.getIntArray(R.array.pen_colors)) {
                list.add(color)
            }

            //把七色板的颜色添加到自定义颜色
            ud.customColors.addAll(0, list)
            ud.isAddDefaultPenColors = true
            activity.saveNoteUserData()
        }
    }

    /**
     * Looks up the three pen icons on every call, but inflates the pen box and installs its
     * adapters and listeners only while mPenSettingsView is null, so repeat calls do not add the
     * box or the preset views twice. The preset color and width click handlers after the guard are
     * set on every call and replace earlier listeners.
     */
    fun initPenSettingView() {
        activity.steelPenView = activity.findViewById(R.id.steel_pen)
        activity.markPenView = activity.findViewById(R.id.mark_pen)
        activity.pencilView = activity.findViewById(R.id.pencil)
        if (activity.mPenSettingsView == null) {
            val ud = NoteBaseActivity.mUserData!!
            // Restores the saved pen type first; the views set up below read activity.penType.
            activity.setPenTypeValue(PanelManager.PenType.get(ud.penIndex))

            // Inflated without a parent; the box is attached later by contentView.addView.
            activity.penViewGroup = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.pen_box, null) as ViewGroup
            activity.mPenSettingsView = activity.penViewGroup
            activity.penBoxBase = activity.penViewGroup!!.findViewById<View>(R.id.base_pen_box) as LinearLayout?

            activity.customPenColorAdd = activity.penViewGroup!!.findViewById(R.id.custom_color_add)
            //初始化自定义颜色adapter
            val colorAdapter = CustomPenColorAdapter(activity.applicationContext, R.layout.custom_color_item, ud.customPenColors)
            // Adding a pen color is gated by checkProFeature. A new entry starts as white in dark
            // mode and as a fixed color otherwise, and is appended to customPenColors.
            activity.customPenColorAdd?.setOnClickListener {
                if (!activity.checkProFeature(R.string.more_pen_color)) return@setOnClickListener

                SensorsCollection.eventViewClick(it, "添加更多颜色")

                val color =
                    if (ListHelper.isDarkMode(activity)) Color.WHITE else -0xcececf
                NoteBaseActivity.mUserData?.let { data ->
                    data.customPenColors.add(color)
                    val pref = activity.sharedPreferences
                    // The guide_long_delete_color counter is raised to 1 after the first showing,
                    // so the long-press hint bubble appears on the first add only.
                    val longDeleteColorGuideCount = pref.getInt("guide_long_delete_color", 0)
                    if(longDeleteColorGuideCount < 1){
                        val contentView = TextView(activity)
                        contentView.setTextColor(Color.BLACK)
                        contentView.setText(R.string.long_pressed_for_delete_color)
                        BubbleDialog(activity)
                            .setBubbleContentView(contentView)
                            .setClickedView(it)
                            .apply {
                                if(activity.isLandscape) setPosition(BubbleDialog.Position.RIGHT)
                                else setPosition(BubbleDialog.Position.BOTTOM)
                            }
                            .show()

                        // commit = true writes the counter synchronously, so it is stored before
                        // the next tap reads it.
                        pref.edit(commit = true) {
                            putInt("guide_long_delete_color",longDeleteColorGuideCount+1)
                        }
                    }
                }

                activity.saveNoteUserData()
                // size - 1 is the index of the color just appended, e.g. 4 colors after the add
                // means position 3 is inserted.
                colorAdapter.notifyItemInserted(NoteBaseActivity.mUserData!!.customPenColors.size - 1)


            }

            activity.customPenColorList = activity.penViewGroup!!.findViewById<View>(R.id.custom_color_list) as RecyclerView

            //自定义颜色
            if (activity.isLandscape) {
                // Landscape stacks the custom colors vertically, portrait lays them out in one
                // horizontal row.
                activity.customPenColorList?.setLayoutManager(
                    LinearLayoutManager(
                        activity.applicationContext,
                        RecyclerView.VERTICAL, false
                    )
                )
            } else {
                activity.customPenColorList?.setLayoutManager(
                    LinearLayoutManager(
                        activity.applicationContext,
                        RecyclerView.HORIZONTAL, false
                    )
                )
            }

            activity.customPenColorList?.adapter = colorAdapter
            activity.customPenColorAdapter = colorAdapter
            activity.customPenColorAdapter?.setOnItemClickListener(object :
                MultiItemTypeAdapter.SimpleOnItemClickListener() {
                // Selecting a custom pen color: the position is checked with inList, the color
                // popup opens at the tapped view, the pen's customColorIndex records the choice
                // and its color becomes the global pen color. activatedPosition plus a full
                // refresh moves the highlight, and stroke index -1 clears the outline on the
                // preset slots.
                override fun onItemClick(view: View, vh: RecyclerView.ViewHolder, position: Int) {
                    val ud = NoteBaseActivity.mUserData!!
                    if (!position.inList(ud.customPenColors)) return
                    val value = ud.customPenColors[position]
                    activity.showPenColorPicker((view as SvgView))
                    activity.setColorPickerSelect(view)
                    val pen = ud.getPen(activity.penType) ?: return
                    with(pen) {
                        // 设置画笔自定义颜色
                        customColorIndex = position
                        // 设置全局画笔颜色
                        activity.setPenColor(value)
                    }
                    colorAdapter.activatedPosition = position
                    colorAdapter.notifyDataSetChanged()

                    //切换自定义颜色时，取消其他颜色的选中状态
                    activity.setPenColorViewStroke(-1, activity.penColorViews)
                }

                // Long press deletes the entry; the bounds check runs inside the runInUIThread
                // block against the list as it is then, and returning true reports the long press
                // as handled.
                override fun onItemLongClick(view: View, vh: RecyclerView.ViewHolder, position: Int): Boolean {
                    Utils.runInUIThread {
                        NoteBaseActivity.mUserData?.let {
                            if (position.inList(it.customPenColors)) {
                                it.customPenColors.removeAt(position)
                                activity.saveNoteUserData()
                                colorAdapter.notifyItemRemoved(position)
                            }
                        }
                    }
                    return true
                }
            })

            //设置 画笔颜色选项
            activity.penColorViews.add(activity.mPenSettingsView!!
                .findViewById<View>(R.id.pen_color1) as SvgView)
            // The add order fixes the indices: pen_color1 is 0, pen_color2 is 1, pen_color3 is 2;
            // the click loop below uses them as colorIndex and as the index into pen.colors.
            activity.penColorViews.add(activity.mPenSettingsView!!
                .findViewById<View>(R.id.pen_color2) as SvgView)
            activity.penColorViews.add(activity.mPenSettingsView!!
                .findViewById<View>(R.id.pen_color3) as SvgView)
            activity.penLargeView = activity.mPenSettingsView!!.findViewById<View>(R.id.pen_large) as SvgView
            activity.penMediumView = activity.mPenSettingsView!!.findViewById<View>(R.id.pen_medium) as SvgView
            activity.penSmallView = activity.mPenSettingsView!!.findViewById<View>(R.id.pen_small) as SvgView
            // Attached only inside the null guard, so the box is added to contentView once.
            activity.contentView!!.addView(activity.mPenSettingsView)

            //设置 颜色
            activity.setPenColorViewColor(activity.penColorViews)
            //设置 宽度
            activity.setPenWidthViewSize()

            //设置 画笔颜色选择器
            activity.setPenColorViewSelected(activity.penColorViews)
            //设置 画笔宽度选择器
            activity.setPenWidthViewSelected()

            // Falls back to the steel pen when the current type has no pen entry; if that is
            // missing too, user data is rebuilt by initNoteUserData and read again, and the pen!!
            // below relies on that second read.
            var pen = ud.getPen(activity.penType)
            if (pen == null) {
                pen = NoteBaseActivity.mUserData!!.getPen(PanelManager.PenType.TYPE_STEEL_PEN)
                if (pen == null) {
                    activity.initNoteUserData()
                    pen = NoteBaseActivity.mUserData!!.getPen(PanelManager.PenType.TYPE_STEEL_PEN)
                }
            }

            activity.penWidth = pen!!.width
            activity.setPenColor(pen.getColor(NoteBaseActivity.mUserData!!.customPenColors))
            // activated indexes penBoxData.pens; a value at or beyond pens.size is reset to -1,
            // e.g. activated 3 with 3 pens becomes -1. A valid index restores the collected pen,
            // otherwise the plain pen type is applied.
            if (NoteBaseActivity.mUserData!!.penBoxData.activated >= NoteBaseActivity.mUserData!!.penBoxData.pens.size) NoteBaseActivity.mUserData!!.penBoxData.activated = -1
            if (NoteBaseActivity.mUserData!!.penBoxData.activated >= 0) activity.setCollectPen()
            else setPenType(activity.penType)

            //根据当前画笔类型更新画笔图标的显示
            activity.updateActivatedPen()

            //设置画笔图标点击事件
            activity.steelPenView!!.setOnTouchListener { view, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Acts on ACTION_DOWN rather than on a click, and the listener returns true
                    // for every event, so the view consumes the whole gesture. Each icon shows its
                    // collect-pen box, sets panel mode 0, switches the pen type and refreshes the
                    // icons.
                    activity.showCollectPenBox(view, PanelManager.PenType.TYPE_STEEL_PEN)
                    activity.setPanelMode(0)
                    setPenType(PanelManager.PenType.TYPE_STEEL_PEN)
                    activity.updateActivatedPen()
                }
                true
            }

            // setOnClickListener also marks the view clickable; the listener body is empty.
            activity.steelPenView!!.setOnClickListener(View.OnClickListener {  })

            //设置荧光笔图标点击事件
            activity.markPenView!!.setOnTouchListener { view, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Same ACTION_DOWN handling as the steel pen, for TYPE_NITE_WRITER.
                    activity.showCollectPenBox(view, PanelManager.PenType.TYPE_NITE_WRITER)
                    activity.setPanelMode(0)
                    setPenType(PanelManager.PenType.TYPE_NITE_WRITER)
                    activity.updateActivatedPen()
                }
                true
            }

            activity.markPenView!!.setOnClickListener(View.OnClickListener {  })

            //设置毛笔图标点击事件
            activity.pencilView!!.setOnTouchListener { view, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Same ACTION_DOWN handling, for TYPE_BRUSH.
                    activity.showCollectPenBox(view, PanelManager.PenType.TYPE_BRUSH)
                    activity.setPanelMode(0)
                    setPenType(PanelManager.PenType.TYPE_BRUSH)
                    activity.updateActivatedPen()
                }
                true
            }

            activity.pencilView!!.setOnClickListener(View.OnClickListener {  })
        }

        //设置画笔颜色点击事件
        for (i in activity.penColorViews.indices) {
            // Tapping preset slot i stores i as the pen's colorIndex, opens the popup for that
            // slot, clears the custom pen color highlight with activatedPosition -1, applies
            // pen.colors[i], outlines slot i and saves.
            activity.penColorViews[i].setOnClickListener {
                XLog.dbg("颜色索引0000000000 $i")
                val userData = NoteBaseActivity.mUserData!!
                val pen = userData.getPen(activity.penType)
                // apply returns the pen itself, so the elvis return fires only when getPen yields
                // null, before the popup opens.
                pen?.apply {
                    colorIndex = i
                } ?: return@setOnClickListener

                activity.showPenColorPicker(activity.penColorViews[i], i)
                activity.setColorPickerSelect(activity.penColorViews[i])

                activity.customPenColorAdapter?.let {
                    it.activatedPosition = -1
                    it.notifyDataSetChanged()
                }

                //根据userdata设定当前画笔颜色
                activity.setPenColor(pen.colors[i])
                //切换全局画笔颜色时，取消自定义颜色中已选中的颜色的样式
                activity.setPenColorViewStroke(i, activity.penColorViews)

                activity.saveNoteUserData()
            }
        }

        // Large, medium and small map to width indices 2, 1 and 0; each tap sets the index, opens
        // the width seek bar at that slot and outlines it.
        activity.penLargeView?.setOnClickListener {
            activity.setPenWidthIndex(2)
            activity.showPenWidthSeekBar(activity.penLargeView!!)
            activity.setPenWidthViewStroke(activity.penLargeView!!)
        }
        activity.penMediumView?.setOnClickListener {
            activity.setPenWidthIndex(1)
            activity.showPenWidthSeekBar(activity.penMediumView!!)
            activity.setPenWidthViewStroke(activity.penMediumView!!)
        }
        activity.penSmallView?.setOnClickListener {
            activity.setPenWidthIndex(0)
            activity.showPenWidthSeekBar(activity.penSmallView!!)
            activity.setPenWidthViewStroke(activity.penSmallView!!)
        }
    }


    /**设置选中画笔颜色[setCurrentPenColor]*/
    fun setCurrentPenColor(color: Int, colorList: List<SvgView>) {
        // The color becomes the global pen color first. If one of the preset slots in colorList is
        // activated, only that slot takes the color, the panel view is emptied and the method
        // returns. Otherwise, in custom color mode, the color replaces customPenColors at the
        // pen's customColorIndex under a bounds check: index 2 in a list of 5 is replaced, index 5
        // or -1 is skipped.
        activity.setPenColor(color)

        // 普通场景
        // 设置画笔颜色
        Utils.dumpLine("color=%06x".format(toColorRGB(color)))
        for (penSetView in colorList) {
            if (penSetView.isActivated) {
                setPenViewColor(activity, penSetView, color)
                activity.colorPickerView!!.setEmpty()
                savePenColorViewColorToLocal(activity, penSetView, color)
                return
            }
        }

        val userData = NoteBaseActivity.mUserData!!
        val pen = userData.getPen(activity.penType) ?: return

        //设置自定义颜色
        if (activity.isCustomPenColor) {
            val customColorIndex = pen.customColorIndex
            activity.setPenViewColor(activity.penType, color, true)

            NoteBaseActivity.mUserData?.let { mUserData ->
                mUserData.customPenColors?.let { customColors ->
                    XLog.dbg("index: $customColorIndex, " + customColors.size)
                    if (customColorIndex in 0 until customColors.size) {
                        customColors[customColorIndex] = color
                        activity.saveNoteUserData()
                        activity.customPenColorAdapter?.notifyItemChanged(customColorIndex)
                    }
                }
            }
        }
    }

    /**设置画笔类型[setPenType]*/
    fun setPenType(type: PanelManager.PenType) {
        // Switching to a plain pen type leaves any collected pen: its index is kept in
        // penBox.lastActivatedPen, penBoxData.activated becomes -1 and the pen box's tool info is
        // cleared before the type is stored. The method stops early when an icon view, the pen
        // entry or the active panel manager is missing, so in that case only the type value
        // changes.
        activity.penBox?.lastActivatedPen = NoteBaseActivity.mUserData!!.penBoxData.activated
        NoteBaseActivity.mUserData!!.penBoxData.activated = -1
        activity.penBox?.updateCurrentToolInfo(null)
        activity.setPenTypeValue(type)

        if (activity.steelPenView == null) return
        if (activity.pencilView == null) return
        if (activity.markPenView == null) return
        val userData = NoteBaseActivity.mUserData!!
        val pen = userData.getPen(type) ?: return

        if (BaseActivity.getActivatedPanelManager() == null) return

        val value = pen.getColor(userData.customPenColors)
        userData.getPen(activity.penType)
        // The chosen icon is activated with the pen's color and the other two are reset; other pen
        // types change no icon.
        when (type) {
            PanelManager.PenType.TYPE_STEEL_PEN -> { //钢笔
                activity.apply {
                    unactivedPenView(pencilView!!)
                    unactivedPenView(markPenView!!)
                    activedPenView(steelPenView!!, value)
                }
            }
            PanelManager.PenType.TYPE_BRUSH -> { //毛笔
                activity.apply {
                    unactivedPenView(steelPenView!!)
                    unactivedPenView(markPenView!!)
                    activedPenView(pencilView!!, value)
                }
            }
            PanelManager.PenType.TYPE_NITE_WRITER -> { //荧光笔
                activity.apply {
                    unactivedPenView(steelPenView!!)
                    unactivedPenView(pencilView!!)
                    activedPenView(markPenView!!, value)
                }
            }
            else -> {}
        }
        activity.mShapeListView?.visibility = View.GONE
        activity.eraseBox?.hide()
        // penIndex is stored as the type's numeric value, which initPenSettingView reads back
        // through PenType.get.
        userData.penIndex = type.toValue()
        activity.setPenColor(value)
        activity.penWidth = pen.width

        activity.saveNoteUserData()

        //设置画笔信息
        for (panelManager in BaseActivity.getPanelManagers()) {
            // Every panel manager gets the same type, alpha and sub-type, not only the active one.
            panelManager.setMainPenType(type)
            panelManager.setStrokeAlpha(pen.alpha)
            panelManager.subPenType = pen.subType
        }

        //设置 颜色
        activity.setPenColorViewColor(activity.penColorViews)
        //设置 宽度
        activity.setPenWidthViewSize()
        //设置 画笔颜色选择器
        activity.setPenColorViewSelected(activity.penColorViews)
        //设置 画笔宽度选择器
        activity.setPenWidthViewSelected()

        //根据画笔是否使用自定义颜色更新自定义颜色列表的选中位置
        if (pen.isCustomColor) {
            // Mirrors the pen's custom color choice in the custom list: customColorIndex when
            // isCustomColor, else -1 to clear the highlight; the full refresh redraws every item.
            activity.customPenColorAdapter?.activatedPosition = pen.customColorIndex
        } else {
            activity.customPenColorAdapter?.activatedPosition = -1
        }
        activity.customPenColorAdapter?.notifyDataSetChanged()
    }

    /**
     * Builds the color popup on first call and stores its views and the SquareColorPickerAdapter
     * on the activity; later calls reuse them. The panel's color listener is rebound on every call
     * because it captures currentView. The popup opens only when currentView is already activated,
     * mUserData is null or isShowPenMenu is set; the grid selection is then synced to the active
     * panel manager's pen color.
     */
    @SuppressLint("WrongViewCast")
    fun showPenColorPicker(currentView: SvgView, position: Int = -1) {
        if (activity.penColorsWindow == null) {
            activity.penColorsWindow = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.pen_color_picker, null) as ViewGroup
            activity.penColorsWindow?.isClickable = true
            activity.colorPicker = activity.penColorsWindow?.findViewById<View>(R.id.color_picker) as RecyclerView?
            activity.colorPicker?.let {
                it.layoutManager = GridLayoutManager(
                    activity,
                    PadActivity.defaultPenColorPickerSpanCount
                )
            }
            activity.colorPicker!!.addItemDecoration(VerticalScrollBarDecoration())
            // Seeds the default colors before the adapter below is built on customColors.
            activity.initPenColorList()
            activity.customColorText = activity.penColorsWindow!!.findViewById(R.id.custom_color_text)
            activity.customColorEditView = activity.penColorsWindow!!.findViewById(R.id.custom_add_color)
            activity.customColorAddView = activity.penColorsWindow!!.findViewById(R.id.color_add)
            activity.customColorBackView = activity.penColorsWindow!!.findViewById(R.id.back)
            activity.customColorConfirmView = activity.penColorsWindow!!.findViewById(R.id.confirm)
            activity.colorPickerView = activity.penColorsWindow!!
                .findViewById<View>(R.id.pen_color_panel_view) as ColorPanelView
            // Handlers below edit mUserData.customColors and notify this adapter at the same
            // index.
            activity.colorPickerAdapter = NoteBaseActivity.mUserData!!.customColors.let {
                SquareColorPickerAdapter(activity,
                    it
                )
            }
            activity.colorPicker!!.adapter = activity.colorPickerAdapter!!
            activity.penColorsWindow!!.findViewById<View>(R.id.color_remove)
                .setOnClickListener {
                    // Removing clears the selection with updatePosition(-1) and refreshes the
                    // whole grid, since every item after the removed one shifts down by one.
                    activity.colorPickerAdapter?.let { adapter ->
                        val activedPosition = adapter.activePosition
                        if (NoteBaseActivity.mUserData!!.customColors.size > activedPosition
                            && activedPosition >= 0) {
                            NoteBaseActivity.mUserData!!.customColors.removeAt(activedPosition)
                            activity.colorPickerAdapter!!.updatePosition(-1)
                            activity.colorPickerAdapter!!.notifyDataSetChanged()
                            activity.saveNoteUserData()
                        }
                    }
                }
            activity.colorPickerAdapter!!.setOnItemClickListener(object : SquareColorPickerAdapter.OnItemClickListener {
                // Picking from the grid is ignored while the editor is open, that is when the
                // default tools row is hidden; getOrNull turns an out-of-range position into a
                // no-op.
                override fun onItemClick(view: View, vh: RecyclerView.ViewHolder, position: Int) {
                    activity.customDefaultColorTools?.let {
                        //非编辑模式才能选择颜色
                        if(!it.visible()) return

                        val ud = NoteBaseActivity.mUserData!!
                        ud.getPen(activity.penType) ?: return
                        NoteBaseActivity.mUserData?.customColors?.getOrNull(position)?.let { color ->

                            activity.colorPickerAdapter?.updatePosition(position)
                            activity.setCurrentPenColor(color,activity.penColorViews)
                            activity.colorPickerAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            })

            activity.customDefaultColorTools = activity.penColorsWindow!!.findViewById(R.id.default_color_tools)
            activity.customColorText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(sequence: CharSequence, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(sequence: CharSequence, p1: Int, p2: Int, p3: Int) {
                    try {
                        // Parses the text as hex and ORs in -0x1000000 to set the alpha byte to
                        // 0xFF: "12ab34" gives 0xFF12AB34. Text that is not valid hex throws and
                        // is only logged, leaving the list unchanged.
                        val color = sequence.toString().toInt(16) or -0x1000000
                        activity.colorPickerAdapter?.apply {
                            NoteBaseActivity.mUserData!!.customColors.run {
                                val idx = activePosition
                                if(size > idx && idx >= 0){
                                    set(idx, color)
                                    activity.colorPickerAdapter!!.notifyItemRangeChanged(idx,1)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        XLog.error("parse", e)
                    }
                }

                override fun afterTextChanged(editable: Editable) {
                }
            })
            // Editing needs a selected item within bounds. It hides the default tools, shows the
            // editor, keeps the current color in saveColor with addAction false so Back can
            // restore it, and fills the field with the lower 24 bits, e.g. 0xFF12AB34 shows as
            // 12ab34.
            activity.penColorsWindow!!.findViewById<View>(R.id.color_edit)?.setOnClickListener {
                activity.colorPickerAdapter?.let { adapter ->
                    val activedPosition = adapter.activePosition
                    if (NoteBaseActivity.mUserData!!.customColors.size > activedPosition
                        && activedPosition >= 0) {
                        //编辑选中的自定义颜色
                        activity.customDefaultColorTools?.hide()
                        activity.customColorEditView?.show()
                        val pm: PanelManager =
                            BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
                        val color = NoteBaseActivity.mUserData!!.customColors[activedPosition]
                        activity.colorPickerAdapter?.saveColor = color
                        activity.colorPickerAdapter?.addAction = false
                        // Setting the text fires the TextWatcher above, which writes the parsed
                        // color to the active slot.
                        activity.customColorText!!.setText("%06x".format(color and 0xffffff))
                    }
                }
            }
            // Adding appends the active panel's pen color, sets addAction so Back removes it
            // again, saves the old selection, selects the new last item and scrolls to it.
            activity.customColorAddView?.setOnClickListener {
                activity.customDefaultColorTools?.hide()
                activity.customColorEditView?.show()
                val pm = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
                val color = pm.penColor
                NoteBaseActivity.mUserData!!.customColors.add(color)
                activity.colorPickerAdapter?.let { adapter ->
                    adapter.addAction = true
                    adapter.savePosition()
                    adapter.updatePosition(NoteBaseActivity.mUserData!!.customColors.size - 1)
                    adapter.notifyDataSetChanged()
                    // This setText fires the TextWatcher, which writes into the new last slot
                    // because it is now active.
                    activity.customColorText!!.setText("%06x".format(color and 0xffffff))
                    val position = adapter.activePosition
                    if(adapter.itemCount > position && position >= 0){
                        activity.colorPicker!!.smoothScrollToPosition(position)
                    }
                }
            }
            activity.penColorsWindow!!.findViewById<View>(R.id.color_snap).setOnClickListener {
                activity.startColorSnap()
            }
            activity.customColorBackView?.setOnClickListener {
                customPenColorBack()
            }
            // Confirm parses the field with a leading # through Color.parseColor, applies it with
            // setCurrentPenColor and saves; a parse failure is logged and the pen color stays as
            // it was. Values typed earlier were already written into customColors by the
            // TextWatcher.
            activity.customColorConfirmView?.setOnClickListener {
                activity.customDefaultColorTools?.show()
                activity.customColorEditView?.hide()
                activity.customColorText?.let {
                    try {
                        val color = Color.parseColor("#${it.text}")
                        activity.setCurrentPenColor(color,activity.penColorViews)
                        activity.saveNoteUserData()
                    }catch (e:Exception){
                        XLog.error("parse", e)
                    }
                }
            }
        }
        // One listener serves both modes, told apart by whether the default tools row is visible.
        // In the editor it mirrors the color into the hex field and the active custom color;
        // otherwise it sets the pen color, stores it in the active custom pen color or, when none
        // is active, on currentView, and clears the grid selection.
        activity.colorPickerView?.setOnColorChangedListener { color ->
            activity.customDefaultColorTools?.let {
                if (!it.visible()) {
                    activity.customColorText?.setText("%06x".format(color and 0xffffff))

                    activity.colorPickerAdapter?.let { adapter ->
                        val position = adapter.activePosition
                        if(NoteBaseActivity.mUserData!!.customColors.size > position
                            && position >= 0){
                            NoteBaseActivity.mUserData!!.customColors[position] = color
                            activity.colorPickerAdapter!!.notifyItemChanged(position)
                        }
                    }
                } else {
                    activity.setPenColor(color)
                    activity.customPenColorAdapter!!.run {
                        if(activatedPosition >= 0){
                            if (activatedPosition.inList(NoteBaseActivity.mUserData!!.customPenColors)) {
                                NoteBaseActivity.mUserData!!.customPenColors[activatedPosition] = color
                                activity.customPenColorAdapter!!.notifyItemChanged(activatedPosition)
                            }
                        } else setPenViewColor(activity, currentView, color)
                    }
                    savePenColorViewColorToLocal(activity, currentView, color)
                    activity.colorPickerAdapter?.updatePosition(-1) //取消颜色选中
                }
            }
        }

        val isActive = currentView.isActivated
        // Dismissing any open popup first keeps at most one on screen; the new dialog's dismiss
        // callback clears penColorDialog.
        if(activity.penColorDialog != null){
            activity.penColorDialog!!.dismiss()
        }

        if (isActive || NoteBaseActivity.mUserData == null || NoteBaseActivity.mUserData!!.isShowPenMenu) {
            //已激活，或开启了画笔菜单显示
            activity.penColorDialog = DialogUtils.showDialog(activity, activity.penColorsWindow!!,
                currentView,activity.isHVToolbarVertical
            ) { activity.penColorDialog = null

                // Closing the popup while the editor is open acts like Back: an added color is
                // removed or an edited one restored.
                if(activity.customDefaultColorTools != null && !activity.customDefaultColorTools!!.visible()){
                    customPenColorBack()
                }
            }
        }

        // The !! requires an active panel manager whenever a picker adapter exists.
        activity.colorPickerAdapter?.let { adapter ->
            val pm: PanelManager = BaseActivity.getActivatedPanelManager()!!
            adapter.updatePositionWithColor(pm.penColor)
        }

        // The default -1 skips storing a pen color index.
        if (position >= 0) activity.setPenColorIndex(position)
    }
}
