/*
 * Lists font entries in a RecyclerView, each drawn in its own typeface and highlighted when it
 * equals selectedFont. An entry is either a path under PanelManager.NOTE_DIR, loaded from the file
 * when prefixed with "font/", or a family name such as "System" or "Default". An empty entry shows
 * a divider line instead of text. A tap stores the new selection, rebinds all rows so the
 * highlight moves, and reports it to onItemClickListener, while a long press only reports. addFont
 * and deleteFont edit the list passed in and notify the affected row.
 */
package com.obtenor.draw.views.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.R
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import java.io.File

class FontDisplayAdapter internal
constructor(
    private val context: Context,
    private val fonts: MutableList<String>,
    private var selectedFont: String?
) : RecyclerView.Adapter<FontDisplayAdapter.ViewHolder>() {
    var onItemClickListener: OnItemClickListener? = null

    // New fonts go to the top of the list, at position 0.
    fun addFont(fontPath: String) {
        fonts.add(0, fontPath)
        notifyItemInserted(0)
    }

    fun deleteFont(fontPath: String) {
        // The file under NOTE_DIR is deleted before the lookup, so it is removed even when the
        // path is not in the list.
        File(PanelManager.NOTE_DIR + "/" + fontPath).delete()
        val pos = fonts.indexOf(fontPath)
        if (pos >= 0) {
            fonts.removeAt(pos)
            notifyItemRemoved(pos)
        }
    }

    override fun getItemCount(): Int {
        return fonts.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position in 0..fonts.size) {
            val font = fonts[position]
            // Empty entries act as separators: the line view is shown, and no typeface, label,
            // color or listeners are set.
            if (font == null || font.isEmpty()) {
                holder.line.show()
                holder.textView.hide()
                return
            } else {
                holder.line.hide()
                holder.textView.show()
            }

            var typeface: Typeface? = null
            // If the file is missing or fails to load, typeface stays null and the TextView keeps
            // whatever typeface the recycled holder already had.
            if (font.startsWith("font/")) {
                val filename = PanelManager.NOTE_DIR + "/" + font
                val file = File(filename)
                if (file.exists()) {
                    try {
                        typeface = Typeface.createFromFile(file)
                    } catch (e: Exception) {
                    }
                }
            } else {
                typeface = Typeface.create(font, 400)
            }
            if (typeface != null) {
                holder.textView.typeface = typeface
            }
            // A .ttf entry starting with "data" is labelled as the default font. Other .ttf
            // entries take their label from nameWithoutExtension of the file.
            if (font.endsWith(".ttf")) {
                if (font.startsWith("data")) {
                    holder.textView.setText(R.string.default_font)
                } else {
                    val file = File(PanelManager.NOTE_DIR + "/" + font)
                    holder.textView.text = file.nameWithoutExtension
                }
            } else if (font == "System") {
                holder.textView.setText(R.string.system_font)
            } else if (font == "Default") {
                holder.textView.setText(R.string.default_font)
            } else {
                holder.textView.text = font
            }
            // Both branches set a color because holders are recycled and would otherwise keep a
            // previous row's highlight.
            if (font == selectedFont) {
                holder.textView.setTextColor(context.resources.getColor(R.color.activated_color))
            } else {
                holder.textView.setTextColor(context.resources.getColor(R.color.text_color))
            }
            holder.textView.setOnLongClickListener { v ->
                onItemClickListener?.onItemLongClick(v, font)
                true
            }

            // 设置点击监听
            holder.textView.setOnClickListener { v ->
                if (onItemClickListener != null) {
                    // The "Default" entry is stored and reported as MultiText.builtInFont. After
                    // it is tapped, its row is highlighted only if builtInFont equals "Default".
                    val fontStyle = if (font == "Default") {
                        MultiText.builtInFont
                    } else {
                        font
                    }
                    selectedFont = fontStyle
                    // Every row is rebound so the previously selected row loses its highlight
                    // color.
                    notifyDataSetChanged()
                    onItemClickListener!!.onItemClick(v, fontStyle)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // 实例化展示的view
        val v = LayoutInflater.from(context).inflate(R.layout.font_display_item, parent, false)
        // 实例化viewholder
        return ViewHolder(v)
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val textView: TextView = v.findViewById(R.id.text)
        val line: View = v.findViewById(R.id.line)
    }

    // 自定义接口，用于回调点击事件
    interface OnItemClickListener {
        fun onItemClick(view: View?, font: String?)
        fun onItemLongClick(view: View?, font: String?)
    }

}
