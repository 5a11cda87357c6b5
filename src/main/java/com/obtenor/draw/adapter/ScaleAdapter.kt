/*
 * Shows an editable list of scale values, stored as strings, with one EditText row for each, and
 * keeps the chosen row highlighted through the `current` setter. In normal mode, tapping a row's
 * click area makes that row current and reports its position to the registered listener. In edit
 * mode, the field is enabled and a delete button replaces the click area. An edit is committed
 * when the field loses focus, and the whole list is then written as JSON to scalelist.json under
 * PanelManager.NOTE_DIR. Deleting a row rewrites the same file. The RecyclerView is captured on
 * attach so the selection setter can reach the visible holders.
 */
package com.obtenor.draw.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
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
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class ScaleAdapter(private val context: Context, val list: ArrayList<String>) : RecyclerView.Adapter<ScaleAdapter.ViewHolder>() {
    /**
     * Null until onAttachedToRecyclerView runs. While it is null, the `current` setter only stores
     * the value and changes no highlight.
     */
    private var listView: RecyclerView? = null
    private var onItemClickedListener: OnItemClickedListener? = null
    /**
     * Read only in onBindViewHolder, so rows that are already on screen show a changed mode only
     * after they are bound again.
     */
    var isEditMode: Boolean = false
    /**
     * A value of -1 means no row is selected. The setter clears isSelected on the old row and sets
     * it on the new one, but only for holders that are currently laid out. Off-screen rows pick up
     * the state at bind time from the comparison further down. For example, moving from 2 to 5
     * while row 2 is scrolled away only marks row 5.
     */
    var current: Int = -1
        set(value) {
            val prev = listView?.findViewHolderForAdapterPosition(field)
            if (prev != null) {
                (prev as ViewHolder).itemView.isSelected = false
            }
            val item = listView?.findViewHolderForAdapterPosition(value)
            if (item != null) {
                (item as ViewHolder).itemView.isSelected = true
            }
            field = value
        }

    fun setOnItemClickedListener(onItemClickedListener: OnItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        listView = recyclerView
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Uses adapterPosition instead of the position argument, and skips binding entirely when
        // the list no longer has that index.
        val scale = list.getOrNull(holder.adapterPosition) ?: return
        holder.etScale?.apply {
            setText(scale)
            isEnabled = false
            // Captured separately for each bind. It holds the text as it was when focus arrived,
            // so the blur branch can restore it.
            var oldText = ""
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                holder.itemView.isSelected = hasFocus
                if (hasFocus) {
                    oldText = text.toString()
                    setSelection(text.length)
                    v.post {
                        (this@ScaleAdapter.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(v, 0)
                    }
                } else {
                    val newText = text.toString()
                    // If the text is unchanged or cleared, the old value is put back and nothing
                    // is saved.
                    if (newText == oldText || newText == "") {
                        setText(oldText)
                    } else {
                        try {
                            // toFloat throws on text that is not a number, and the catch below
                            // then restores the old text. Input "3" is replaced by "5", and "5" is
                            // what gets stored, because the next step reads the field's text
                            // again.
                            if (newText.toFloat() < 5) {
                                setText("5")
                            }
                            // The holder may have been removed or rebound while it had focus, so
                            // the index is checked before writing.
                            if (holder.adapterPosition >= 0 && holder.adapterPosition < list.size) {
                                list[holder.adapterPosition] = text.toString()
                                Utils.writeToFile(PanelManager.NOTE_DIR + SCALE_LIST_DOC, Utils.gsonToString(list))
                            }
                        } catch (e: Exception) {
                            setText(oldText)
                        }
                    }
                    (this@ScaleAdapter.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
            // Returning true consumes every editor action. Done or Enter clears focus, which runs
            // the commit in the focus listener.
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    v.clearFocus()
                }
                true
            }
            // Caps the entered scale at 400
            addTextChangedListener(object : TextWatcher {
                // Calling setText here runs this watcher once more, and on that pass "400" is left
                // unchanged. For example, "450" becomes "400". Empty or non-numeric text throws,
                // and the exception is swallowed, so the cursor is not moved.
                override fun afterTextChanged(s: Editable?) {
                    try {
                        if (text.toString().toFloat() > 400) {
                            setText("400")
                        }
                        setSelection(text.length)
                    } catch (e: Exception) {
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }
        // Applied on every bind because holders are reused across rows and modes.
        if (isEditMode) {
            holder.delete?.show()
            holder.click?.hide()
            holder.etScale?.isEnabled = true
        } else {
            holder.delete?.hide()
            holder.click?.show()
            holder.etScale?.isEnabled = false
        }
        holder.itemView.isSelected = holder.adapterPosition == current
        // Focusing the field starts the edit flow handled by the focus listener.
        holder.tv?.setOnClickListener {
            holder.etScale?.requestFocus()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        holder.delete?.setOnClickListener {
            if (holder.adapterPosition >= 0 && holder.adapterPosition < list.size) {
                // The selection is cleared while the old index is still valid, before removeAt
                // shifts the later rows.
                if (holder.adapterPosition == current) {
                    current = -1
                }
                list.removeAt(holder.adapterPosition)
                // The list has already changed at this point, and the removal notice is delivered
                // through Utils.runInUIThread.
                Utils.runInUIThread {
                    notifyItemRemoved(holder.adapterPosition)
                }
                Utils.writeToFile(PanelManager.NOTE_DIR + SCALE_LIST_DOC, Utils.gsonToString(list))
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            } else {
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        holder.click?.setOnClickListener {
            // Sets the highlight first, then tells the listener.
            current = holder.adapterPosition
            onItemClickedListener?.onItemClicked(holder.adapterPosition)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.scale_set_item_layout, parent, false)
        return ViewHolder(view)
    }

    fun interface OnItemClickedListener {
        fun onItemClicked(position: Int)
    }

    /**
     * Declared as an inner class so that setEditMode can reset the adapter's `current`.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var isEdit = false
        var delete: SvgView? = null
        var etScale: EditText? = null
        var click: View? = null
        var tv: TextView? = null

        init {
            delete = itemView.findViewById(R.id.delete)
            etScale = itemView.findViewById(R.id.scale_text)
            click = itemView.findViewById(R.id.click)
            tv = itemView.findViewById(R.id.tv)
        }

        /**
         * Applies the same show/hide/enable choices as the bind step. Entering edit mode also
         * clears the selection.
         */
        fun setEditMode(isEdit: Boolean) {
            if (isEdit) {
                current = -1
                delete?.show()
                click?.hide()
                etScale?.isEnabled = true
            } else {
                delete?.hide()
                click?.show()
                etScale?.isEnabled = false
            }
        }
    }

    companion object {
        const val SCALE_LIST_DOC = "scalelist.json"
    }
}
