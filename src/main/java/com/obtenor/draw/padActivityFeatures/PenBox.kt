package com.obtenor.draw.padActivityFeatures

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activedPenView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.PenBoxAdapter
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.setPanelMode
import com.obtenor.draw.unactivedPenView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.ShapeAdapter
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.PenBoxPenInfo
import com.obtenor.paint.utils.Utils
import com.xujiaji.happybubble.BubbleDialog

/**
 * The pen box ("collected" pens and tools) as used from the toolbar of a PadActivity: collecting
 * the pen or tool in use, switching to a collected pen and keeping the pen icons in step.
 * The collected pens are NoteUserData.penBoxData.pens; penBoxData.activated is the one in use
 * (-1 when a plain pen type is in use). PenBoxPenInfo.type holds the PenType ordinal.
 */
class PenBox(val activity: PadActivity) {

    /** Appends the pen in use (type, colour, width, alpha, marker and auto-shape settings). */
    fun addCurrentPenToPenBox() {
        val userData = NoteBaseActivity.mUserData ?: return
        val manager = BaseActivity.getActivatedPanelManager() ?: return
        val type = activity.penType
        val pen = userData.getPen(type) ?: return
        val info = PenBoxPenInfo()
        info.type = type.ordinal
        info.color = pen.getColor(userData.customPenColors)
        info.width = pen.width
        info.alpha = pen.alpha
        info.subType = pen.subType
        info.markBottom = manager.isMarkBottom
        info.autoShape = manager.isAutoShape
        userData.penBoxData.pens.add(info)
        // Shows the new pen and saves the user data.
        activity.penBox?.updatePenBoxAfterAdd()
    }

    /** Adds the tool of this type with its current settings to the tool list of the pen box. */
    fun saveToolToPenBox(toolType: ToolsInfo.ToolsType) {
        val penBox = activity.penBox ?: return
        val manager = BaseActivity.getActivatedPanelManager() ?: return
        val info = ToolsInfo()
        info.type = toolType
        when (toolType) {
            ToolsInfo.ToolsType.TYPE_ERASER -> {
                info.eraserMode = activity.eraseMode
            }
            ToolsInfo.ToolsType.TYPE_SHAPE -> {
                val shapeData = ShapeAdapter.ShapeData()
                shapeData.shapeType = manager.subMode
                shapeData.fillColor = manager.fillColor
                shapeData.strokeColor = manager.penColor
                shapeData.alpha = manager.strokeAlpha
                shapeData.width = manager.penWidth
                info.shapeData = shapeData
                info.penColor = manager.penColor
                info.penWidth = manager.penWidth
                info.fillColor = manager.fillColor
                info.alpha = manager.strokeAlpha
            }
            else -> {
            }
        }
        penBox.addTool(info)
    }

    /** Switches every panel to the collected pen penBoxData.activated. */
    fun setCollectPen() {
        val userData = NoteBaseActivity.mUserData ?: return
        val penBoxData = userData.penBoxData
        val info = penBoxData.pens.getOrNull(penBoxData.activated) ?: return
        val type = PanelManager.PenType.values().getOrNull(info.type) ?: return
        activity.penType = type
        // Markers are drawn four times wider, as in PadActivity.setPenWidth. The pen settings of
        // the plain pen type stay as they are.
        val density = activity.density
        val width = if (type == PanelManager.PenType.TYPE_NITE_WRITER) density * info.width * 4f else density * info.width
        for (panelManager in BaseActivity.getPanelManagers()) {
            panelManager.setMainPenType(type)
            panelManager.subPenType = info.subType
            panelManager.setStrokeAlpha(info.alpha)
            panelManager.setPenColor(info.color)
            panelManager.setPenWidth(width)
            panelManager.setAutoShape(info.autoShape)
        }
        // Panels read the marker-bottom setting from the marker pen of the user data.
        if (type == PanelManager.PenType.TYPE_NITE_WRITER) userData.getPen(type)?.isMarkBottom = info.markBottom
        activity.penBox?.updateCurrentToolInfo(null)
        activity.setPanelMode(0)
    }

    /** Switches to the first collected pen (double-click action PEN_BOX_FIRST_PEN). */
    fun setFirstCollectPen() {
        val userData = NoteBaseActivity.mUserData ?: return
        val penBoxData = userData.penBoxData
        if (penBoxData.pens.isEmpty()) {
            return
        }
        activity.penBox?.lastActivatedPen = penBoxData.activated
        penBoxData.activated = 0
        setCollectPen()
        updateActivatedPen()
        activity.saveNoteUserData()
    }

    /**
     * Marks the toolbar icon of the pen type in use, drawn in the colour in use (the collected
     * pen's colour while one is active), and refreshes the pen box highlight.
     */
    fun updateActivatedPen() {
        val userData = NoteBaseActivity.mUserData ?: return
        val steelPenView = activity.steelPenView ?: return
        val markPenView = activity.markPenView ?: return
        val pencilView = activity.pencilView ?: return
        val type = activity.penType
        val penBoxData = userData.penBoxData
        val collected = penBoxData.pens.getOrNull(penBoxData.activated)
        val color = collected?.color ?: userData.getPen(type)?.getColor(userData.customPenColors) ?: return
        val views = listOf(
            PanelManager.PenType.TYPE_STEEL_PEN to steelPenView,
            PanelManager.PenType.TYPE_NITE_WRITER to markPenView,
            PanelManager.PenType.TYPE_BRUSH to pencilView
        )
        for ((viewType, view) in views) {
            if (viewType == type) {
                activity.activedPenView(view, color)
            } else {
                activity.unactivedPenView(view)
            }
        }
        activity.penBox?.updatePenBox()
    }

    /**
     * A touch on the icon of the pen type already in use opens the collected pens of that type
     * beside it: one picks a collected pen, the add button collects the pen in use.
     */
    fun showCollectPenBox(v: View, penType: PanelManager.PenType) {
        val userData = NoteBaseActivity.mUserData ?: return
        if (!v.isActivated || activity.penType != penType) {
            return
        }
        val penBoxData = userData.penBoxData
        val pens = penBoxData.pens.filter { it.type == penType.ordinal }

        val content = LinearLayout(activity)
        content.orientation = LinearLayout.HORIZONTAL
        val padding = activity.resources.getDimensionPixelSize(R.dimen.default_padding)
        content.setPadding(padding, padding, padding, padding)
        val dialog = BubbleDialog(activity)

        if (pens.isNotEmpty()) {
            val adapter = PenBoxAdapter(activity, penBoxData)
            adapter.pens = pens
            adapter.onItemClickListener = object : PenBoxLayout.OnItemClickListener {
                override fun onItemClick(view: View, info: PenBoxPenInfo, position: Int) {
                    activity.penBox?.lastActivatedPen = penBoxData.activated
                    penBoxData.activated = penBoxData.pens.indexOf(info)
                    setCollectPen()
                    updateActivatedPen()
                    activity.saveNoteUserData()
                    dialog.dismiss()
                }
            }
            val list = RecyclerView(activity)
            list.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            list.adapter = adapter
            content.addView(list)
        }

        val add = SvgView(activity)
        add.setVectorDrawable(R.drawable.ic_add_definition_bg_normal)
        val size = activity.resources.getDimensionPixelSize(R.dimen.tools_icon_size)
        add.setOnClickListener {
            addCurrentPenToPenBox()
            dialog.dismiss()
        }
        content.addView(add, LinearLayout.LayoutParams(size, size))

        dialog.setBubbleContentView(content)
            .setClickedView(v)
            .show()
        Utils.runInUIThread { content.requestLayout() }
    }
}
