/*
 * Shows a list of note paths as tabs in a RecyclerView, either as a horizontal strip or a vertical
 * list, and handles selecting, removing, renaming and reordering them. Each row takes its label
 * from the note info read for its path, and the row whose path equals current is highlighted. The
 * tabs list is changed in place by removal and by drag moves, and is saved through TabManager
 * after each change. Direct view updates and width sizing need listView, which is only set once
 * the adapter is attached to a RecyclerView.
 */
package com.obtenor.draw.tab

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.restoreNote
import com.obtenor.draw.setMarginBottom
import com.obtenor.draw.setMarginLeft
import com.obtenor.draw.setMarginRight
import com.obtenor.draw.setMarginTop
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.Utils
import java.util.Collections

class TabAdapter(val activity: PadActivity, val tabs: ArrayList<String>, val isHorizontal: Boolean = true) :
    RecyclerView.Adapter<TabAdapter.ViewHolder>() {

    /**
     * Smallest width a horizontal tab may have, used when an even share of the list width would be
     * narrower.
     */
    private val minWidth = activity.resources.getDimensionPixelSize(R.dimen.tab_min_item_width)

    /**
     * Null until attached; while null, the current setter falls back to notifyItemChanged and
     * notifyChange does nothing.
     */
    private var listView: RecyclerView? = null

    var onItemClickedListener: OnItemClickedListener? = null

    /**
     * Visible rows are restyled directly; off-screen rows get notifyItemChanged, so they are
     * rebound later and read the new current value.
     */
    var current = ""
        set(value) {
            if (value == field) return
            val lastPos = tabs.indexOf(field)
            if (lastPos in 0 until tabs.size) {
                (listView?.findViewHolderForAdapterPosition(lastPos) as ViewHolder?)?.apply {
                    itemView.isActivated = false
                    edit?.hide()
                    if (this@TabAdapter.isHorizontal) {
                        underLine?.setBackgroundColor(Color.TRANSPARENT)
                    }
                } ?: notifyItemChanged(lastPos)
            }
            var pos = tabs.indexOf(value)
            if (pos in 0 until tabs.size) {
                (listView?.findViewHolderForAdapterPosition(pos) as ViewHolder?)?.apply {
                    itemView.isActivated = true
                    edit?.show()
                    if (this@TabAdapter.isHorizontal) {
                        underLine?.setBackgroundColor(SkinManager.getThemeColor(activity))
                    }
                } ?: notifyItemChanged(pos)
            }
            Utils.runInUIThread {
                listView?.stopScroll()
                // Scrolls only for positions from 1 up; position 0 and a missing path (-1) are not
                // scrolled to.
                if (pos in 1 until itemCount) {
                    try {
                        listView?.smoothScrollToPosition(pos)
                    } catch (e: Exception) {
                    }
                }
            }
            // Assigned last so that lastPos above is found from the previous value.
            field = value
        }

    override fun getItemCount(): Int {
        return tabs.size
    }

    fun notifyChange() {
        if (!isHorizontal) {
            return
        }
        Utils.runInUIThread(20) {
            listView?.apply {
                // Divides the list width among at most maxTabCount tabs. For example, a width of
                // 1200 with 4 tabs gives 300 each, while 10 tabs gives 1200 / 6 = 200, raised to
                // minWidth if that is larger; Math.max(size, 1) avoids dividing by zero when the
                // list is empty.
                val size = if (itemCount > maxTabCount) maxTabCount else itemCount
                val w = Math.max(measuredWidth / Math.max(size, 1), minWidth)
                for (i in 0 until itemCount) {
                    val holder = findViewHolderForAdapterPosition(i)
                    if (holder == null) {
                        notifyItemChanged(i)
                        continue
                    }
                    holder.itemView.layoutParams = holder.itemView.layoutParams.also { lp ->
                        lp.width = w
                    }
                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        listView = recyclerView
    }

    /**
     * Adjacent swaps shift the items in between by one place. For example, moving from 1 to 3 in
     * [A, B, C, D] gives [A, C, D, B], which matches what notifyItemMoved reports.
     */
    fun onItemMove(fromPos: Int, toPos: Int) {
        if (fromPos < toPos) {
            // swiping to
            for (i in fromPos until toPos) {
                Collections.swap(tabs, i, i + 1)
            }
        } else {
            // swiping from
            for (i in fromPos downTo toPos + 1) {
                Collections.swap(tabs, i, i - 1)
            }
        }
        notifyItemMoved(fromPos, toPos)
        TabManager.instance.saveTabs()
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        holder.isHorizontal = isHorizontal
        if (isHorizontal) {
            listView?.apply {
                val size = if (itemCount > maxTabCount) maxTabCount else itemCount
                // Uses the same width rule as notifyChange.
                val w = measuredWidth / size
                val itemWidth = if (w < minWidth) minWidth else w
                holder.itemView.layoutParams = holder.itemView.layoutParams.also { lp ->
                    lp.width = itemWidth
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            holder.tabName?.apply {
                setMarginLeft(activity.resources.getDimensionPixelSize(R.dimen.svg_icon_size))
                setMarginRight(activity.resources.getDimensionPixelSize(R.dimen.svg_icon_size))
            }
        } else {
            holder.tabName?.apply {
                val size = textSize
                gravity = Gravity.START
                val padding = activity.resources.getDimensionPixelSize(R.dimen.default_padding_x4)
                setMarginTop(padding)
                setMarginBottom(padding)
                setMarginRight(activity.resources.getDimensionPixelSize(R.dimen.svg_icon_size))
            }
            holder.itemView.findViewById<View>(R.id.bottom_space)?.apply {
                hide()
            }
        }
        // Reads the path by adapterPosition rather than pos; if none is found, binding stops and
        // the listeners from an earlier binding remain.
        val path = tabs.getOrNull(holder.adapterPosition) ?: return
        // If no note info is found, the label keeps whatever text it already had.
        val info = NoteFileHelper.readNoteInfo(path)
        if (info != null) {
            holder.tabName?.text = info.name
        }
        holder.path = path
        holder.itemView.isActivated = (path == current)
        holder.itemView.setOnClickListener {
            // Without an activated panel manager the click is ignored completely, and the listener
            // is not told about it either.
            val panelManager = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
            tabs.getOrNull(holder.adapterPosition)?.let { path ->
                activity.restoreNote(panelManager, path)
                current = path
            }
            onItemClickedListener?.onItemClicked(holder.adapterPosition)
        }
        holder.remove?.setOnClickListener {
            // Picks the tab after the removed one, or else the one before it, or "" when no other
            // tab is left. This is worked out before the removal changes the positions.
            val nextPath = tabs.getOrNull(holder.adapterPosition + 1) ?: tabs.getOrNull(holder.adapterPosition - 1) ?: ""
            // Removes by the path captured when the row was bound.
            tabs.remove(path)
            Utils.runInUIThread {
                notifyItemRemoved(holder.adapterPosition)
                notifyChange()
                if (path == current) {
                    BaseActivity.getActivatedPanelManager()?.let { pm ->
                        if (nextPath != "") {
                            activity.restoreNote(pm, nextPath)
                        }
                        // current becomes "" when the last tab is closed, so no row is
                        // highlighted.
                        current = nextPath
                    }
                }
            }
            TabManager.instance.showTabLayout()
            TabManager.instance.saveTabs()
            onItemClickedListener?.onRemoveClicked(holder.adapterPosition)
        }
        holder.edit?.apply {
            // The rename icon is shown only on the current tab.
            visibility = if (path == current) View.VISIBLE else View.GONE
            setOnClickListener {
                activity.showEditNoteNameDialog(it)
            }
        }
        holder.underLine?.apply {
            if (isHorizontal) {
                setBackgroundColor(if (path == current) SkinManager.getThemeColor(activity) else Color.TRANSPARENT)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = LayoutInflater.from(activity).inflate(R.layout.tab_item_layout, parent, false)
        return ViewHolder(layout)
    }

    /**
     * Looks up the row views once; each is nullable and is accessed with safe calls everywhere.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tabName: TextView? = null
        var path: String = ""
        var remove: SvgView? = null
        var edit: SvgView? = null
        var underLine: View? = null
        /**
         * Copied from the adapter on every bind.
         */
        var isHorizontal = true

        init {
            tabName = view.findViewById(R.id.tab_name)
            remove = view.findViewById(R.id.remove)
            edit = view.findViewById(R.id.edit)
            underLine = view.findViewById(R.id.underline)
        }
    }


    /**
     * All methods have empty defaults, so implementers override only what they need. The adapter
     * itself calls only onItemClicked and onRemoveClicked.
     */
    interface OnItemClickedListener {
        fun onRemoveClicked(position: Int) {

        }

        fun onItemClicked(position: Int) {

        }

        fun onEditClicked(position: Int) {

        }
    }


    companion object {
        /**
         * Most tabs the width is shared among; past this count each tab keeps the six-way share,
         * so the strip grows wider than the list.
         */
        const val maxTabCount = 6
    }
}
