/*
 * Displays the names of NoteLocation entries as a clickable list and forwards each tap to
 * onItemClickListener together with the row's position.
 */
package com.obtenor.draw.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.R
import com.obtenor.paint.gson.NoteLocation
import com.obtenor.paint.utils.Utils
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class LocationDisplayAdapter internal constructor(
    private val context: Context, private val locations: MutableList<NoteLocation>
) : RecyclerView.Adapter<LocationDisplayAdapter.ViewHolder>() {

    /**
     * While this is null, taps are only tracked for analytics.
     */
    var onItemClickListener: OnItemClickListener? = null


    override fun getItemCount(): Int {
        return locations.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // An out-of-range position leaves the holder exactly as it was before binding.
        if (!Utils.isInListRange(position, locations)) return

        val location = locations[position]

        // 绑定数据
        holder.textView.text = location.name

        // 设置点击监听
        holder.textView.setOnClickListener { v ->
            if (onItemClickListener != null) {
                // The position is captured at bind time, so it refers to the list as it was when
                // this row was last bound.
                onItemClickListener!!.onItemClick(v, position)
            }

            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // 实例化展示的view
        val v = LayoutInflater.from(context).inflate(R.layout.location_display_item, parent, false)
        // 实例化viewholder
        return ViewHolder(v)
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val textView: TextView = v.findViewById(R.id.text)
    }

    // 自定义接口，用于回调点击事件
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

}
