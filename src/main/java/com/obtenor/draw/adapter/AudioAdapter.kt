/*
 * Shows a list of audio recordings in a RecyclerView, binding each AudioItem's editable name,
 * date, duration and play and jump buttons. Two positions are tracked: the selected row and the
 * playing row. Their setters update the on-screen holders directly, or fall back to
 * notifyItemChanged when a row's holder is not visible. Rows are found through the adapter
 * position stored in each itemView's tag, which the item touch listener reads when it detects a
 * tap. onAttachedToRecyclerView must run first, because until listView is set the setters cannot
 * reach any holder.
 */
package com.obtenor.draw.adapter

import android.content.Context
import android.media.MediaPlayer
import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.record.AudioPlayer
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.AudioFileStore
import com.obtenor.paint.core.AudioItem
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.isDown
import java.io.IOException
import java.text.SimpleDateFormat
import kotlin.math.abs

class AudioAdapter(val context: Context, list: List<AudioItem>) :
    RecyclerView.Adapter<AudioAdapter.ViewHolder>() {
    /**
     * When true, the next change of currentPlay marks the new row's button as active but does not
     * switch it to the pause icon, and the flag is reset to false.
     */
    var isPrepared = false
    var downX = 0f
    var downY = 0f

    private var listView: RecyclerView? = null
    private var audios: List<AudioItem>? = list
    private var activity: PadActivity? = null

    /**
     * Selected row position, with -1 meaning none. The field is assigned before any rebind runs,
     * so a notifyItemChanged rebind compares its position against the new value.
     */
    var currentSelected = -1
        set(value) {
            val prev = listView?.findViewHolderForAdapterPosition(field)
            val curr = listView?.findViewHolderForAdapterPosition(value)

            if (field != value) {
                if (prev == null) {
                    notifyItemChanged(field)
                } else {
                    (prev as ViewHolder).isSelected = false
                }

                if (curr != null) {
                    (curr as ViewHolder).isSelected = true
                }

                field = value
                // getOrNull passes a null path to selectAudio when the value is -1 or out of
                // range.
                AudioManager.instance.selectAudio(audios?.getOrNull(value)?.path)
            }
        }

    /**
     * Only the visible holder at currentPlay gets the new icon here. Rows that are bound later
     * read their state from AudioPlayer instead.
     */
    var isPlaying = false
        set(value) {
            listView?.findViewHolderForAdapterPosition(currentPlay)?.let {
                (it as ViewHolder).isPlaying = value
            }
            field = value
        }

    /**
     * Playing row position, with -1 meaning none. The previous row is reset directly when visible,
     * or rebound otherwise.
     */
    var currentPlay = -1
        set(value) {
            val prev = listView?.findViewHolderForAdapterPosition(field)
            val curr = listView?.findViewHolderForAdapterPosition(value)

            if (field != value) {
                if (prev != null) {
                    (prev as ViewHolder).let {
                        it.play?.isActivated = false
                        it.isPlaying = false
                    }
                } else {
                    notifyItemChanged(field)
                }

                if (curr != null) {
                    (curr as ViewHolder).let {
                        it.play?.isActivated = true
                        if (!isPrepared) {
                            it.isPlaying = true
                        } else {
                            isPrepared = false
                        }
                    }
                }
                field = value
            }
        }

    init {
        if (context is PadActivity) {
            activity = context
        }
    }

    override fun getItemCount(): Int = audios!!.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        listView = recyclerView
        // Watches touches without taking them over: onInterceptTouchEvent always returns false, so
        // the children still receive every event.
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            var x1: Float = 0f
            var y1: Float = 0f

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                when(e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        x1 = e.x
                        y1 = e.y
                    }
                    MotionEvent.ACTION_UP -> {
                        // Only vertical movement decides whether this is a tap. For example, a
                        // down at y=100 and an up at y=108 selects the row, while an up at y=112
                        // is treated as a scroll and ignored.
                        if (abs(e.y - y1) < 10) {
                            AudioManager.instance.clearFocus()
                            // The tag was set to the adapter position in onBindViewHolder. Views
                            // without an Int tag are skipped.
                            rv.findChildViewUnder(e.x, e.y)?.let {
                                (it.tag as? Int)?.let { position ->
                                    currentSelected = position
                                }
                            }
                        }
                    }
                }
                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
        })
    }

    /**
     * Opens and prepares a fresh MediaPlayer synchronously on each call just to read the length.
     * An IOException yields "00:00", and the player is released in every case.
     */
    private fun getDuration(path: String): String {
        return MediaPlayer().let {
            try {
                it.setDataSource(path)
                it.prepare()
                AudioPlayer.getShowTime(it.duration)
            } catch (e: IOException) {
                "00:00"
            } finally {
                it.release()
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        // The touch listener above reads this tag to map a tapped view back to its row.
        holder.itemView.tag = holder.adapterPosition // 给 ItemView 的 tag 设置 当前位置
        val audio = audios?.getOrNull(i)
        val manager = AudioManager.instance
        audio?.let { item ->
            holder.name?.let {
                it.setText(item.name)
                // preName is captured separately for each bind. It holds the text from the moment
                // focus was gained, so it can be compared when focus is lost.
                var preName = ""
                it.setOnFocusChangeListener { v, hasFocus ->
                    XLog.dbg("text = ${it.text}")
                    val name = it.text.toString()
                    if (hasFocus) {
                        preName = name
                    } else {
                        // An emptied name is rejected by restoring the previous text, and nothing
                        // is saved.
                        if (name == "") {
                            it.setText(preName)
                            return@setOnFocusChangeListener
                        }

                        // 失去焦点需保存
                        if (name == preName) {
                            return@setOnFocusChangeListener
                        }
                        val resource = AudioFileStore.ResourceAccess
                        // If no info exists for the path, the edited text stays on screen but is
                        // not persisted.
                        val info = resource.getInfo(item.path) ?: return@setOnFocusChangeListener
                        info.name = name
                        resource.saveInfo(item.path, info)

                        // 隐藏软键盘
                        val inputMethodManager = context.getSystemService(
                            Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
                    }
                }
                // Done or Enter drops focus, which triggers the save in the focus listener. The
                // lambda returns true for every action, so all editor actions are consumed.
                it.setOnEditorActionListener{v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event?.keyCode == KeyEvent.KEYCODE_ENTER)) {
                        v.clearFocus()
                        val inputMethodManager = context.getSystemService(
                            Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                    true
                }

                // Returns true for every event, so the EditText's own touch handling never runs. A
                // press instead clears focus, hides the keyboard and forwards a click to the row.
                it.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        event?.apply {
                            if (isDown(this)) {
                                // 按下时关闭软键盘，取消焦点
                                it.clearFocus()
                                val inputMethodManager = context.getSystemService(
                                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                if (v != null) {
                                    inputMethodManager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                                }
                                holder.itemView.callOnClick() // 触发Click事件
                            }
                        }
                        return true
                    }
                })
            }
            // A new SimpleDateFormat in the default locale is created on each bind.
            SimpleDateFormat("yyyy.MM.dd HH:mm").format(item.time).apply {
                holder.date?.text = this
            }
            // The duration is read by preparing the file on the calling thread during every bind.
            holder.duration?.text = getDuration(item.path)
            // A missing file shows a toast. Otherwise the row is selected. Clicking a different
            // row starts its audio, while clicking the current playing row calls pauseAudio
            // without changing currentPlay.
            holder.play?.setOnClickListener {
                if (!manager.hasAudio(item.path, null)) {
                    PopToast.showAuto(context, R.string.audio_not_exists)
                } else {
                    currentSelected = holder.adapterPosition
                    if (currentPlay != holder.adapterPosition) {
                        currentPlay = holder.adapterPosition
                        manager.playAudio(item.path)
                    } else {
                        manager.pauseAudio()
                    }
                }
            }

            holder.jump?.setOnClickListener {
                // Reports a view-click analytics event with a fixed label before jumping.
                SensorsCollection.eventViewClick(it, "跳转到音频")
                currentSelected = holder.adapterPosition
                manager.jumpToAudio(item)
            }

            val player = AudioPlayer.getInstance()
            // Play state comes from the player's current path rather than currentPlay, so recycled
            // rows match what is actually playing.
            holder.play?.isActivated = item.path == player.currentPath

            // The pause icon is shown only when this path is loaded and the player status is
            // STATUS_START.
            holder.isPlaying = item.path == player.currentPath &&
                    player.getStatus() == AudioPlayer.Status.STATUS_START

            XLog.dbg("currentSelected = $currentSelected")
            holder.isSelected = holder.adapterPosition == currentSelected
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder =
        LayoutInflater.from(context).inflate(R.layout.audio_item_layout, parent, false).let {
            ViewHolder(it)
        }

    /**
     * Each view reference is nullable because findViewById may not find it in the inflated layout.
     */
    inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var play: SvgView? = itemView.findViewById(R.id.sv_audio_play)
        var name: EditText? = itemView.findViewById(R.id.et_audio_name)
        var date: TextView? = itemView.findViewById(R.id.tv_audio_date)
        var duration: TextView? = itemView.findViewById(R.id.tv_audio_duration)
        var jump: SvgView? = itemView.findViewById(R.id.sv_audio_jump)

        /**
         * Swaps the play button icon: pause while playing, play otherwise.
         */
        var isPlaying = false
            set(value) {
                play?.setVectorDrawable(
                    if (value) R.drawable.ic_audio_pause else R.drawable.ic_audio_play)
                field = value
            }

        /**
         * Selection is shown through the row's selected state and the jump button's activated
         * state.
         */
        var isSelected = false
            set(value) {
                itemView.isSelected = value
                jump?.isActivated = value
                field = value
            }
    }
}
