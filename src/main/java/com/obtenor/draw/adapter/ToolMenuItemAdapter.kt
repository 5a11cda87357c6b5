/*
 * Binds a list of UserAction entries to tool rows, each with an icon, a name, a help badge and an
 * add button. The hosting PadActivity's editingToolbar flag picks the mode. In edit mode, rows do
 * not run actions; the add button copies an action into the activity's custom toolbar, and rows
 * already present there are dimmed and disabled. Otherwise, a tap routes the action name through
 * ActionRouter, logs it and calls the action's listener, and a long press calls its long-click
 * handler. Both go to whichever PanelManager BaseActivity reports as active, and they do nothing
 * when that manager is absent or read-only.
 */
package com.obtenor.draw.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.analytics.AnalyticsEvent
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.io.ActionRouter
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter

class ToolMenuItemAdapter(private var activity: PadActivity, private val actions: List<UserAction>) : RecyclerView.Adapter<ToolMenuItemAdapter.ViewHolder>() {
    protected var mOnItemClickListener: MultiItemTypeAdapter.SimpleOnItemClickListener? = null
    /**
     * In edit mode, this is set to the add button of the row whose action name is "addPage". It
     * keeps the last such view that was bound.
     */
    var guidView: View? = null

    fun setOnItemClickListener(onItemClickListener: MultiItemTypeAdapter.SimpleOnItemClickListener?) {
        mOnItemClickListener = onItemClickListener
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < 0 || position >= actions.size) {
            return
        }
        val action = actions.getOrNull(position) ?: return
        var icon = action.iconRes
        // The off icon is used only when both isOff and iconOffRes are set and isOff returns true.
        // Otherwise iconRes is used.
        if (action.isOff != null && action.iconOffRes != null && action.isOff?.invoke() == true) {
            icon = action.iconOffRes!!
        }
        if (action.listener.hasHelp()) {
            holder.help.show()
        } else {
            holder.help.hide()
        }
        holder.icon.setVectorDrawable(icon)
        holder.textView.setText(action.nameRes)
        if (activity.editingToolbar) {
            holder.add.show()
            if (action.name == "addPage") {
                guidView = holder.add
            }
            // Holders may come from normal mode, so the tap and long-press handlers are removed
            // here.
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnLongClickListener(null)
            // A result of 0 or more means the action is already in the custom toolbar, so its row
            // is dimmed to 0.4 alpha and its add button is disabled.
            val at = action.indexOfAction(activity.customToolAction.customUserActions)
            if (at >= 0) {
                holder.itemView.isEnabled = false
                holder.add.setOnClickListener(null)
                holder.itemView.alpha = 0.4f
            } else {
                holder.itemView.alpha = 1f
                holder.itemView.isEnabled = true
                // After adding, the row is updated directly to the already-added state without
                // waiting for a rebind. The handler then removes itself to block a second add.
                holder.add.setOnClickListener {
                    activity.addToolAction(action)
                    holder.itemView.alpha = 0.4f
                    holder.itemView.isEnabled = false
                    holder.add.setOnClickListener(null)

                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
            }
        } else {
            // Resets the state left over from edit mode on reused holders.
            holder.add.setOnClickListener(null)
            holder.itemView.isEnabled = true
            holder.add.hide()
            holder.itemView.alpha = 1f
            holder.itemView.setOnClickListener {
                val panelManager = BaseActivity.getActivatedPanelManager()
                if (panelManager != null && !panelManager.isOnlyRead) {
                    ActionRouter.onAction(panelManager, action.name)
                    AnalyticsEvent.eventAction(panelManager, action.name)
                    action.listener?.onClick(it, panelManager, activity)
                    // The addPage and addImage actions skip SensorsCollection.eventViewClick.
                    // Every tap is still tracked by trackViewOnClick below, even when no action
                    // ran.
                    if (action.name != "addPage" && action.name != "addImage") {
                        SensorsCollection.eventViewClick(it)
                    }
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
            // Help is offered even on a read-only panel. It needs only an active PanelManager.
            holder.itemView.findViewById<SvgView>(R.id.help).setOnClickListener {
                val panelManager = BaseActivity.getActivatedPanelManager()
                if (panelManager != null) {
                    action.listener?.onHelp(it, panelManager, activity)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }

            // Returns false, leaving the press unconsumed, only when the action has no listener.
            // Otherwise the press is consumed even if there is no panel or the panel is read-only.
            holder.itemView.setOnLongClickListener {
                val listener = action.listener ?: return@setOnLongClickListener false
                val panelManager = BaseActivity.getActivatedPanelManager()
                if (panelManager != null) {
                    if (!panelManager.isOnlyRead) {
                        listener.onLongClick(it, panelManager, activity)
                    }
                }
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity)
                .inflate(R.layout.tools_item, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var icon: SvgView = itemView.findViewById(R.id.icon)

        var textView: TextView = itemView.findViewById(R.id.text)

        var add: SvgView = itemView.findViewById(R.id.add)

        var help: SvgView = itemView.findViewById(R.id.help)

    }

    interface OnItemClickListener {
        fun onItemClick(itemView: View, viewHolder: RecyclerView.ViewHolder, position: Int)
        fun onItemLongClick(itemView: View, viewHolder: RecyclerView.ViewHolder, position: Int): Boolean
    }

}
