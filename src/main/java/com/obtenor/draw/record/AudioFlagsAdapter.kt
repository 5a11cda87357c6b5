/*
 * Shows a list of audio flags, each with a formatted start time, an editable name and a selectable
 * row. A name edit is saved when the name field loses focus and is reported through onNameChanged.
 * A row click adds the flag to selectList or removes it, then reports onClicked. When isSelectMode
 * is false, a click first clears the earlier selection and redraws that row; in select mode,
 * selections accumulate. Each bind rebuilds the selection look from selectList rather than from
 * the recycled holder.
 */
package com.obtenor.draw.record

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.R
import com.obtenor.paint.gson.note.AudioFlag
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class AudioFlagsAdapter(val context: Context, val flags: List<AudioFlag>) : RecyclerView.Adapter<AudioFlagsAdapter.ViewHolder>() {
    private var onItemClickedListener: OnItemClickedListener? = null
    var isSelectMode = false
    var selectList = ArrayList<AudioFlag>()

    override fun getItemCount(): Int {
        return flags.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Uses holder.adapterPosition rather than position; if that index is out of range, such as
        // -1, binding stops and the row keeps whatever it last showed.
        val flag = flags.getOrNull(holder.adapterPosition) ?: return
        holder.startTime?.let {
            it.text = AudioPlayer.getShowTime(flag.startTime.toInt())
        }
        holder.flagName?.let {
            // Holds the text seen when focus was gained, so the focus listener can compare against
            // it on focus loss.
            var name = ""
            // Remembers the name on focus; on focus loss commits a changed, non-empty name or restores the old one
            val listener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    name = it.text.toString()
                    it.setSelection(name.length)
                    v.post {
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(v, 0)
                    }
                } else {
                    val afterName = it.text.toString()
                    // For example, "Intro" edited to "Intro 2" is saved and reported, while a name
                    // left unchanged or cleared to "" resets the field to "Intro".
                    if (afterName != name && afterName != "") {
                        flag.name = afterName
                        onItemClickedListener?.onNameChanged(flag)
                    } else {
                        it.setText(name)
                    }
                }
                // This runs on focus gain as well, so the hide happens at once and the posted
                // showSoftInput runs afterwards; without the post, the keyboard would be hidden
                // straight after being shown.
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                return@OnFocusChangeListener
            }
            it.setText(flag.name)
            it.onFocusChangeListener = listener
            // Done or Enter clears focus, which makes the focus listener above save or revert the
            // name; returning true consumes every editor action.
            val editorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    v.clearFocus()
                }
                return@OnEditorActionListener true
            }
            it.setOnEditorActionListener(editorActionListener)
        }
        holder.item?.let {
            it.setOnClickListener { v ->
                // Outside select mode only one flag may be selected at a time
                if (!isSelectMode) {
                    // The earlier flag's row is found with indexOf; if that flag is no longer in
                    // flags, the list is still cleared but no row is redrawn.
                    selectList.getOrNull(0)?.let { pf ->
                        val pos = flags.indexOf(pf)
                        selectList.clear()
                        if (pos != -1) {
                            notifyItemChanged(pos)
                        }
                    }
                }
                holder.isSelect = !holder.isSelect
                holder.itemView.isSelected = holder.isSelect
                holder.itemView.isActivated = holder.isSelect
                XLog.dbg(holder.itemView.isSelected.toString())
                if (holder.isSelect) {
                    selectList.add(flag)
                } else {
                    selectList.remove(flag)
                }
                // The listener is called after selectList is updated, so it can read the new
                // selection count.
                onItemClickedListener?.onClicked(holder.adapterPosition)
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        }
        holder.isSelect = selectList.contains(flag)
        holder.itemView.isSelected = holder.isSelect
        holder.itemView.isActivated = holder.isSelect
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.audio_flags_item_layout, parent, false)
        return ViewHolder(itemView)
    }

    fun setOnItemClickedListener(onItemClickedListener: OnItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener
    }

    interface OnItemClickedListener {
        fun onClicked(position: Int)

        fun onNameChanged(flag: AudioFlag)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is nullable, and bind skips any view the layout lacks.
         */
        var flagName: EditText? = itemView.findViewById(R.id.et_flag_name)
        var startTime: TextView? = itemView.findViewById(R.id.tv_time)
        var item: View? = itemView.findViewById(R.id.item)
        var isSelect: Boolean = false
    }
}
