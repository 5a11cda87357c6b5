/*
 * Builds a fixed five-row tool menu in which each row shows a category heading above its own
 * nested RecyclerView of the UserAction entries whose actionType matches that category.
 * onCreateViewHolder records every holder it makes in holderList. getGuidView and notifyActions
 * walk that list later to reach the nested adapters. onBindViewHolder maps the row position to a
 * heading string and a type key, then gives the row a fresh ToolMenuItemAdapter on every bind.
 */
package com.obtenor.draw.toolmenu

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.adapter.ToolMenuItemAdapter
import com.obtenor.paint.utils.Utils

class ToolMenuAdapter(val context: Context, val actions: List<UserAction>) :
    RecyclerView.Adapter<ToolMenuAdapter.ViewHolder>() {

    /**
     * Holders are appended when created and never removed, so this tracks created holders rather
     * than visible rows.
     */
    val holderList = ArrayList<ViewHolder>()

    /**
     * Linear scan that keeps the order of actions; an unmatched type gives an empty list. Example:
     * types page, add, page give the first and third entries for "page".
     */
    private fun getActionsByType(type: String): ArrayList<UserAction> {
        val list = ArrayList<UserAction>()
        actions.forEach {
            if (it.actionType == type) {
                list.add(it)
            }
        }
        return list
    }

    /**
     * Holders with no adapter are skipped, and a later match overwrites an earlier one, so the
     * result is the guidView from the last holder in creation order that has one. It is null when
     * none does.
     */
    fun getGuidView(): View? {
        var view: View? = null
        holderList.forEach {
            it.recyclerView?.adapter ?: return@forEach
            // The cast matches what onBindViewHolder assigns, since that is where these nested
            // adapters are set.
            val toolMenuItemAdapter = (it.recyclerView?.adapter as ToolMenuItemAdapter)
            if (toolMenuItemAdapter.guidView != null) {
                view = toolMenuItemAdapter.guidView
            }
        }
        return view
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyActions() {
        // Refreshes only the nested adapters, so each row keeps its heading and adapter while its
        // items redraw.
        Utils.runInUIThread {
            holderList.forEach {
                it.recyclerView?.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var type = ""
        val actionList = ArrayList<UserAction>()
        // Positions 0 to 4 match getItemCount; any other position would leave an empty heading and
        // an empty action list.
        when (holder.adapterPosition) {
            0 -> {
                type = context.getString(R.string.action_type_page)
                actionList.addAll(getActionsByType("page"))
            }
            1 -> {
                type = context.getString(R.string.action_type_add)
                actionList.addAll(getActionsByType("add"))
            }
            2 -> {
                type = context.getString(R.string.action_type_wrtie)
                actionList.addAll(getActionsByType("write"))
            }
            3 -> {
                type = context.getString(R.string.action_type_mode)
                actionList.addAll(getActionsByType("mode"))
            }
            4 -> {
                type = context.getString(R.string.action_type_other)
                actionList.addAll(getActionsByType("other"))
            }
        }
        holder.type?.text = type
        // The cast throws ClassCastException if the adapter was built with a context that is not a
        // PadActivity.
        val adapter = ToolMenuItemAdapter(context as PadActivity, actionList)
        holder.recyclerView?.adapter = adapter
        // Holders are recycled, so the decoration is added only once per nested list; without the
        // check every rebind would stack another one.
        if (holder.recyclerView?.itemDecorationCount == 0) {
            holder.recyclerView?.addItemDecoration(CustomDecoration(context, 1, false))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.tool_menu_item_layout, parent, false)
        val holder = ViewHolder(view)
        holderList.add(holder)
        return holder
    }

    override fun getItemCount(): Int {
        // One row for each category branch in onBindViewHolder.
        return 5
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context? = null
        var type: TextView? = itemView.findViewById(R.id.tv_action_type)
        var recyclerView: RecyclerView? = itemView.findViewById(R.id.rv_actions)
    }
}
