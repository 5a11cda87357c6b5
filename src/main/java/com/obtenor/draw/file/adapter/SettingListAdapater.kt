/*
 * Shows a single-choice settings list as RecyclerView rows of radio buttons. Labels come from the
 * string resource ids in a ListSettingInfo. A row is checked when its entry in the parallel values
 * array equals the info's default. Touching a row briefly checks it as press feedback. A tap
 * passes the row's position, label id and the whole ListSettingInfo to the registered listener.
 */
package com.obtenor.draw.file.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.R
import com.obtenor.draw.skin.SkinManager
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class SettingListAdapater<T>(private val context: Context, private val info: ListSettingInfo<T>) : RecyclerView.Adapter<SettingListAdapater<T>.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(position: Int, view: View, stringId:Int, info:ListSettingInfo<*>)
    }

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var radio: RadioButton = itemView.findViewById(R.id.radio)

        init {
            SkinManager.setRadioButtonTheme(context, radio)
        }
    }



    override fun getItemCount(): Int {
        return info.strings.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position in info.strings.indices) {

            val stringId = info.strings[position]

            holder.radio.setText(stringId)
            // values is indexed by the same position as strings, so it must be at least as long as
            // strings.
            holder.radio.isChecked = info.values[position] == info.default

            // On press the row shows as checked, and on release it returns to the state given by
            // default. Returning false lets the touch continue so the click listener below still
            // fires.
            holder.itemView.setOnTouchListener { v, event ->
                if (event.isDown) {
                    holder.radio.isChecked = true
                }else if (event.isUp) {
                    holder.radio.isChecked = (info.values[position] == info.default)
                }
                false
            }

            holder.itemView.setOnClickListener {
                onItemClickListener?.onItemClicked(position, it, stringId, info)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }



        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_list_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Describes one list setting: the id, parallel arrays of label resource ids and values, the
     * current choice in default (mutable, so it can be updated after a pick), and a listener.
     */
    class ListSettingInfo<T>(val id: Int, val strings: Array<Int>, val values: Array<T>, var default: Int, val listener: OnItemClickListener) {

    }
}
