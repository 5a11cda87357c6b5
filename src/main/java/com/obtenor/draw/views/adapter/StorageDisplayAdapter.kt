/*
 * Lists candidate storage roots, showing each one as the note folder path under it followed by a
 * label suffix. The root equal to PanelManager.getStorageDirectory() is highlighted in both its
 * text and its dot icon. Taps pass the raw root string, not the displayed path, to
 * onItemClickListener.
 */
package com.obtenor.draw.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.R
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class StorageDisplayAdapter internal
constructor(private val context: Context, private val storages: MutableList<String>) :
    RecyclerView.Adapter<StorageDisplayAdapter.ViewHolder>() {
    var onItemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return storages.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (!Utils.isInListRange(position, storages)) return

        val storage = storages[position]

        var appendStr = ""
        // Only this exact path gets the internal storage label.
        if (storage == "/storage/emulated/0") {
            appendStr = context.resources.getString(R.string.inner_storage)
        }

        val current = storage == PanelManager.getStorageDirectory()
        // The labels combine: for the internal root when it is also current, the suffix becomes
        // "(inner_storage , current_storage)" using the localized strings. With neither label the
        // suffix stays empty and no parentheses are added.
        if (current) {
            if (appendStr.isEmpty()) {
                appendStr = context.resources.getString(R.string.current_storage)
            } else {
                appendStr += " , " + context.resources.getString(R.string.current_storage)
            }
        }

        if (appendStr.isNotEmpty()) {
            appendStr = "($appendStr)"
        }

        // For example, root /storage/emulated/0 shows as /storage/emulated/0/APP_NOTE_NAME/note,
        // then three spaces, then the suffix.
        holder.textView.text =
            storage + "/" + PanelManager.APP_NOTE_NAME + "/note   " + appendStr

        // Both branches set the text and dot colors because holders are recycled.
        if (PanelManager.getStorageDirectory() == storage) {
            val color = context.resources.getColor(R.color.app_color, null)
            holder.textView.setTextColor(color)

            // When findFirstRichPath returns null, only the text is recolored.
            val potPath = holder.potView.findFirstRichPath()
            potPath?.fillColor = color
        } else {
            val color = context.resources.getColor(R.color.text_color, null)
            holder.textView.setTextColor(color)

            val potPath = holder.potView.findFirstRichPath()
            potPath?.fillColor = color
        }

        // 设置点击监听
        holder.textView.setOnClickListener { v ->
            if (onItemClickListener != null) {
                // The bind-time position is used to read storages at click time.
                onItemClickListener!!.onItemClick(v, storages[position])
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // 实例化展示的view
        val v = LayoutInflater.from(context).inflate(R.layout.storage_display_item, parent, false)
        // 实例化viewholder
        return ViewHolder(v)
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val textView: TextView = v.findViewById(R.id.text)
        val potView: SvgView = v.findViewById(R.id.pot)
    }

    // 自定义接口，用于回调点击事件
    interface OnItemClickListener {
        fun onItemClick(view: View, name: String)
    }

}
