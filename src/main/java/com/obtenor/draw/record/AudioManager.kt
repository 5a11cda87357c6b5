/*
 * Drives the note's audio panel: it records through the shared AudioRecorder, plays through the
 * shared AudioPlayer, and lists the note's audio files in a RecyclerView. It also stores time
 * marks (AudioFlag) for each file in AudioFileInfo through ResourceAccess. init(context) stores
 * the context and activity and starts initView, which inflates a view stub and binds every view
 * field 1000 ms later; until then those fields are null. The audios list is the adapter's backing
 * list, and the adapter's currentSelected index is the shared notion of which file is in use. A
 * recording runs startRecord, then a one-second Timer for the clock, then stopRecord, which
 * refreshes the list with isRecord = true and then initFlags, which writes the marks gathered in
 * flagList into the new file's info. Marks are drawn on TickSeekBar as ticks whose position is
 * startTime divided by the file's duration.
 */
package com.obtenor.draw.record

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.DeviceUtils
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.AudioAdapter
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.XPopupWindow
import com.obtenor.draw.file.activity.DirectionSelectorActivity
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.getDir
import com.obtenor.draw.inflateViewStub
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.AudioFileStore.MediaEventListener
import com.obtenor.paint.core.AudioFileStore.ResourceAccess
import com.obtenor.paint.core.AudioItem
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.note.AudioFileInfo
import com.obtenor.paint.gson.note.AudioFlag
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.xujiaji.happybubble.BubbleDialog
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import java.io.File
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class AudioManager internal constructor() {
    /**
     * Backing list handed by reference to AudioAdapter, so every change here needs a notify call.
     * loadAudios and refreshAudioList rebuild it, dropping items whose time is 0 and sorting by
     * time descending, e.g. times 100, 300, 200 become 300, 200, 100.
     */
    val audios = ArrayList<AudioItem>()
    /**
     * Marks taken during the current recording, with start times measured from the recording's
     * start; initFlags moves them into the file info and empties the list.
     */
    private var flagList = ArrayList<AudioFlag>()
    var permission: Boolean? = false

    internal val audioRecorder = AudioRecorder.getInstance()
    internal val audioPlayer = AudioPlayer.getInstance()
    /**
     * Set only by init; view lookups, inflaters, toasts and system services all go through it.
     */
    private var context: Context? = null
    internal var activity: PadActivity? = null
    private var audioLayout: ViewGroup? = null
    var audioListLayout: View? = null
    private var audioPlayLayout: View? = null
    private var audioListView: RecyclerView? = null
    private var audioAdapter: AudioAdapter? = null
    private var exportWindows: PopupWindow? = null
    private var etPath: EditText? = null
    /**
     * Panel whose note the list shows; refreshAudioList and setAudioListLayout replace it, and
     * deletion, marks, jumps and hasAudio read it.
     */
    var currentManager: PanelManager? = null
    private var aniIn: Animation? = null
    private var aniOut: Animation? = null
    var resources: Resources? = null
    // 录音添加标记
    private var svAddTickRecording: SvgView? = null
    // 播放添加标记
    private var svAddTick: SvgView? = null
    /**
     * Set when a mark popup opens and cleared 200 ms later, so a second tap within that time does
     * not open a second popup.
     */
    private var flagsWindowsIsShowing = false
    // 标签列表
    private var svTickInfo: SvgView? = null
    // 隐藏播放器
    private var svHidePlayer: SvgView? = null

    private var svPlay: SvgView? = null
    // 隐藏列表
    private var svHideList: SvgView? = null
    private var close: SvgView? = null
    private var svStop: SvgView? = null
    private var tvDuration: TextView? = null
    private var tvSpeed: TextView? = null
    private var tvStartTime: TextView? = null
    private var addAudio: Button? = null
    private var seekBar: TickSeekBar? = null
    private var tvRecordDuration: TextView? = null
    private var llPlay: View? = null
    /**
     * Drives the recording clock; stopRecord cancels it and sets it to null, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private var timer: Timer? = null

    // 添加标记Toast
    private var addFlagToast: Toast? = null
    /**
     * Builds the toast on first use and otherwise resets its text and duration before showing it
     * again; all of this runs on the UI thread because the recording-mark button can fire it from
     * a click.
     */
    private fun addToast(){
        Utils.runInUIThread {
            if(addFlagToast == null){
                addFlagToast = Toast.makeText(context,R.string.audio_flag_add, Toast.LENGTH_SHORT)
            }else{
                addFlagToast?.setText(R.string.audio_flag_add)
                addFlagToast?.duration = Toast.LENGTH_SHORT
            }
            addFlagToast?.show()
        }
    }

    init {
        if (context is PadActivity) {
            activity = context as PadActivity
        }
    }

    /**
     * Deletes the selected file from the note through ResourceAccess and redraws the panel. On
     * success it resets the play bar, passes a null path to the player and removes the row.
     * Nothing happens without a panel or when no row is selected.
     */
    private fun deleteAudio() {
        val manager = currentManager ?: return
        clearFocus()
        val idx = audioAdapter?.currentSelected
        // currentSelected of -1 means no row is selected.
        if (idx == null || idx == -1) return
        val audioItem = audios.getOrNull(idx) ?: return
        val result = ResourceAccess.deleteAudio(manager, audioItem)
        if (result) {
            manager.reDraw()
            toast(R.string.success)
            llPlay?.run {
                if (visible()) {
                    tvDuration?.text = "00:00"
                    svPlay?.setVectorDrawable(R.drawable.ic_audio_play)
                }
            }
            // Passes a null path to the player's init after a successful delete.
            audioPlayer.initMediaPlayer(null)
        }
        // The item leaves the in-memory list only when the stored delete succeeded.
        if (!result) return
        audios.remove(audioItem)
        // notifyItemRemoved alone leaves later rows with stale positions, so the range from idx to
        // the end is rebound. With 4 rows and idx 1 that is notifyItemRangeChanged(1, 3), the
        // count read after removal. The selection is cleared because idx now points at another
        // file.
        Utils.runInUIThread {
            audioAdapter?.run {
                notifyItemRemoved(idx)
                currentSelected = -1
                notifyItemRangeChanged(idx, itemCount)
            }
        }
        // An empty list swaps the RecyclerView for the "none" text.
        if (audios.size > 0) {
            audioListView?.show()
            activity?.findViewById<View>(R.id.tv_audio_none)?.hide()
        } else {
            audioListView?.hide()
            activity?.findViewById<View>(R.id.tv_audio_none)?.show()
        }
    }

    /**
     * Slides the player out. With destroy false it shows the handle views (svHidePlayer and
     * ll_hide) so the player can slide back; the close button passes true and leaves no handle.
     */
    private fun hideAudioPlayLayout(destroy: Boolean = false) {
        clearFocus()
        audioPlayLayout?.let { aud ->
            if (aud.visible()) {
                aud.startAnimation(aniOut)
                aud.hide()
                if (!destroy) {
                    svHidePlayer?.show()
                    activity?.findViewById<View>(R.id.ll_hide)?.show()
                }
            }
        }
    }

    /**
     * Runs right after a recording stops. It merges the marks gathered while recording into the
     * info stored for the new file and draws each one as a tick. Duration is endTime minus
     * startTime; a mark at 15000 in a 60000 recording gets the tick ratio 0.25. Both times are
     * then zeroed, so a second call works on a zero duration.
     */
    private fun initFlags(){
        val path = audioRecorder.audioPath
        val duration = audioRecorder.endTime - audioRecorder.startTime
        // An existing info for the path keeps its earlier marks; the new ones are appended to
        // them.
        var info = ResourceAccess.getAudioFileInfo(path) ?: AudioFileInfo()
        info.name = ResourceAccess.getFileName(path)
        info.time = duration
        info.flags.addAll(flagList)
        ResourceAccess.saveAudioFileInfo(path, info)
        flagList.forEach {
            val data: TickSeekBar.TickData = TickSeekBar.TickData(it.startTime.toFloat()/duration,it)
            seekBar?.addTick(data)
        }
        flagList.clear()
        audioRecorder.run {
            startTime = 0
            endTime = 0
        }
    }

    /**
     * With the play bar showing, the player takes 75 percent of the screen width, e.g. 1200 px on
     * a 1600 px screen; with only the recording controls showing it wraps its content. The changed
     * params are assigned back so the layout is requested again.
     */
    private fun initPlayerWidth() {
        val aud = audioPlayLayout ?: return
        val params = aud.layoutParams ?: return
        if (llPlay?.visible() == true) {
            params.width = (DeviceUtils.getScreenWidth(context!!) * 0.75).toInt()
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        audioPlayLayout?.layoutParams = params
    }

    /**
     * Inflates the audio stub on the UI thread, then 1000 ms later binds every view and sets all
     * click handlers. At the end it restores the panel to match a recording or playback that is
     * still running, since the shared recorder and player outlive these views.
     */
    private fun initView() {
        activity?.let { act ->
            Utils.runInUIThread {
                inflateViewStub(act, R.id.vs_audio_layout)
                Utils.runInUIThread(1000) {
                    audioLayout = act.findViewById(R.id.ll_audio)
                    resources = context?.resources
                    audioListLayout = audioLayout?.findViewById(R.id.ll_audio_list)
                    audioPlayLayout = audioLayout?.findViewById(R.id.ll_player)
                    // The listener gets a reference to this manager and is attached to the
                    // player's layout pass.
                    audioPlayLayout?.viewTreeObserver?.addOnGlobalLayoutListener(
                        InitViewGlobalLayoutListener(this@AudioManager)
                    )

                    addAudio = audioLayout?.findViewById(R.id.tv_audio_add)
                    tvSpeed = audioLayout?.findViewById(R.id.tv_speed)
                    tvStartTime = audioLayout?.findViewById(R.id.tv_start_time)
                    tvDuration = audioLayout?.findViewById(R.id.tv_duration)
                    tvRecordDuration = audioLayout?.findViewById(R.id.tv_record_duration)
                    svPlay = audioLayout?.findViewById(R.id.sv_play)
                    svStop = audioLayout?.findViewById(R.id.sv_stop)
                    seekBar = audioLayout?.findViewById(R.id.sb_progress)
                    svAddTick = audioLayout?.findViewById(R.id.sv_mark)
                    svTickInfo = audioLayout?.findViewById(R.id.sv_info)
                    svAddTickRecording = audioLayout?.findViewById(R.id.sv_record_mark)
                    svHideList = audioLayout?.findViewById(R.id.sv_hide_list)
                    svHidePlayer = audioLayout?.findViewById(R.id.sv_audio_hide)
                    close = audioLayout?.findViewById(R.id.sv_close_player)
                    llPlay = audioLayout?.findViewById(R.id.ll_play_bar)

                    // Drops any export popup from an earlier binding so showExportWindows builds a
                    // new one against the new views.
                    exportWindows?.let {
                        exportWindows = null
                    }

                    aniIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right)
                    aniOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_right)
                    audioListView = audioLayout?.findViewById(R.id.rv_audio_list)
                    // The adapter gets the audios list itself, not a copy, which is why list
                    // changes elsewhere are followed by notify calls.
                    audioAdapter = AudioAdapter(act, audios)
                    audioListView?.adapter = audioAdapter
                    SkinManager.setListViewScrollBarTheme(act, audioListView!!)
                    OverScrollDecoratorHelper.setUpOverScroll(audioListView, 0)

                    // 标签点击弹窗显示
                    seekBar?.setOnTickClickedListener { x, y, tickData ->
                        showAudioFlag(x, y, tickData)
                    }
                    // The player is handed the seek bar and a PlayListener built on this manager.
                    audioPlayer.run {
                        setSeekBar(this@AudioManager.seekBar)
                        setOnPlayListener(PlayListener(this@AudioManager))
                    }

                    // 列表隐藏
                    svHideList?.setOnClickListener {
                        // setAudioListLayout takes "is the list visible now": true hides it and
                        // false or null shows it, so this click toggles the list.
                        setAudioListLayout(audioListLayout?.let { it.visibility == View.VISIBLE })
                    }

                    // 显示播放器
                    svHidePlayer?.setOnClickListener {
                        showAudioPlayLayout()
                        Utils.runInUIThread(100) {
                            svHidePlayer?.hide()
                        }
                    }

                    // 将播放器重新滑入隐藏
                    audioLayout?.findViewById<SvgView>(R.id.sv_hide_player_in)
                        ?.setOnClickListener {
                            hideAudioPlayLayout()
                            Utils.runInUIThread(100) {
                                svHidePlayer?.show()
                            }
                        }

                    // 完全隐藏播放器
                    close?.setOnClickListener {
                        // Close tears everything down: no handle is left, any recording stops, and
                        // the player is stopped and released.
                        hideAudioPlayLayout(true)
                        stopRecord()
                        audioPlayer.apply {
                            stop()
                            release()
                        }
                        tvDuration?.text = "00:00"
                    }
                    // Record button. It refuses while a file plays, and a paused player is stopped
                    // first so recording and playback never overlap. Without RECORD_AUDIO it
                    // requests the permission and returns, so the user has to tap again once it is
                    // granted. startRecord itself starts or stops depending on the recorder's
                    // state.
                    addAudio?.run {
                        isActivated = true
                        setOnClickListener {
                            if (audioPlayer.status == AudioPlayer.Status.STATUS_START) {
                                toast(R.string.audio_playing)
                                return@setOnClickListener
                            }
                            if (audioPlayer.status == AudioPlayer.Status.STATUS_PAUSE) {
                                audioPlayer.stopPause()
                            }
                            if (ContextCompat.checkSelfPermission(
                                    act,
                                    Manifest.permission.RECORD_AUDIO
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                ActivityCompat.requestPermissions(
                                    act,
                                    PERMISSION_ALL,
                                    NoteBaseActivity.PERMISSION_RECORD_AUDIO
                                )
                                toast(R.string.record_permission)
                                return@setOnClickListener
                            }
                            // The analytics event fires only when the button text equals this
                            // literal.
                            if(this.text == "开始录音"){
                                SensorsCollection.eventViewClick(it, "开始录音")
                            }
                            startRecord()
                        }
                    }
                    audioLayout?.run {
                        // Opens the file selector limited to .m4a and .mp3 files; the chosen file
                        // returns to the activity under request code IMPORT_AUDIO.
                        findViewById<Button>(R.id.bt_import)?.setOnClickListener {
                            SensorsCollection.eventViewClick(it, "导入音频")
                            val intent = Intent()
                            intent.component =
                                ComponentName(
                                    this@AudioManager.context!!,
                                    MobileFileSelectActivity::class.java
                                )
                            intent.putExtra(
                                "select_items",
                                MobileFileSelectActivity.SELECT_ITEM_OTHERS
                            )
                            intent.putExtra("suffixes", arrayOf(".m4a", ".mp3"))
                            activity?.startActivityForResult(
                                intent,
                                IMPORT_AUDIO
                            )
                            activity?.startActivityDialogTransition()
                        }
                        findViewById<SvgView>(R.id.more_action)?.setOnClickListener {
                            if (audioAdapter?.currentSelected == -1) return@setOnClickListener
                            showAudioActionMenu(it)
                        }
                    }
                    // Local speed captured by the click handler and read from the player once.
                    // Each tap adds 0.5 and wraps from 2.0 to 0.5, e.g. 1.0 → 1.5 → 2.0 → 0.5.
                    // When setSpeed returns false the step is undone and the label stays.
                    var speed = AudioPlayer.getInstance().speed
                    tvSpeed?.setOnClickListener {
                        if (speed == 2.0f) {
                            speed = 0.5f
                            if (audioPlayer.setSpeed(speed)) {
                                tvSpeed?.text = "X $speed"
                            } else {
                                toast(R.string.select_audio)
                                speed = 2.0f
                            }
                        } else {
                            speed += 0.5f
                            if (audioPlayer.setSpeed(speed)) {
                                tvSpeed?.text = "X $speed"
                            } else {
                                toast(R.string.select_audio)
                                speed -= 0.5f
                            }
                        }
                    }
                    // In READY the selected row's path must belong to the current note, checked
                    // through hasAudio, before playback starts. In NO_READY the user is asked to
                    // pick a file. Any other state goes to pauseAudio, which toggles pause and
                    // resume.
                    svPlay?.setOnClickListener {
                        if (audioPlayer.status == AudioPlayer.Status.STATUS_READY) {
                            // getOrNull turns a selection of -1 into a null path, and hasAudio
                            // then rejects it.
                            val audioPath = audios.getOrNull(audioAdapter?.currentSelected!!)?.path
                            if (!hasAudio(audioPath, currentManager)) {
                                toast(R.string.audio_not_exists)
                                return@setOnClickListener
                            }
                            audioPlayer.start()
                            svPlay?.setVectorDrawable(R.drawable.ic_audio_pause)
                        } else if (audioPlayer.status == AudioPlayer.Status.STATUS_NO_READY) {
                            toast(R.string.select_audio)
                        } else {
                            pauseAudio()
                        }
                    }
                    audioLayout?.run {
                        // Stops recording and playback together. The play icon is reset only if
                        // the player actually reports STOP afterwards.
                        findViewById<SvgView>(R.id.sv_stop).setOnClickListener {
                            stopRecord()
                            audioPlayer.stop()
                            if (audioPlayer.status == AudioPlayer.Status.STATUS_STOP) {
                                svPlay?.setVectorDrawable(R.drawable.ic_audio_play)
                            }
                        }
                        // 播放打点
                        svAddTick?.setOnClickListener {
                            SensorsCollection.eventViewClick(it, "录音打点")
                            addFlag()
                        }
                        // 查看打点列表
                        svTickInfo?.setOnClickListener {
                            SensorsCollection.eventViewClick(it, "打点列表")
                            showAllFlags()
                        }
                        // 录音打点
                        svAddTickRecording?.setOnClickListener {
                            SensorsCollection.eventViewClick(it, "录音打点")
                            if (audioRecorder.status != AudioRecorder.Status.STATUS_START) return@setOnClickListener
                            val flag = AudioFlag()
                            flag.name = act.getString(R.string.audio_flag)
                            flag.startTime = Utils.currentTime() - audioRecorder.startTime
                            flag.linkInfo = currentManager!!.currentPosition
                            flagList.add(flag)
                            addToast()
                        }
                    }

                    // Views rebuilt while a recording runs: the panel reopens in recording mode
                    // with the list hidden, and 200 ms later the list is refreshed from the
                    // recorder's own panel manager.
                    if (audioRecorder.status == AudioRecorder.Status.STATUS_START) {
                        addAudio?.setTextColor(act.getColor(R.color.wx_text_color))
                        addAudio?.setText(R.string.audio_stop)
                        audioLayout?.show()
                        audioLayout?.startAnimation(aniIn)
                        svAddTickRecording?.show()
                        tvRecordDuration?.show()
                        setAudioListLayout(false)
                        showAudioPlayLayout()
                        Utils.runInUIThread(200) {
                            refreshAudioList(audioRecorder.manager)
                        }
                    }

                    // Views rebuilt during playback: the play bar is shown and sized, and the seek
                    // bar, ticks, duration and speed label are reloaded from the player's state.
                    if (audioPlayer.status == AudioPlayer.Status.STATUS_START || audioPlayer.status == AudioPlayer.Status.STATUS_PAUSE) {
                        audioLayout?.show()
                        audioLayout?.startAnimation(aniIn)
                        showAudioPlayLayout()
                        llPlay?.show()
                        initPlayerWidth()

                        seekBar?.run {
                            max = audioPlayer.duration
                        }
                        audioPlayer.updateFlags(audioPlayer.currentPath)
                        tvDuration?.text = audioPlayer.max
                        svPlay?.setVectorDrawable(R.drawable.ic_audio_pause)
                        tvSpeed?.text = "X ${audioPlayer.speed}"
                    }

                    // A paused player overrides the pause icon set just above and puts the seek
                    // bar back at the stored progress.
                    if (audioPlayer.status == AudioPlayer.Status.STATUS_PAUSE) {
                        svPlay?.setVectorDrawable(R.drawable.ic_audio_play)
                        seekBar?.run {
                            progress = audioPlayer.progress
                        }
                    }
                }
            }
        }

    }

    /**
     * Opens a dialog listing the marks of the file loaded in the player, sorted by start time. It
     * offers play, rename, delete and a select mode. Start, delete and edit begin disabled; what
     * enables them is left to the ShowAllFlagsListener. A file with no info or no marks gets the
     * dialog with only the "none" text.
     */
    private fun showAllFlags() {
        if (flagsWindowsIsShowing) return
        val ctx = context ?: return
        val inflater = ctx.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val view = inflater.inflate(R.layout.audio_flags_layout, null) as ViewGroup
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_audio_flags)
        val btStart = view.findViewById<Button>(R.id.start)
        val btDelete = view.findViewById<Button>(R.id.delete)
        val btEdit = view.findViewById<Button>(R.id.edit)
        val btSelect = view.findViewById<Button>(R.id.select)
        val exportLayout = view.findViewById<View>(R.id.ll_start)
        val deleteLayout = view.findViewById<View>(R.id.ll_delete)
        val tvNone = view.findViewById<View>(R.id.tv_none)
        btStart?.isEnabled = false
        btDelete?.isEnabled = false
        btEdit?.isEnabled = false
        val path = audioPlayer.currentPath
        val info = ResourceAccess.getAudioFileInfo(path)
        if (info == null || info.flags.isEmpty()) {
            tvNone.show()
            recyclerView.hide()
            activity?.let {
                DialogUtils.showDialog(it, view, svTickInfo!!, false) {}
                flagsWindowsIsShowing = true
                Utils.runInUIThread(200) { flagsWindowsIsShowing = false }
            }
            return
        }
        // tickFlags is info.flags itself, so sorting and deleting here change the same object that
        // is saved back.
        val tickFlags = info.flags
        recyclerView.show()
        tvNone.hide()
        if (tickFlags.size > 1) {
            tickFlags.sortBy { it.startTime }
        }
        val audioFlagsAdapter = AudioFlagsAdapter(ctx, tickFlags)
        audioFlagsAdapter.setOnItemClickedListener(
            ShowAllFlagsListener(
                recyclerView,
                audioFlagsAdapter,
                btStart,
                btEdit,
                btDelete,
                info,
                tickFlags,
                this
            )
        )
        recyclerView.adapter = audioFlagsAdapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recyclerView.verticalScrollbarThumbDrawable =
                ctx.getDrawable(R.drawable.scroller_thumb_drawable)
        }

        // 标签播放
        btStart?.setOnClickListener {
            SensorsCollection.eventViewClick(it, "播放标记")
            // Plays from the first selected mark by moving both the seek bar and the player to its
            // start time.
            val flag = audioFlagsAdapter.selectList.getOrNull(0)
            if (flag != null) {
                seekBar?.progress = flag.startTime.toInt()
                audioPlayer.seekTo(flag.startTime.toInt())
            }
        }

        // 标签删除
        btDelete?.setOnClickListener {
            // Removes the selected marks, saves the info and rebuilds every tick from what is
            // left. A mark at 30000 in a 120000 file gets the ratio 0.25. Each index is read
            // before its removal, so the notified position matches the row at that moment.
            val itemView: View? = recyclerView.focusedChild
            itemView?.clearFocus()
            audioFlagsAdapter.selectList.forEach {
                val index = tickFlags.indexOf(it)
                tickFlags.remove(it)
                Utils.runInUIThread {
                    audioFlagsAdapter.notifyItemRemoved(index)
                }
            }
            audioFlagsAdapter.selectList.clear()
            btStart?.isEnabled = false
            btDelete?.isEnabled = false
            ResourceAccess.saveAudioFileInfo(audioPlayer.currentPath, info)
            val data: ArrayList<TickSeekBar.TickData> = ArrayList()
            info.flags.forEach {
                val value: Float = it.startTime / audioPlayer.duration.toFloat()
                data.add(TickSeekBar.TickData(value, it))
            }
            seekBar?.setTicks(data)
        }

        // 标签重命名
        btEdit?.setOnClickListener {
            // Scrolls to the mark, then focuses its name field 100 ms later, because
            // findViewHolderForAdapterPosition returns null for rows that are not laid out yet.
            audioFlagsAdapter.selectList.getOrNull(0)?.let {
                val index = tickFlags.indexOf(it)
                if (index != -1) {
                    recyclerView.smoothScrollToPosition(index)
                    Utils.runInUIThread(100) {
                        recyclerView?.findViewHolderForAdapterPosition(index)?.run {
                            (this as AudioFlagsAdapter.ViewHolder).flagName?.requestFocus()
                        }
                    }
                }
            }
        }
        // 标签进入选择模式
        btSelect?.setOnClickListener {
            // Toggles select mode and clears the selection. Rows on screen are reset through their
            // holders, and rows off screen are notified so they rebind in the new mode. The export
            // bar and the delete bar swap places.
            val itemView: View? = recyclerView.focusedChild
            itemView?.clearFocus()
            audioFlagsAdapter.isSelectMode = !audioFlagsAdapter.isSelectMode
            audioFlagsAdapter.selectList.clear()
            btStart?.isEnabled = false
            btDelete?.isEnabled = false
            btEdit?.isEnabled = false
            val size = tickFlags.size
            for (i in 0 until size) {
                val holder = recyclerView.findViewHolderForAdapterPosition(i)
                if (holder == null) {
                    audioFlagsAdapter.notifyItemChanged(i)
                } else {
                    (holder as AudioFlagsAdapter.ViewHolder).isSelect = false
                    holder.itemView.isSelected = false
                    holder.itemView.isActivated = false
                }
            }
            if (audioFlagsAdapter.isSelectMode) {
                btSelect.setText(R.string.cancel)
                exportLayout.hide()
                deleteLayout.show()
                val animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_from_left)
                animation.duration = 100
                deleteLayout.startAnimation(animation)
            } else {
                btSelect.setText(R.string.audio_flag_select)
                exportLayout.show()
                deleteLayout.hide()
                deleteLayout.startAnimation(
                    AnimationUtils.loadAnimation(ctx, R.anim.slide_out_to_left)
                )
            }
        }
        // The 200 ms reset lets the flag block only a quick second tap, not the whole time the
        // dialog is open.
        activity?.let {
            DialogUtils.showDialog(it, view, svTickInfo!!, false) {}
            flagsWindowsIsShowing = true
            Utils.runInUIThread(200) { flagsWindowsIsShowing = false }
        }
    }

    /**
     * Opens the export, rename and delete menu anchored at the clicked view. Rename focuses the
     * selected row's EditText, moves the cursor to the end and shows the keyboard 100 ms later.
     * Delete asks for confirmation with a MessageDialog before deleteAudio runs.
     */
    private fun showAudioActionMenu(it: View) {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.audio_action_layout, null) as ViewGroup
        var dialog: Dialog? = null
        activity?.let { activity ->
            dialog = DialogUtils.showDialog(activity, view, it, false) {}
        }
        // With no row selected, only the actions that need no file remain.
        if (audioAdapter?.currentSelected == -1) {
            view.findViewById<View>(R.id.edit_name).hide()
            view.findViewById<View>(R.id.delete).hide()
            view.findViewById<View>(R.id.audio_export).hide()
        }
        view.findViewById<View>(R.id.audio_export).setOnClickListener {
            SensorsCollection.eventMenuItemClick("导出音频")
            showExportWindows()
            dialog?.dismiss()
        }
        view.findViewById<View>(R.id.edit_name).setOnClickListener {
            dialog?.dismiss()
            val idx = audioAdapter?.currentSelected
            val etName: EditText? =
                idx?.let { audioListView?.findViewHolderForAdapterPosition(it) }?.run {
                    (this as AudioAdapter.ViewHolder).name
                }
            etName?.run {
                requestFocus()
                setSelection(text.toString().length)
                Utils.runInUIThread(100) {
                    val manager =
                        this@AudioManager.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager.showSoftInput(etName, 0)
                }
            }
        }
        view.findViewById<View>(R.id.delete).setOnClickListener {
            var mDialog: MessageDialog? = null
            Utils.runInUIThread {
                if (mDialog != null && mDialog!!.isShowing) return@runInUIThread
                context?.let { c ->
                    mDialog = MessageDialog(c)
                    mDialog?.run {
                        setMessage(this@AudioManager.resources?.getString(R.string.audio_delete_msg))
                        setButtonLeftOnClickListener(R.string.cancel) {
                            mDialog?.dismiss()
                            mDialog = null
                        }
                        setButtonRightOnClickListener(R.string.confirm) {
                            mDialog?.dismiss()
                            deleteAudio()
                            mDialog = null
                        }
                        show()
                    }
                }
            }
            dialog?.dismiss()
        }
    }

    /**
     * Shows a bubble at the clicked tick's position on the seek bar, with play, delete and jump
     * actions for that mark. It returns early while another mark popup is flagged as open, when
     * the tick carries no mark, or when the player's file has no stored info.
     */
    private fun showAudioFlag(x: Int, y: Int, tickData: TickSeekBar.TickData) {
        if (flagsWindowsIsShowing) return
        val inflate = LayoutInflater.from(context).inflate(R.layout.audio_tick_info_layout, null)
        val tv = inflate.findViewById<TextView>(R.id.info)
        val btStart = inflate.findViewById<Button>(R.id.start)
        val btDelete = inflate.findViewById<Button>(R.id.delete)
        val btJump = inflate.findViewById<Button>(R.id.jump)

        // 弹窗
        val bubbleDialog = BubbleDialog(context)

        val flag = tickData.value ?: return

        tv.text = (flag as AudioFlag).name

        val path = audioPlayer.currentPath
        val info = ResourceAccess.getAudioFileInfo(path) ?: return

        // 标签播放
        btStart?.setOnClickListener { btStartView ->
            SensorsCollection.eventViewClick(btStartView, "播放标记")
            val startTime = flag.startTime
            seekBar?.setProgress(startTime.toInt())
            audioPlayer.seekTo(startTime.toInt())
        }

        // 标签删除
        btDelete?.setOnClickListener {
            // The info is read from storage, so its marks are different objects; matching is by
            // startTime instead. The loop keeps the last match, so of two marks with the same time
            // only one is removed.
            seekBar?.removeTick(tickData)
            XLog.dbg("flag = ${flag.name} ")
            var delete: AudioFlag? = null
            info.run {
                flags.forEach {
                    if (it.startTime == flag.startTime) {
                        delete = it
                    }
                }
                delete?.let { del ->
                    flags.remove(del)
                }
                ResourceAccess.saveAudioFileInfo(audioPlayer.currentPath, this)
            }
            bubbleDialog.dismiss()
        }

        // 标签跳转
        btJump?.setOnClickListener { btJumpView ->
            SensorsCollection.eventViewClick(btJumpView, "跳转到标记")
            // Moves the panel to the position saved in the mark when it was created.
            currentManager!!.jumpToPosition(flag.linkInfo, false)
            bubbleDialog.dismiss()
        }

        activity?.let {
            // Shows a guide hint on the jump button, tracked in the app's shared preferences under
            // the given key.
            val prefs = it.getSharedPreferences(
                NoteConstants.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE
            )
            ActivityUtils.showGuidHint(
                it,
                prefs,
                btJump,
                R.string.audio_flag_location_hint,
                1,
                "audio_flag_location_hint"
            )
        }

        // The bubble is built and shown on the UI thread, anchored at the x and y of the clicked
        // tick.
        Utils.runInUIThread {
            val bubbleLayout = DialogUtils.createBubbleLayoutArrow(context!!)
            bubbleDialog.setBubbleContentView(inflate)
                .setBubbleLayout(bubbleLayout)
                .setTransParentBackground()
                .setClickedView(seekBar)
                .setClickedPosition(x, y)
                .show()
            flagsWindowsIsShowing = true
        }

        Utils.runInUIThread(200) {
            flagsWindowsIsShowing = false
        }
    }

    /**
     * Brings the panel back. It hides the ll_hide handle, reloads the list and slides the whole
     * panel in if it was hidden, then sizes and slides in the player if it was hidden. Views that
     * are already visible are left alone, so calling this twice does not replay the animations.
     */
    fun showAudioPlayLayout() {
        activity?.run {
            findViewById<View>(R.id.ll_hide)?.let {
                if (it.visible()) it.hide()
            }
        }
        audioLayout?.let { aud ->
            if (aud.visibility != View.VISIBLE) {
                loadAudios()
                aud.show()
                aud.startAnimation(aniIn)
            }
        }
        audioPlayLayout?.let { aud ->
            if (aud.visibility != View.VISIBLE) {
                initPlayerWidth()
                aud.show()
                aud.startAnimation(aniIn)
                svHidePlayer?.hide()
            }
        }
    }

    /**
     * Builds a centered export popup. The name is prefilled from the selected file and the folder
     * from inner storage plus the app note name. Tapping the folder field opens
     * DirectionSelectorActivity with request code EXPORT_AUDIO, and setExportPath later receives
     * the chosen folder. Only one popup shows at a time.
     */
    private fun showExportWindows() {
        if (exportWindows?.isShowing == true) return
        val inflater: LayoutInflater =
            context?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
        val view = inflater.inflate(R.layout.stickers_export_layout, null) as ViewGroup
        exportWindows = XPopupWindow(
            view,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        ).apply {
            isOutsideTouchable = true
            isFocusable = true
            isTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        BaseActivity.setPopupWindowTouchModal(exportWindows, false)
        (context as PadActivity).rootView!!.run {
            // Shown through post on the root view; an exception from showAtLocation is swallowed
            // and the popup simply does not appear.
            post {
                try {
                    exportWindows!!.showAtLocation(this, Gravity.CENTER, 0, 0)
                } catch (e: Exception) {
                }
            }
        }

        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        tvTitle.setText(R.string.audio_export)
        val etName: EditText = view.findViewById(R.id.save_file_name)
        etName.filters = NoteBaseActivity.fileNameInputFilters
        val position = audioAdapter?.currentSelected ?: -1
        val item = audios.getOrNull(position)
        val etNameContent: String? = item?.path?.run { ResourceAccess.getFileName(this) }
        etName.setText(etNameContent)
        etPath = view.findViewById(R.id.file_path)
        val str = context?.resources?.getString(R.string.inner_storage)
        etPath?.setText(str + "/" + PanelManager.APP_NOTE_NAME)
        view.findViewById<View>(R.id.file_path_select).setOnClickListener {
            val intent = Intent()
            intent.component = ComponentName(
                context!!,
                DirectionSelectorActivity::class.java
            )
            intent.putExtra("dir", File(PanelManager.NOTE_DIR).parent)
            activity?.startActivityForResult(
                intent,
                EXPORT_AUDIO
            )
            activity?.startActivityDialogTransition()
        }
        view.findViewById<View>(R.id.back).setOnClickListener {
            exportWindows!!.dismiss()
        }
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            val s = etName.text?.toString() ?: return@setOnClickListener
            if (s.isEmpty()) {
                activity?.showToast(R.string.cannot_be_empty)
                return@setOnClickListener
            }
            val directory = activity?.getDir(etPath)
            // The target keeps the source file's extension, e.g. the name "talk" for a source
            // ".../a1.m4a" becomes "directory/talk.m4a". An empty name or an existing target file
            // is refused with a toast.
            val path = "$directory/$s.${File(item?.path!!).extension}"
            XLog.dbg("path = $path")
            val file = File(path)
            if (file.exists()) {
                activity?.showToast(R.string.name_already_exists)
                return@setOnClickListener
            }
            // The copy runs on a new thread with the panel marked busy. finally clears busy even
            // if the copy throws. The toast reports success by checking whether the target file
            // exists afterwards.
            Utils.runInNewThread {
                val manager = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
                try {
                    manager.setBusy(true)
                    FileUtils.copyFile(File(item.path), file)
                    activity?.showToast(if (file.exists()) R.string.export_sticker_succeed else R.string.export_sticker_failed)
                } finally {
                    manager.setBusy(false)
                }
            }
            exportWindows!!.dismiss()
        }
    }

    /**
     * Toggles recording. From NO_READY it starts the recorder and checks that the state really
     * became START; otherwise it shows "failed" and stops there. Any other recorder state goes to
     * stopRecord.
     */
    private fun startRecord() {
        val audioRecorder: AudioRecorder = AudioRecorder.getInstance()
        if (audioRecorder.status == AudioRecorder.Status.STATUS_NO_READY) {
            audioRecorder.startRecord()
            if (audioRecorder.status != AudioRecorder.Status.STATUS_START) {
                activity?.showToast(R.string.failed)
                return
            }
            showAudioPlayLayout()
            clearFocus()
            // A new Timer is made only if none exists. stopRecord nulls it after cancelling, so
            // every recording gets a live one.
            if (timer == null) {
                timer = Timer()
            }
            // Elapsed time in ms, shared by the task's runs. The first run is immediate and shows
            // 0, then 1000, 2000 and so on. It counts from this tick, not from the recorder's
            // startTime.
            var time = 0
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    Utils.runInUIThread {
                        tvRecordDuration?.run {
                            text = AudioPlayer.getShowTime(time)
                        }
                        time += 1000
                    }
                }
            }, 0, 1000)

            // Recording hides the play bar, so the player shrinks to wrap only the recording
            // controls.
            llPlay?.run {
                if (visible()) {
                    hide()
                    startAnimation(aniOut)
                    initPlayerWidth()
                }
            }
            svAddTickRecording?.show()
            tvRecordDuration?.show()
            addAudio?.setTextColor(context!!.getColor(R.color.wx_text_color))
            addAudio?.setText(R.string.audio_stop)
        } else {
            stopRecord()
        }
    }

    /**
     * Both toast overloads do nothing when no activity is set.
     */
    private fun toast(id: Int) {
        activity?.let { PopToast.showAuto(it, id) }
    }

    private fun toast(s: String) {
        activity?.let { PopToast.showAuto(it, s) }
    }

    /**
     * Adds a mark at the seek bar's current progress while a file is loaded. max of 0 means no
     * file, and returning then avoids dividing by zero. A progress of 45000 with max 180000 gives
     * the tick ratio 0.25. The info is saved only when the bar accepts the tick.
     */
    fun addFlag() {
        val bar = seekBar ?: return
        if (bar.max == 0) return
        val ratio = bar.progress.toFloat() / bar.max
        val flag = AudioFlag()
        flag.name = context?.getString(R.string.audio_flag)
        flag.startTime = bar.progress.toLong()
        flag.linkInfo = currentManager!!.currentPosition
        val result = bar.addTick(TickSeekBar.TickData(ratio, flag))
        if (result) {
            // 执行保存
            val path = audioPlayer.currentPath
            val info: AudioFileInfo = ResourceAccess.getAudioFileInfo(path) ?: AudioFileInfo()
            info.name = ResourceAccess.getFileName(path)
            info.time = audioPlayer.duration.toLong()
            info.flags.add(flag)
            ResourceAccess.saveAudioFileInfo(path, info)
        }
    }

    /**
     * Hides every part of the panel and stops any recording before the note is switched, so a
     * recording is not left attached to the panel being left.
     */
    fun beforeNoteChange() {
        Utils.runInUIThread {
            audioPlayLayout?.hide()
            audioListLayout?.hide()
            stopRecord()
            audioLayout?.hide()
        }
    }

    /**
     * Starts recording only if RECORD_AUDIO is granted by now; without it nothing happens and no
     * request is made.
     */
    fun checkAndStartRecord() {
        activity?.let {
            if (ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startRecord()
            }
        }
    }

    /**
     * Ends an open rename: the focused row loses focus and the keyboard is hidden. Most actions
     * call it first so an edit is not left open behind them.
     */
    fun clearFocus() {
        val itemView: View? = audioListView?.focusedChild
        if (itemView != null) {
            itemView.clearFocus()
            val inputMethodManager: InputMethodManager =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(itemView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * True only when the path is among the audio items of the given panel's note, falling back to
     * currentManager. False with no panel or no noteInfo.
     */
    fun hasAudio(path: String?, manager: PanelManager?): Boolean {
        val m = manager ?: currentManager ?: return false
        val info = m.noteInfo ?: return false
        return ResourceAccess.getAudioItems(info, m.note).map { it.path }.contains(path)
    }

    fun hideAudio() {
        // 这里不要停止播放，继续播放，关闭播放控件
        audioLayout?.let { audioLay ->
            if (audioLay.visible()) {
                audioListLayout?.let { listLay ->
                    if (listLay.visible()) {
                        // true here means "currently visible", so the list is hidden.
                        setAudioListLayout(true)
                    }
                }
                hideAudioPlayLayout()
            }
        }
    }

    /**
     * Entry point that must run before the panel can work: it stores the context and binds the
     * views. The context is cast to PadActivity, so any other context throws ClassCastException.
     * Returns this for chaining.
     */
    fun init(context: Context): AudioManager {
        this.context = WeakReference(context).get()
        activity = WeakReference(context).get() as PadActivity
        initView()
        return this
    }

    /**
     * The manager is read before the new thread starts, so a later change of currentManager does
     * not affect a restore already under way.
     */
    fun jumpToAudio(audioInfo: AudioItem) {
        clearFocus()
        val manager = currentManager
        Utils.runInNewThread {
            ResourceAccess.restoreAudio(manager!!, audioInfo)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun loadAudios() {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        val info = panelManager.noteInfo
        Utils.runInNewThread {
            AudioRecorder.check()
            val audios = ResourceAccess.getAudioItems(info, panelManager.note)
            Utils.runInUIThread {
                this.audios.clear()
                audios.forEach {
                    if (it.time != 0L) {
                        this.audios.add(it)
                    }
                }
                if (this.audios.size > 0) {
                    audioListView?.show()
                    activity?.findViewById<View>(R.id.tv_audio_none)?.hide()
                } else {
                    audioListView?.hide()
                    activity?.findViewById<View>(R.id.tv_audio_none)?.show()
                }
                if (this.audios.size > 1) {
                    this.audios.sortWith { o1, o2 ->
                        compareValues(o2.time, o1.time)
                    }
                }
                var currentSelected = -1
                this.audios.forEach { item ->
                    if (item.path == audioPlayer.currentPath) currentSelected = this.audios.indexOf(item)
                }
                audioAdapter?.run {
                    this.currentSelected = currentSelected
                    this.currentPlay = currentSelected
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Clears the selection on a path change, since its index belonged to the old note's list.
     */
    fun onNotePathChange() {
        Utils.runInUIThread {
            audioAdapter?.currentSelected = -1
        }
    }

    /**
     * Refused while recording. pause() returns true when the player ends up paused; the adapter's
     * playing flag and the icon follow that result, so a second call resumes.
     */
    fun pauseAudio() {
        if (audioRecorder.status == AudioRecorder.Status.STATUS_START) {
            toast(R.string.audio_recording)
            return
        }
        val isPause = audioPlayer.pause()
        audioAdapter?.isPlaying = !isPause
        if (isPause) {
            svPlay?.setVectorDrawable(R.drawable.ic_audio_play)
        } else {
            svPlay?.setVectorDrawable(R.drawable.ic_audio_pause)
        }
    }

    /**
     * Refused while recording. The file is loaded now and started 50 ms later on the UI thread.
     */
    fun playAudio(path: String) {
        clearFocus()
        if (audioRecorder.status == AudioRecorder.Status.STATUS_START) {
            toast(R.string.audio_recording)
            return
        }
        audioPlayer.initMediaPlayer(path)
        Utils.runInUIThread(50) {
            audioPlayer.start()
        }
    }

    /**
     * Does nothing while the list is hidden. Otherwise it takes the panel as currentManager, reads
     * its audio items on the calling thread and rebuilds the list on the UI thread with the same
     * filter and sort as loadAudios. It then restores the selection, or after a recording selects
     * the new file at index 0.
     */
    fun refreshAudioList(panelManager: PanelManager, isRecord: Boolean = false) {
        audioListLayout?.let {
            if (it.visible()) {
                currentManager = panelManager
                val info = panelManager.noteInfo
                val audios = ResourceAccess.getAudioItems(info, panelManager.note)
                Utils.runInUIThread {
                    this.audios.clear()
                    // The list is cleared and notified before it is refilled, so the adapter never
                    // binds a position beyond the empty list.
                    audioAdapter?.notifyDataSetChanged()
                    audios.forEach { item ->
                        if (item.time != 0L) {
                            this.audios.add(item)
                        }
                    }
                    if (this.audios.size > 0) {
                        audioListView?.show()
                        activity?.findViewById<View>(R.id.tv_audio_none)?.hide()
                        if (this.audios.size > 1) {
                            this.audios.sortWith { o1, o2 ->
                                compareValues(o2.time, o1.time)
                            }
                        }
                        audioAdapter?.also { adapter ->
                            if (isRecord) {
                                // The new row takes index 0 and pushes the others down, so the
                                // row of the loaded file is found again. The setter hands only a
                                // changed selection to the player; an unchanged 0 is handed here.
                                // A paused player is stopped first, as before a recording, so the
                                // new row's file is loaded and the play bar plays it.
                                if (audioPlayer.status == AudioPlayer.Status.STATUS_PAUSE) audioPlayer.stopPause()
                                adapter.currentPlay = this.audios.indexOfFirst { it.path == audioPlayer.currentPath }
                                if (adapter.currentSelected == 0) selectAudio(this.audios[0].path) else adapter.currentSelected = 0
                                adapter.notifyItemInserted(0)
                            } else {
                                // Not after a recording: the row holding the player's file is
                                // selected again, or -1 when that file is not in this note.
                                var currentSelected = -1
                                this.audios.forEach { item ->
                                    if (item.path == audioPlayer.currentPath) currentSelected =
                                        this.audios.indexOf(item)
                                }
                                adapter.currentSelected = currentSelected
                            }
                            // Every row is rebound so the selected and playing highlights match
                            // the new indices.
                            adapter.notifyItemRangeChanged(0, adapter.itemCount)
                        }
                    } else {
                        audioListView?.hide()
                        activity?.findViewById<View>(R.id.tv_audio_none)?.show()
                    }
                }
            }
        }
    }

    /**
     * Picking a row shows and sizes the play bar unless a recording runs. The file is loaded into
     * the player only when the player is neither playing nor paused and nothing is recording, so
     * picking another row during playback does not switch the track.
     */
    fun selectAudio(path: String?) {
        if (path != null) {
            if (llPlay?.visible() != true && audioRecorder.status != AudioRecorder.Status.STATUS_START) {
                llPlay?.show()
                llPlay?.startAnimation(aniIn)
                initPlayerWidth()
                svAddTickRecording?.hide()
                tvRecordDuration?.run {
                    text = "00:00"
                    hide()
                }
            }
        }
        if (audioPlayer.status != AudioPlayer.Status.STATUS_START && audioPlayer.status != AudioPlayer.Status.STATUS_PAUSE && audioRecorder.status != AudioRecorder.Status.STATUS_START) {
            audioPlayer.initMediaPlayer(path)
        }
    }

    /**
     * visible is the list's current state: true hides it at once. false or null hides the history
     * panel, takes the activated panel as currentManager and slides the list in 180 ms later.
     */
    fun setAudioListLayout(visible: Boolean?) {
        clearFocus()
        if (visible == true) {
            audioListLayout?.visibility = View.GONE
            audioListLayout?.startAnimation(aniOut)
        } else {
            activity?.hideHistoryLayout()
            currentManager = BaseActivity.getActivatedPanelManager()
            Utils.runInUIThread(180) {
                audioListLayout?.visibility = View.VISIBLE
                audioListLayout?.startAnimation(aniIn)
            }
        }
    }

    /**
     * Shows a chosen folder with the inner-storage label in place of ROOT_DIR, e.g. ROOT_DIR +
     * "/Music" becomes label + "/Music". replace swaps every occurrence, not only the prefix.
     * Other paths are shown as given.
     */
    fun setExportPath(path: String) {
        if (path.startsWith(PadActivity.ROOT_DIR)) {
            etPath?.setText(
                path.replace(
                    PadActivity.ROOT_DIR,
                    context?.resources?.getString(R.string.inner_storage).toString(),
                    false
                )
            )
        } else {
            etPath?.setText(path)
        }
    }

    /**
     * Opens the panel. The activity's more and history windows close, and the page layout toggles
     * when it is shown and preview is not fixed. The list reloads, the panel slides in if hidden,
     * and the player reopens if a file is playing or paused. The last call toggles the list.
     */
    fun showAudio() {
        activity?.run {
            hideMoreWindow()
            hideHistoryLayout()
            if (notePageLayout.visible() && !NoteBaseActivity.mUserData!!.isFixedPreview) {
                pageButtonClicked()
            }
        }
        clearFocus()
        loadAudios()
        audioLayout?.let {
            if (it.visibility != View.VISIBLE) {
                it.show()
                it.startAnimation(aniIn)
                if (audioPlayer.status == AudioPlayer.Status.STATUS_START || audioPlayer.status == AudioPlayer.Status.STATUS_PAUSE) {
                    showAudioPlayLayout()
                }
            }
        }
        setAudioListLayout(audioListLayout?.visibility == View.VISIBLE)
    }

    /**
     * Acts only while recording. It stops the recorder and the clock and restores the button
     * label. It refreshes the list of the recorder's own panel when that note is still open in
     * some panel, and of the activated panel otherwise. initFlags then saves the marks; it runs
     * after the recorder stops because it reads the recording's start and end times and zeroes
     * them.
     */
    fun stopRecord() {
        val instance = AudioRecorder.getInstance()
        // 还在录音，执行结束逻辑
        if (instance.status == AudioRecorder.Status.STATUS_START) {
            instance.stopRecord()
            // 停止录音计时
            timer?.cancel()
            timer = null
            addAudio?.setTextColor(context!!.getColor(R.color.wx_text_color))
            addAudio?.setText(R.string.audio_start)
            val recordingPaths = ArrayList<String?>()
            BaseActivity.getPanelManagers().forEach { manager ->
                recordingPaths.add(manager.notePath)
            }
            // 刷新音频列表
            if (recordingPaths.contains(instance.notePath)) {
                refreshAudioList(instance.manager, true)
            } else {
                refreshAudioList(BaseActivity.getActivatedPanelManager(), false)
            }
            // 加载音频标签
            initFlags()
            toast(context?.resources?.getString(R.string.stop_record)!! + ":" + instance.noteName)
        }
    }

    /**
     * Expose the bound views and adapter inside the module; each is null until initView has bound
     * the views.
     */
    internal fun getAudioPlayLayout() = audioPlayLayout

    internal fun getAudioListView() = audioListView

    internal fun getAudioAdapter() = audioAdapter

    internal fun getSvPlay() = svPlay

    internal fun getTvSpeed() = tvSpeed

    internal fun getTvDuration() = tvDuration

    internal fun getTvStartTime() = tvStartTime

    internal fun getSeekBar() = seekBar

    internal fun getSvAddTick() = svAddTick

    internal fun getSvAddTickRecording() = svAddTickRecording

    /**
     * When a recorder material on the panel is clicked, its file is loaded into the player unless
     * a recording runs. Activation and deletion events are ignored.
     */
    val multiMediaEventListener: MediaEventListener = object : MediaEventListener {
        override fun onActivated(panelManager: PanelManager, material: Material) {
        }

        override fun onClicked(panelManager: PanelManager, material: Material) {
            if (material is com.obtenor.paint.drawable.AudioRecorder) {
                clearFocus()
                if (audioRecorder.status != AudioRecorder.Status.STATUS_START) {
                    audioPlayer.initMediaPlayer(material.audioPath)
                }
            }
        }

        override fun onDeleted(panelManager: PanelManager, material: Material) {
        }
    }

    companion object {

        /**
         * Request codes for the file selector (import) and the folder selector (export).
         */
        const val IMPORT_AUDIO = 55
        const val EXPORT_AUDIO = 66
        /**
         * Single shared instance, created on first access; the constructor is internal, so callers
         * outside the module use this.
         */
        val instance: AudioManager by lazy {
            AudioManager()
        }
        /**
         * Permissions requested when recording is started without RECORD_AUDIO.
         */
        private val PERMISSION_ALL = arrayOf(
            Manifest.permission.RECORD_AUDIO
        )
    }
}
