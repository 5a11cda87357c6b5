/*
 * Binds each entry of a PenBoxSet's sets list to a row that shows its pens in a horizontal nested
 * list. When toolSet has an entry at the same index, the row also shows a second horizontal list
 * of tools and that entry's name. Touches on both nested lists are forwarded to the row view, so
 * taps anywhere on the row reach onItemClickListener with the row position. Edit mode reveals the
 * remove icon and turns a tap on the name into a rename dialog. isEditMode and toolSet are read
 * only during binding, so the caller must rebind rows after changing them.
 */
package com.obtenor.draw.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.R
import com.obtenor.draw.dialog.EditorDialog
import com.obtenor.draw.penboxtools.ToolSet
import com.obtenor.draw.penboxtools.ToolsAdapter
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.gson.note.PenBoxPenInfo
import com.obtenor.paint.gson.note.PenBoxSet
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible

class PenSetAdapter(private val context: Context, val penSet: PenBoxSet) :
        RecyclerView.Adapter<PenSetAdapter.ViewHolder>() {

    /**
     * Read only in onBindViewHolder, so the remove icon and the name-tap behaviour follow its
     * value at the last bind.
     */
    var isEditMode = false
    /**
     * Also given to every nested PenBoxAdapter as its onPenSetListener, so pen taps and row taps
     * reach the same listener.
     */
    var onItemClickListener: OnItemClickListener? = null

    /**
     * Matched to penSet.sets by index. A row with no entry at its index keeps its layout name and
     * shows no tools list.
     */
    var toolSet: ToolSet = ToolSet()

    /**
     * Holds the row views and both nested adapters, so a recycled row reuses its adapters instead
     * of building new ones.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.list)
        var remove: SvgView? = itemView.findViewById(R.id.remove)
        var name: TextView? = itemView.findViewById(R.id.name)
        var line: View = itemView.findViewById(R.id.line)
        var toolsListView: RecyclerView = itemView.findViewById(R.id.tools_list)

        var adapter: PenBoxAdapter? = null
        var toolsAdapter: ToolsAdapter? = null

        // Both views start hidden. Binding shows them only when the matching tool set has at least
        // one tool.
        init {
            line.hide()
            toolsListView.hide()
        }
    }

    override fun getItemCount(): Int {
        return penSet.sets.size
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        var position = i
        if (position < 0 || position >= penSet.sets.size) {
            return
        }
        // Created once per holder with an empty PenBoxData. Later binds only swap its pens list.
        if (holder.adapter == null) {
            holder.adapter = PenBoxAdapter(context, PenBoxData())
        }
        val itemView = holder.itemView
        holder.adapter?.let {

            it.onlyShow = true

            it.pens = penSet.sets[position].pens

            val pens = it.pens!!

            // With no pens, the pens list and the divider stay hidden, so a row that has only
            // tools shows just the tools list.
            if (pens.size <= 0) {
                holder.recyclerView.hide()

                holder.line.hide()

            } else {
                holder.recyclerView.show()
            }
            holder.recyclerView.adapter = it
            it.onPenSetListener = onItemClickListener
            holder.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


            // The row's onTouchEvent result is returned, so the row decides whether the touch is
            // consumed and its click listener can fire.
            holder.recyclerView.setOnTouchListener { _, event ->

                // 交给上级来处理
                itemView.onTouchEvent(event)

            }

            it.notifyDataSetChanged()
        }


        holder.recyclerView.setOnClickListener {
            itemView.performClick()
        }

        // The position is captured at bind time and passed to the listener unchanged.
        itemView.setOnClickListener { view ->
            onItemClickListener?.let {
                it.onItemClick(view, position)
            }
        }

        if (holder.remove != null) {

            holder.remove?.visibility = if (isEditMode) View.VISIBLE else View.GONE

            holder.remove?.setOnClickListener { view ->
                onItemClickListener?.let {
                    // Hands over the pens of this row, read from penSet when the tap happens.
                    it.onRemoveClick(view, penSet.sets[position].pens, position)
                }
            }
        }

        holder.name?.setOnClickListener { view ->
            if (isEditMode) {

                val dialog = EditorDialog(context)

                dialog.messageResource = R.string.penbox_edit_name

                dialog.onEditorDoneListener = object : EditorDialog.OnEditorDoneListener {
                    override fun onDone(cancel: Boolean, info: String) {

                        // A cancelled or empty entry leaves the name untouched. Otherwise only the
                        // row text and the toolSet entry change, and penSet stays as it was.
                        if (!cancel && info != "") {
                            holder.name?.text = info

                            // toolSet的数据
                            toolSet.sets.getOrNull(position)?.name = info
                        }
                        dialog.dismiss()
                    }
                }
                dialog.show()

                // Prefills the editor with the current name and places the caret after its last
                // character.
                holder.name?.let { name ->
                    name.text?.let { text ->
                        dialog.findViewById<EditText>(R.id.editor)?.setText(text)
                        dialog.findViewById<EditText>(R.id.editor)?.setSelection(text.length)
                    }
                }

                // The name is tinted with the app colour while the dialog is open and returns to
                // the text colour on dismiss.
                dialog.setOnDismissListener {
                    holder.name?.setTextColor(context.getColor(R.color.text_color))
                }
                holder.name?.setTextColor(context.getColor(R.color.app_color))
            } else {
                onItemClickListener?.let {
                    it.onItemClick(view, position)
                }
            }
        }


        if(holder.toolsAdapter == null) {
            holder.toolsAdapter = ToolsAdapter(context, arrayListOf())
        }
        holder.toolsAdapter?.let { t ->
            if(toolSet.sets.isNotEmpty()) {
                toolSet.sets.getOrNull(position)?.let { set ->

                    if(set.name != "") {
                        holder.name?.text = set.name
                    }

                    t.tools = set.tools

                    // The divider appears only when the pens list is also visible. For example, 0
                    // pens and 3 tools show just the tools list, with no divider.
                    if (t.tools.size <= 0) {
                        holder.line.hide()
                        holder.toolsListView.hide()
                    } else {
                        holder.toolsListView.show()

                        if(holder.recyclerView.visible()) {
                            holder.line.show()
                        }
                    }
                    t.onlyShow = true
                    holder.toolsListView.adapter = t
                    holder.toolsListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    holder.toolsListView.setOnTouchListener { _, event ->
                        itemView.onTouchEvent(event)
                    }
                    t.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Inflated with the parent for layout parameters but not attached, as RecyclerView attaches
     * rows itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.pen_set_item_layout, viewGroup, false))
    }

    /**
     * Implemented by the caller. Row, pen and name taps go to onItemClick, and remove taps go to
     * onRemoveClick.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onRemoveClick(view: View, pens: List<PenBoxPenInfo>?, position: Int)
    }
}
