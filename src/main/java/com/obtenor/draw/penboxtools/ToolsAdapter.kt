/*
 * Shows a list of tools as icons in a RecyclerView and marks one as the current tool. For shape
 * tools it adds a colour strip placed around the icon according to the pen box position. Changing
 * `current` redraws the old and new rows on the UI thread. Clicks go to `onItemClickedListener`
 * unless `onlyShow` is set.
 */
package com.obtenor.draw.penboxtools

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.Utils
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class ToolsAdapter(val context: Context, var tools: ArrayList<ToolsInfo>) :
    RecyclerView.Adapter<ToolsAdapter.ViewHolder>() {
    /**
     * The selected row, with -1 for none; an index outside `tools` clears the highlight without
     * redrawing a new row.
     */
    var current = -1
        set(value) {
            if (value == field) {
                return
            }
            // The backing field changes only inside the posted block, so `current` keeps its old
            // value until the block runs.
            Utils.runInUIThread(10) {
                // `field` has not been assigned yet, so this redraws the previously selected row.
                if (current != -1) {
                    notifyItemChanged(current)
                }
                field = -1
                field = value
                // The new row is redrawn only for a valid index, so setting -1 just clears the old
                // highlight.
                if (value >= 0 && value < tools.size) {
                    notifyItemChanged(value)
                }
            }
        }

    interface OnItemClickedListener {
        fun onItemClicked(view: View, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var toolsIcon: SvgView? = itemView.findViewById(R.id.tools_icon)
        var shapeColor: SvgView? = itemView.findViewById(R.id.shape_color)
        var colors = ArrayList<Int>()
    }

    var onItemClickedListener: OnItemClickedListener? = null
    var onlyShow: Boolean = false
    var pos = PenBoxData.Position.bottom

    override fun getItemCount(): Int = tools.size

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        // The holder's live adapter position is used instead of `i`, and rows with no valid
        // position are skipped.
        if (holder.adapterPosition >= 0 && holder.adapterPosition < itemCount) {
            val toolsIcon = holder.toolsIcon ?: return
            val lp = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            holder.shapeColor?.let {
                val length = context.resources.getDimensionPixelSize(R.dimen.default_padding_x4)
                val width = context.resources.getDimensionPixelSize(R.dimen.default_padding)
                val lp2 = it.layoutParams as RelativeLayout.LayoutParams
                // Holders are reused, so the rules from the last bind are cleared first; otherwise
                // a BELOW rule could remain next to START_OF.
                lp2.removeRule(RelativeLayout.BELOW)
                lp2.removeRule(RelativeLayout.START_OF)
                lp2.removeRule(RelativeLayout.END_OF)
                lp2.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                lp2.removeRule(RelativeLayout.CENTER_VERTICAL)
                // For left or right the strip is a vertical bar (width default_padding, height
                // four times that) beside the icon; for any other position it is a horizontal bar
                // below the icon.
                val rule = when (pos) {
                    PenBoxData.Position.left -> {
                        lp2.width = width
                        lp2.height = length
                        lp2.addRule(RelativeLayout.CENTER_VERTICAL)
                        RelativeLayout.START_OF
                    }
                    PenBoxData.Position.right -> {
                        lp2.width = width
                        lp2.height = length
                        lp2.addRule(RelativeLayout.CENTER_VERTICAL)
                        RelativeLayout.END_OF
                    }
                    else -> {
                        lp2.width = length
                        lp2.height = width
                        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL)
                        RelativeLayout.BELOW
                    }

                }
                lp2.addRule(rule, R.id.tools_icon)
                it.layoutParams = lp2
            }

            holder.itemView.layoutParams = lp
            val info = tools.getOrNull(holder.adapterPosition)
            info?.let {
                when (it.type) {
                    ToolsInfo.ToolsType.TYPE_ERASER -> {
                        // Eraser modes other than 1 and 2 keep whatever icon the reused view last
                        // showed.
                        if (it.eraserMode == 1) {
                            toolsIcon.setVectorDrawable(R.drawable.ic_erase2size)
                        } else if (it.eraserMode == 2) {
                            toolsIcon.setVectorDrawable(R.drawable.ic_erase2material)
                        }
                        holder.shapeColor?.let { hide(it) }
                    }
                    ToolsInfo.ToolsType.TYPE_SELECT -> {
                        toolsIcon.setVectorDrawable(R.drawable.ic_mode_selection)
                        holder.shapeColor?.let { hide(it) }
                    }
                    ToolsInfo.ToolsType.TYPE_SHAPE -> {
                        // A shape without a shapeId throws on `!!`, and the catch then skips
                        // showing and colouring the strip.
                        try {
                            val data = it.shapeData
                            data?.let {
                                toolsIcon.setVectorDrawable(
                                    data.shapeId!!
                                )
                            }
                            holder.shapeColor?.let { show(it) }
                            holder.shapeColor?.setBackgroundColor(
                                it.penColor
                                    ?: context.getColor(R.color.transparent)
                            )
                        } catch (e: Exception) {

                        }

                    }
                    ToolsInfo.ToolsType.TYPE_TEXT -> {
                        toolsIcon.setVectorDrawable(R.drawable.ic_insert_text)
                        holder.shapeColor?.let { hide(it) }
                    }
                    else -> {
                    }
                }
                // Only the row that equals `current` is highlighted.
                toolsIcon.isActivated = (holder.adapterPosition == current)

                // When the active panel's mode is 0, no tool is shown as activated.
                if (BaseActivity.getActivatedPanelManager().mode == 0) {
                    toolsIcon.isActivated = false
                }

                // Records each path's current fill colour in the order `findAllRichPaths` returns
                // them.
                holder.colors.clear()
                toolsIcon.findAllRichPaths().forEach {
                    holder.colors.add(it.fillColor)
                }

                // Shape icons get every path filled with the pen colour, and a null pen colour
                // leaves them unchanged. Other types get back the colour recorded for the same
                // index.
                toolsIcon.findAllRichPaths().forEach {
                    val color = when (info.type) {
                        ToolsInfo.ToolsType.TYPE_SHAPE -> {
                            info.penColor
                        }
                        else -> {
                            holder.colors.getOrNull(toolsIcon.findAllRichPaths().indexOf(it))
                        }
                    } ?: return@forEach
                    it.fillColor = color
                }

                // In show-only mode no listener is set here; the position is read when the click
                // happens, not when the row is bound.
                if (!onlyShow) {
                    toolsIcon.setOnClickListener {
                        onItemClickedListener?.onItemClicked(it, holder.adapterPosition)
                        SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.pen_tools_item_layout, parent, false)
        return ViewHolder(view)
    }

}
