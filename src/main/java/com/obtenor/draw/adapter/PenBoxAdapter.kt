/*
 * Shows each pen of a pen box as a vector icon tinted with that pen's colour, with an optional
 * width label and an auto-shape badge. Items come from `pens` when it is set, otherwise from
 * `penBox.pens`. When `onlyShow` is true, binding stops after the icon is tinted. Otherwise
 * binding also rotates the icon, offsets it by a share of the tool icon size (less for the active
 * pen in pen mode), moves the width label to the icon's top or bottom, and switches item margins
 * between horizontal and vertical strips. Binding reads shared state from
 * `NoteBaseActivity.mUserData` and `BaseActivity.getActivatedPanelManager()`, and icon taps go to
 * `onItemClickListener`.
 */
package com.obtenor.draw.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.gson.note.PenBoxPenInfo
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class PenBoxAdapter(private val context: Context,
                    val penBox: PenBoxData) : RecyclerView.Adapter<PenBoxAdapter.ViewHolder>() {
    /**
     * Every position gets this one view type, so all rows share the holder built by
     * onCreateViewHolder.
     */
    private var TYPE_SET = 0
    private var defaultPadding: Int

    /**
     * When non-null this list replaces penBox.pens for both the item count and binding.
     */
    var pens: List<PenBoxPenInfo>? = null

    var onPenSetListener: PenSetAdapter.OnItemClickListener? = null

    var onItemClickListener: PenBoxLayout.OnItemClickListener? = null

    /**
     * Degrees. Binding normalises the value with (value + 360) % 360, so -90 is treated as 270.
     */
    var rotation = 0f

    /**
     * When true, binding skips the click listener, rotation, translation, label alignment and
     * margins.
     */
    var onlyShow = false

    init {
        defaultPadding = context.resources?.getDimensionPixelSize(R.dimen.default_padding) ?: 0
    }

    override fun getItemCount(): Int {
        return if (pens == null) penBox.pens.size else pens!!.size
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_SET
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < 0) {
            return
        }
        // When pens is set it replaces penBox.pens. Any position past either list returns here
        // unbound.
        val pen =
            if (pens != null) (if (position < pens!!.size) pens!![position] else return)
            else if (position < this.penBox.pens.size) this.penBox.pens[position] else return
        // Pen types that match no branch below keep this default, which is also the steel pen
        // icon.
        var drawableId = R.drawable.ic_pen_normal
        when (pen.type) {
            PanelManager.PenType.TYPE_BRUSH.ordinal -> {
                drawableId = R.drawable.ic_pencil
            }
            PanelManager.PenType.TYPE_NITE_WRITER.ordinal -> {
                drawableId = R.drawable.ic_mark_pen
            }
            PanelManager.PenType.TYPE_STEEL_PEN.ordinal -> {
                drawableId = R.drawable.ic_pen_normal
            }
        }
        if (pen.autoShape) show(holder.autoShape) else hide(holder.autoShape)
        // mUserData must be set before binding, because the !! throws on null.
        if (NoteBaseActivity.mUserData!!.isShowPenBoxWidth) {
            show(holder.size)
            // Shows one decimal, so a width of 3 appears as 3.0. The decimal separator follows the
            // default locale.
            holder.size.text = String.format("%.1f", pen.width)
        } else hide(holder.size)

        holder.icon.setVectorDrawable(drawableId)
        context.resources.getColor(R.color.icon_color, null)
        if (onlyShow) {
            for (path in holder.icon.findAllRichPaths()) {
                // Paths named "path" take the pen colour. A marker pen's alpha is scaled from
                // 0–255 to 0–1, so 128 gives about 0.5, while other pens are opaque. All other
                // paths get icon_color1.
                if (path.name != null && path.name == "path") {
                    path.fillColor = pen.color
                    if (pen.type == PanelManager.PenType.TYPE_NITE_WRITER.ordinal) path.fillAlpha = pen.alpha.toFloat() / 255
                    else path.fillAlpha = 1.0f
                } else {
                    path.fillColor = context.getColor(R.color.icon_color1)
                    path.fillAlpha = 1.0f
                }
            }
            // Stops here so display-only rows get no listener and no layout changes.
            return
        }

        holder.icon.rotation = rotation
        // The lambda captures this bind's pen and position, so a tap reports the item as it was
        // when bound.
        holder.icon.setOnClickListener { v: View ->
            if (onItemClickListener != null) onItemClickListener!!.onItemClick(v, pen, position)
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        // A third of the tool icon size, so 48 px gives 16. The active pen gets a quarter of that,
        // 4 px, so it sits further out.
        var padding = context.resources.getDimensionPixelOffset(R.dimen.tools_icon_size) / 3.0f
        val rotation = (rotation.toInt() + 360) % 360
        val active = NoteBaseActivity.mUserData!!.penBoxData.activated
        var isActivate = false
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (activatedPanelManager != null && activatedPanelManager.isPenMode) {
            // The saved active index is compared with the adapter position, so it refers to the
            // list currently shown. It counts only while the activated panel manager is in pen
            // mode.
            if (active == position) {
                isActivate = true
                padding /= 4.0f
            }
        }
        val bottom = rotation == 180
        val horizontal = rotation == 90 || rotation == 270
        // Moves the icon along the strip's axis: down at 0, up at 180, left at 90 and right at
        // 270. Rotations other than these fall to the else branch.
        when (rotation) {
            90 -> {
                holder.icon.translationX = -padding
                holder.icon.translationY = 0f
            }
            180 -> {
                holder.icon.translationY = -padding
                holder.icon.translationX = 0f
            }
            270 -> {
                holder.icon.translationX = padding
                holder.icon.translationY = 0f
            }
            else -> {
                holder.icon.translationY = padding
                holder.icon.translationX = 0f
            }
        }
        val layoutParams = holder.size.layoutParams as RelativeLayout.LayoutParams
        // The label follows the icon's visible top edge: it aligns to the bottom when upside down
        // and to the top otherwise. The active pen's label has no margin.
        if (bottom) {
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP)
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.icon.id)
            if (isActivate) {
                layoutParams.bottomMargin = 0
                layoutParams.topMargin = 0
            } else {
                layoutParams.bottomMargin = padding.toInt()
                layoutParams.topMargin = 0
            }
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, holder.icon.id)
            if (isActivate) {
                layoutParams.bottomMargin = 0
                layoutParams.topMargin = 0
            } else {
                layoutParams.topMargin = padding.toInt()
                layoutParams.bottomMargin = 0
            }
        }
        // 设置横竖布局
        val param = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        // In side strips (90 and 270) the label's vertical margins are cleared and item spacing
        // goes above and below. Otherwise spacing goes left and right.
        if (horizontal) {
            layoutParams.bottomMargin = 0
            layoutParams.topMargin = 0
            param.setMargins(0, defaultPadding, 0, defaultPadding)
        } else {
            param.setMargins(defaultPadding, 0, defaultPadding, 0)
        }
        // Both params objects were changed in place and are set back here so the views pick up the
        // new layout.
        holder.itemView.layoutParams = param
        holder.size.layoutParams = layoutParams

        // 中间部分填充笔颜色
        for (path in holder.icon.findAllRichPaths()) {
            if (path.name != null && path.name == "path") {
                path.fillColor = pen.color
                if (pen.type == PanelManager.PenType.TYPE_NITE_WRITER.ordinal) path.fillAlpha = pen.alpha.toFloat() / 255
                else path.fillAlpha = 1.0f
            } else {
                path.fillColor = context.getColor(R.color.icon_color1)
                path.fillAlpha = 1.0f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.pen_box_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Looks up the icon, width label and auto-shape badge once per inflated pen_box_item.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: SvgView = itemView.findViewById(R.id.icon)
        val size: TextView = itemView.findViewById(R.id.size)
        val autoShape: TextView = itemView.findViewById(R.id.auto_shape)
    }

    companion object {
        const val coverPathString = "M647.68,916.48l-51.2,-337.92h-192l-51.2,337.92c92.16,35.84 194.56,38.4 286.72,2.56l7.68,-2.56z"
        const val linePathString = "M544.96,554.25m0,32.96l0,329.59q0,32.96 -32.96,32.96l0,0q-32.96,0 -32.96,-32.96l0,-329.59q0,-32.96 32.96,-32.96l0,0q32.96,0 32.96,32.96Z"
    }
}
