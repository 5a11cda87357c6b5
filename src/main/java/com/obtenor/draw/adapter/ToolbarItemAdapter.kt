/*
 * Binds a list of UserAction toolbar entries to RecyclerView rows, choosing each row's icon and
 * wiring its taps according to the activity's editing mode. While editing, the remove badge is
 * shown and a tap asks the activity to remove that action. Otherwise a tap routes the action name
 * through ActionRouter, records analytics and calls the action's own listener. Long presses are
 * consumed while editing and otherwise go to the action's listener when it has one.
 */
package com.obtenor.draw.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class ToolbarItemAdapter(private var activity: PadActivity, private val actions: List<UserAction>) : RecyclerView.Adapter<ToolbarItemAdapter.ViewHolder>() {
    protected var mOnItemClickListener: MultiItemTypeAdapter.SimpleOnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int)
        fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, position: Int): Boolean
    }

    fun setOnItemClickListener(mOnItemClickListener: MultiItemTypeAdapter.SimpleOnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: SvgView = itemView.findViewById(R.id.icon)
        var remove: SvgView = itemView.findViewById(R.id.remove)
    }

    override fun getItemCount() = actions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An out-of-range position returns without binding, so the recycled holder keeps its
        // previous icon and click listeners.
        if (position <0 || position>= actions.size)
            return
        val action = actions[position]
        var res = action.iconRes

        // The off icon replaces the normal one only when isOff and iconOffRes are both set and
        // isOff() returns true; a toggle whose isOff returns false keeps iconRes.
        if (action.isOff != null && action.iconOffRes != null && action.isOff!!()) {
            res = action.iconOffRes!!
        }

        holder.icon.setVectorDrawable(res)

        // Editing state is read at bind time, so a row's remove badge changes only when that row
        // is rebound.
        if (activity.editingToolbar) {
            holder.remove.show()
        } else {
            holder.remove.hide()
        }

        holder.icon.setOnClickListener { view ->
            if (activity.editingToolbar) {
                activity.removeToolAction(action)
            } else {
                // addPage and addImage send no view-click event; every other action reports its
                // localized label from nameRes.
                if (action.name != "addPage" && action.name != "addImage") {
                    SensorsCollection.eventViewClick(view, activity.getString(action.nameRes))
                }
                // Routing, the analytics event and the listener callback run in this order, each
                // given the currently activated panel manager.
                ActionRouter.route(BaseActivity.getActivatedPanelManager(), action.name)
                AnalyticsEvent.eventAction(BaseActivity.getActivatedPanelManager(), action.name)
                action.listener?.onClick(view, BaseActivity.getActivatedPanelManager(), activity)
            }
            // Runs in both modes, after either the removal or the routing branch.
            SensorsDataAutoTrackHelper.trackViewOnClick(view)

        }

        holder.icon.setOnLongClickListener {
            if (activity.editingToolbar) {
                // Returning true consumes the long press while editing; when there is no listener,
                // false leaves the press unhandled.
                true
            } else {
                val listener = action.listener
                if (listener != null) {
                    listener.onLongClick(it, BaseActivity.getActivatedPanelManager(), activity)
                    true
                } else
                    false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =  ViewHolder(LayoutInflater.from(activity).inflate(R.layout.toolbar_item, parent, false))

}
