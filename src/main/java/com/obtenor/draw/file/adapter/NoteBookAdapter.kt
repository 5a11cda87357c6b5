/*
 * Binds a list of file-system paths to bookshelf tiles in a RecyclerView, where a directory
 * becomes a folder tile and any other path becomes a note tile with its cover or thumbnail, date,
 * favorite flag and sync icon. onBindViewHolder fills sizes, names and dates directly, then hands
 * cover loading to background blocks: showFolderCover for directories, and setNoteCover (which may
 * fall through to showPicture) for notes. Those blocks only touch a ViewHolder if its adapter
 * position and the item count still match the values captured at bind time, because the holder may
 * have been recycled meanwhile. Renaming, copy/move/paste, cover change, delete and details are
 * sent to the hosting BookshelfActivity, and taps go to the registered OnItemClickListener. Shared
 * state includes mode, scale, singleCopyPath and the synchronized loadingPath list that stops two
 * preview renders of one note from running together.
 */
package com.obtenor.draw.file.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.BoardManager
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.gson.NoteCover
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPathView
import com.xujiaji.happybubble.BubbleDialog
import com.richpath.richpathanimator.AnimationBuilder
import com.richpath.richpathanimator.RichPathAnimator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * list holds the paths shown in order and selections holds the paths drawn as checked in selection
 * mode; context is cast to BookshelfActivity, NoteBaseActivity and AppCompatActivity in the
 * dialog, rename and hint code, so it must be an activity of those types.
 */
class NoteBookAdapter(private val context: Context,
                      private val boardManager: BoardManager,
                      list: List<String>, private val layoutId: Int,
                      private val selections: List<String>) : RecyclerView.Adapter<NoteBookAdapter.ViewHolder>() {

    /**
     * Each callback receives the index of the holder's current path, found with indexOf at tap
     * time, so the index is -1 when that path is no longer in the list, for example after a rename
     * changed holder.path.
     */
    interface OnItemClickListener {
        fun onItemClicked(index: Int, path: String)
        fun onSelectClick(index: Int, path: String)
        fun onFavorClick(index: Int, path: String)
    }

    /**
     * Stored when attached; setHolderSelectMode and updateScale use it to reach visible holders,
     * and while it is null updateScale just notifies every item.
     */
    var recyclerView: RecyclerView? = null
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on any tile's name field, as set by
     * the touch listener in onBindViewHolder.
     */
    var touchingNoteName = false
    /**
     * The EditText that last gained focus for renaming, either a tile name or the detail dialog's
     * name field; losing focus does not clear it.
     */
    var edtingNoteName: EditText? = null

    /**
     * Path chosen with Copy or Move in a detail dialog; it outlives the dialog so that the next
     * dialog opened shows Paste, and an empty string means nothing is pending.
     */
    var singleCopyPath: String = ""
    /**
     * True when Copy was tapped, false when Move was tapped; passed along with singleCopyPath to
     * both singleCopyOrMove and notePaste.
     */
    private var fileOperationCopy: Boolean = true

    enum class Mode {
        normal,
        selection
    }
    /**
     * In selection mode tiles get the check icon, rename and the detail button are disabled, and
     * taps go to onSelectClick; setting it does not rebind, so callers follow with
     * setHolderSelectMode or a notify.
     */
    var mode = Mode.normal
        set(value) {
            field = value
        }
    private var showFavor: Boolean = true
    /**
     * Multiplies bookWidth and bookHeight for every tile; with a 128 px book width and scale 0.75
     * a tile is 96 px wide.
     */
    var scale : Float = 1.0f
    /**
     * Incremented when each thumbnail job starts and decremented in its finally block, so it
     * counts jobs in progress.
     */
    private var backgroundThreadCount = 0
    private val backgroundThreadDelay = if (backgroundThreadCount <= 3) 0 else backgroundThreadCount * 200
    /**
     * Note paths whose preview is being rendered; every read and write goes through
     * synchronized(loadingPath) because jobs run concurrently.
     */
    private val loadingPath = ArrayList<String>()
    /**
     * These defaults are replaced in init: the book size from dimension resources and the cover
     * size from 169 by 224 dp converted to pixels.
     */
    private var bookWidth: Int = 128
    private var bookHeight: Int = 180
    /**
     * Target pixel size for downscaling large PNG covers in showFolderCover and setNoteCover.
     */
    private var coverWidth: Int = 169
    private var coverHeight: Int = 224
    private var notes: List<String>? = list

    init {
        bookHeight = context.resources.getDimensionPixelOffset(R.dimen.note_book_height)
        bookWidth = context.resources.getDimensionPixelOffset(R.dimen.note_book_width)
        coverWidth = Utils.dpiTopixel(context, 169)
        coverHeight = Utils.dpiTopixel(context, 224)
    }

    override fun getItemCount(): Int {
        return notes?.size ?: 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    fun showFavorView(show: Boolean) {
        showFavor = show
    }

    fun setHolderSelectMode(select: Boolean) {
        // The count is taken before the 100 ms delay; visible holders are restyled in place, while
        // positions with no holder are notified so they rebind through onBindViewHolder, which
        // applies the current mode. Entering selection calls selectMode(false), so every visible
        // tile starts unchecked whatever selections holds.
        val count = itemCount
        recyclerView?.apply {
            stopScroll()
            Utils.runInUIThread(100) {
                if (count > 0) {
                    for (i in 0 until count) {
                        val vh = findViewHolderForAdapterPosition(i)
                        if (vh == null) {
                            notifyItemChanged(i)
                        } else {
                            val holder = vh as ViewHolder
                            if (select) {
                                holder.selectMode(false)
                            } else {
                                holder.normalMode()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the current scale to visible holders without rebinding, using the same size rules as
     * onBindViewHolder; off-screen positions are notified instead.
     */
    fun updateScale() {
        val count = itemCount
        if (count > 0) {
            for (i in 0 until count) {
                val vh = recyclerView?.findViewHolderForAdapterPosition(i)
                if (vh == null) {
                    notifyItemChanged(i)
                } else {
                    val holder = vh as ViewHolder
                    val lp = vh.itemView.layoutParams
                    lp.width = (bookWidth * scale).toInt()
                    vh.itemView.layoutParams = lp

                    val lp2 = holder.itemLayout.layoutParams
                    lp2.width = (bookWidth * scale).toInt()
                    lp2.height = (bookHeight * scale).toInt()
                    holder.itemLayout.layoutParams = lp2

                    // The name size is the note_name_size dimension times 1.3, times 0.8 again
                    // below scale 1.0; a 20 px dimension gives 26 px, or 20.8 px at scale 0.9.
                    var size = context.resources.getDimensionPixelOffset(R.dimen.note_name_size) * 1.3f
                    if (scale < 1.0f) {
                        size *= 0.8f
                    }
                    holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
                }
            }
        }
    }

    /**
     * One tile; bitmap is the bitmap it currently shows, and any bitmap it replaces is handed to
     * recycleBitmap rather than recycled at once.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var name: EditText
        lateinit var noteDetail: SvgView

        lateinit var info: TextView
        lateinit var imageView: ImageView
        lateinit var cloudStatus: SvgView
        lateinit var select: SvgView
        lateinit var favor: ImageView
        lateinit var itemLayout: RelativeLayout
        lateinit var folderImage: SvgView
        lateinit var loading: RichPathView

        var bitmap: Bitmap? = null
        /**
         * cachePath and posistion are written on each bind; hasIllustCover is set by
         * showFolderCover from the folder's cover.json and read by normalMode and selectMode.
         */
        var cachePath = ""
        var path = ""
        var posistion = -1

        var hasIllustCover = false
        var animator: RichPathAnimator? = null
        var animatorBuilder: AnimationBuilder? = null

        init {
            name = itemView.findViewById(R.id.note_name)
            noteDetail = itemView.findViewById(R.id.note_detail)
            info = itemView.findViewById(R.id.info)
            imageView = itemView.findViewById(R.id.image)
            select = itemView.findViewById(R.id.select)
            favor = itemView.findViewById(R.id.favor)
            itemLayout = itemView.findViewById(R.id.note_item)
            folderImage = itemView.findViewById(R.id.folder)
            loading = itemView.findViewById(R.id.loading)
            cloudStatus = itemView.findViewById(R.id.cloud_status)
        }

        /**
         * Dropping the builder as well as cancelling makes the next showLoading build a fresh
         * animation.
         */
        fun hideLoading() {
            animator?.cancel()
            animatorBuilder = null
            loading.hide()
        }

        /**
         * The builder spins the first RichPath of the loading view 360 degrees per second with a
         * linear interpolator and 100000 repeats; it is built once and started again on each call,
         * and if the view has no path nothing spins.
         */
        fun showLoading() {
            loading.show()
            if (animatorBuilder == null) {
                loading.findFirstRichPath()?.let { path ->
                    animatorBuilder =
                        RichPathAnimator.animate(path)
                            .rotation(360f)
                            .duration(1000L)
                            .interpolator(LinearInterpolator())
                            .repeatCount(100000)
                }
            }
            animator = animatorBuilder?.start()
        }

        fun normalMode() {
            // The name is drawn in the theme color only when this tile's path equals the active
            // panel's note path.
            val panelManager = boardManager.getActivatedPanelManager()
            val notePath = panelManager?.notePath
            select.hide()
            select.isSelected = false
            itemLayout.run {
                isSelected = false
            }
            info.isActivated = false

            name.isEnabled = true
            noteDetail.isEnabled = true
            name.setTextColor(if (notePath?.equals(path) == true) {
                SkinManager.getThemeColor(context)
            } else {
                context.getColor(R.color.text_color)
            })
            info.setTextColor(context.getColor(R.color.date_text_color))
            // A directory with an illustration cover keeps its current background; one without
            // loses the shadow. A note loses it only when its cover name starts with 'c', and an
            // unreadable note info returns before any shadow change.
            if (File(path).isDirectory) {
                if (!hasIllustCover) {
                    showShadow(false)
                }
            } else {
                // if has illust. cover, hide shadow to show full cover
                val noteInfo = NoteFileHelper.readNoteInfo(path) ?: return
                val flag = noteInfo.cover.getOrNull(0) != 'c'
                showShadow(flag)
            }
        }

        /**
         * select is whether this tile is checked; the name and date take the theme color only when
         * checked.
         */
        fun selectMode(select: Boolean) {
            this.select.show()
            itemLayout.run {
                isSelected = select
            }
            info.run {
                isActivated = select
            }

            name.isEnabled = false
            noteDetail.isEnabled = false
            name.setTextColor(if (select) SkinManager.getThemeColor(context) else context.getColor(R.color.thin_text_color))
            info.setTextColor(if (select) SkinManager.getThemeColor(context) else context.getColor(R.color.date_text_color))

            this.select.setVectorDrawable(if (select) R.drawable.ic_more_selected else R.drawable.ic_more_select)

            // The shadow is chosen first, then overridden below: a note whose cover starts with
            // 'c' ends with no shadow even when checked, while an unchecked directory with no
            // illustration cover has none either.
            if (select) {
                showShadow(true)
            } else if (File(path).isDirectory && !hasIllustCover) {
                showShadow(false)
            } else {
                showShadow(true)
            }
            // if has illust. cover, hide shadow to show full cover
            val noteInfo = NoteFileHelper.readNoteInfo(path) ?: return
            if (noteInfo.cover.getOrNull(0) == 'c') {
                showShadow(false)
            }
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        fun showShadow(show: Boolean) {
            if (show) {
                if (itemLayout.isActivated || itemLayout.isSelected) {
                    itemLayout.background = SkinManager.getThemeDrawable(context, R.drawable.note_book_item_background)
                } else {
                    itemLayout.background = context.getDrawable(R.drawable.note_book_item_background)
                }
            } else {
                itemLayout.setBackgroundColor(0)
            }
        }

    }


    @SuppressLint("Range")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position check first
        if (position < 0 && position >= notes!!.size) {
            return
        }

        // The path is stored in the tag and the holder before any background work, since every
        // later block reads holder.path to find out whether the holder still shows this note.
        val path = notes!![position]

        val file = File(path)
        // A missing file returns here, so the holder keeps whatever it showed for its previous
        // path along with its old listeners.
        if (!file.exists()) {
            return
        }

        holder.itemView.tag = notes!![position]
        holder.path = path
        holder.posistion = position

        val lp = holder.itemView.layoutParams
        lp.width = (bookWidth * scale).toInt()
        holder.itemView.layoutParams = lp

        val lp2 = holder.itemLayout.layoutParams
        lp2.width = (bookWidth * scale).toInt()
        lp2.height = (bookHeight * scale).toInt()
        holder.itemLayout.layoutParams = lp2

        var size = context.resources.getDimensionPixelOffset(R.dimen.note_name_size) *1.3f

        // limit size when scale < 1.0f
        if (scale < 1.0f) {
            size *= 0.8f
        }
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)

        if (file.isDirectory) {
            showFolderCover(holder)
            holder.hideLoading()
            holder.favor.hide()
            holder.name.setText(file.name)
            val date = Date(file.lastModified())
            // In this pattern k is the hour from 1 to 24, so five past midnight shows as 24:05;
            // folders use dashes while notes use dots.
            val format = SimpleDateFormat("yyyy-MM-dd k:mm")
            holder.info.setText(format.format(date))
            holder.itemLayout.isSelected = false
            holder.cloudStatus.hide()
        } else {
            // show note cover, hide folder cover
            holder.imageView.show()
            holder.favor.show()
            holder.folderImage.hide()

            // An unreadable note info returns before the mode styling and listeners below are set,
            // so those stay as left by the previous bind.
            val noteInfo = NoteFileHelper.readNoteInfo(path) ?: return
            holder.name.setText(noteInfo.getName(path))
            // A note tile is marked selected only when it is the note open in the active panel.
            holder.itemLayout.isSelected = (PanelManager.isNotePath(path) && path == boardManager.getActivatedPanelManager()?.notePath)
            if (noteInfo.isCloudFile) {
                holder.info.setText(R.string.cloud_file)
            } else {
                // The stored date is read as epoch milliseconds; the same value decides below
                // whether the cached thumbnail is stale.
                val date = Date(noteInfo.date.toLong())
                val format = SimpleDateFormat("yyyy.MM.dd k:mm")
                holder.info.setText(format.format(date))
            }

            // cloud status
            if (NoteSyncHelper.isSyncEnabled()) {
                holder.cloudStatus.run {
                    show()
                    // lastSyncUSN 0 means the note never synced. With lastSyncUSN 10, a usn of 14
                    // or more shows waiting and 10 shows success, while any other usn hides the icon.
                    if (noteInfo.lastSyncUSN == 0L) {
                        setVectorDrawable(R.drawable.ic_sync_error)
                    } else if (noteInfo.usn > noteInfo.lastSyncUSN + 3) {
                        setVectorDrawable(R.drawable.ic_sync_waiting)
                    } else if (noteInfo.usn == noteInfo.lastSyncUSN) {
                        setVectorDrawable(R.drawable.ic_sync_success)
                    } else {
                        hide()
                    }
                }
            } else {
                holder.cloudStatus.hide()
            }

            holder.info.show()

            // favor
            if (showFavor) {
                holder.favor.show()
                holder.favor.isActivated = noteInfo.favor
            } else {
                holder.favor.hide()
            }

            // cache picture
            val cachePath = BaseActivity.NOTE_THUMB + Utils.getMD5(path)
            holder.cachePath = cachePath
            val cacheFile = File(cachePath)
            // cache maybe need to updated
            if (!cacheFile.exists() || cacheFile.lastModified() < noteInfo.date.toLong()) {
                holder.imageView.setImageBitmap(null)
                if (!noteInfo.isCloudFile) {
                    holder.imageView.hide()
                    holder.showLoading()
                }
            }

            // pos and size are checked inside the job; if the holder has been rebound or the list
            // length changed, the job stops without touching it.
            val pos = holder.adapterPosition
            val size = itemCount
            Utils.runInNewThread {
                var addedPath = false
                try {
                    backgroundThreadCount++
                    if (pos != holder.adapterPosition || size != itemCount) {
                        return@runInNewThread
                    }

                    // Any cover other than "none" goes to setNoteCover; for "none" with a fresh
                    // cache, setNoteCover reads the note again, finds "none" and calls
                    // showPicture, which loads the cached file.
                    if (noteInfo.cover != "none") {
                        setNoteCover(holder, cachePath,position ,path)
                        return@runInNewThread
                    }

                    if (cacheFile.exists() && cacheFile.lastModified() >= noteInfo.date.toLong()) {
                        setNoteCover(holder, cachePath,position ,path)
                        return@runInNewThread
                    }

                    // generate new preview for no cover file below
                    if (synchronized(loadingPath) { loadingPath.contains(path) }) {
                        return@runInNewThread
                    }

                    val panelManager = boardManager.getActivatedPanelManager() ?: return@runInNewThread

                    // The preview is rendered from an A4-sized page into the book size in pixels.
                    val preview = NoteInfo.A4_Page.width
                    val preview2 = NoteInfo.A4_Page.height
                    synchronized(loadingPath) { loadingPath.add(path) }
                    // addedPath lets the finally block remove only the entry this job added, not
                    // one belonging to a job that returned at the contains check.
                    addedPath = true

                    PanelUtils.cleanBitmap(holder.bitmap)

                    holder.bitmap = panelManager.getNotePreview(path, holder.bitmap, bookWidth,
                        bookHeight, preview, preview2)

                    val b = holder.bitmap
                    if (b == null) {
                        // preview generation failed
                        return@runInNewThread
                    }

                    // The preview is first saved to the cache file and then shown through
                    // setNoteCover, which reads it back from that file; the position is checked
                    // again because rendering may take long.
                    if (!b.isRecycled && BitmapUtils.saveBitmapToFile(b, cachePath)) {
                        if (pos != holder.adapterPosition || size != itemCount) {
                            return@runInNewThread
                        }
                        setNoteCover(holder, cachePath,position ,path)
                    }
                } catch (e: Exception) {
                    XLog.error("show picture", e)
                } finally {
                    if (addedPath) synchronized(loadingPath) { loadingPath.remove(path) }
                    backgroundThreadCount--
                }
            }
        }

        // Mode styling runs after the content so it can override the selected state and shadow set
        // above.
        if (mode == Mode.selection) {
            holder.selectMode(selections.contains(holder.path))
        } else {
            holder.normalMode()
        }

        // Listeners read holder.path at tap time rather than the bound path, so they follow a
        // rename that changed holder.path.
        holder.favor.setOnClickListener {
            notes?.run {
                val index = indexOf(holder.path)
                onItemClickListener?.onFavorClick(index, holder.path)
            }
        }

        holder.noteDetail.isEnabled = mode == Mode.normal
        // Each tap inflates a new detail view; DialogUtils builds the dialog around it with the
        // tapped view, and the dialog is shown only after all handlers are wired.
        holder.noteDetail.setOnClickListener {
            var dialog : Dialog
            val popView = LayoutInflater.from(context).inflate(R.layout.note_detail, null)
            (popView as ViewGroup).run {
                dialog = DialogUtils.showDialog(context as Activity, this, it, true, 0) {}

                val copyLayout = findViewById<LinearLayout>(R.id.note_copy_layout)
                val pasteLayout = findViewById<LinearLayout>(R.id.note_paste_layout)

                val nameEdit = findViewById<EditText>(R.id.name)
                nameEdit?.setText(holder.name.text)

                nameEdit?.run {
                    // On focus loss a note path is renamed through the panel manager and its item
                    // rebound; any other path is renamed on disk to a sibling with the typed name,
                    // e.g. /a/Old typed as New becomes /a/New, unless the text is empty, unchanged
                    // or the target exists.
                    this.setOnFocusChangeListener { v, hasFocus ->
                        if (hasFocus) {
                            edtingNoteName = v as EditText
                        } else {
                            val text = this.text.toString()
                            if (PanelManager.isNotePath(holder.path)) {
                                val panelManager = boardManager.getActivatedPanelManager()
                                if (panelManager != null) {
                                    panelManager.setNoteName(holder.path, text)
                                    notifyItemChanged(holder.adapterPosition)
                                }
                            } else {
                                val f = File(holder.path)
                                if (!f.exists() || text == "" || f.name == text) {
                                    return@setOnFocusChangeListener
                                }
                                // check name repeat
                                val dstPath = f.parent + "/" + text
                                val dstF = File(dstPath)
                                if (dstF.exists()) {
                                    PopToast.showAuto(context, R.string.name_already_exists)
                                    this.setText(File(holder.path).name)
                                    PopToast.showAuto(context, R.string.rename_failed)
                                } else {
                                    val panelManager = boardManager.getActivatedPanelManager()

                                    if (panelManager == null) {
                                        return@setOnFocusChangeListener
                                    }

                                    // notify imediately, then perform file operation
                                    panelManager.setBusy(true)
                                    Utils.runInNewThread {
                                        if (!panelManager.noteFileManager.renameNote(holder.path, dstPath)) {
                                            Utils.runInUIThread {
                                                this.setText(File(holder.path).name)
                                                PopToast.showAuto(context, R.string.rename_failed)
                                                notifyItemChanged(holder.adapterPosition)
                                            }
                                        } else {
                                            Utils.runInUIThread {
                                                holder.path = dstPath
                                                holder.name.setText(text)
                                                (context as BookshelfActivity).notifyNode(f.absolutePath, dstPath)
                                            }
                                        }
                                        panelManager.setBusy(false)
                                    }
                                }
                            }
                            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        }
                    }

                    // Every editor action clears focus, which runs the rename logic in the focus
                    // listener above.
                    this.setOnEditorActionListener { v, _, event ->
                        v.clearFocus()
                        true
                    }
                }

                findViewById<SvgView>(R.id.clean)?.setOnClickListener {
                    nameEdit?.setText("")
                }

                (popView).findViewById<LinearLayout>(R.id.note_cover_layout)?.setOnClickListener {
                    (context as BookshelfActivity).changeCover(holder.adapterPosition)
                    dialog.dismiss()
                }

                (popView).findViewById<LinearLayout>(R.id.note_delete_layout)?.setOnClickListener {
                    (context as BookshelfActivity).deleteNotes(it, listOf(path))
                    dialog.dismiss()
                }

                // Shared by Copy and Move; the tapped view decides the operation, and Paste
                // becomes visible because singleCopyPath now holds this tile's bound path.
                val copyMoveClickListener = View.OnClickListener { view0 ->
                    singleCopyPath = path
                    fileOperationCopy = view0 == copyLayout
                    pasteLayout?.visibility = if (singleCopyPath != "") View.VISIBLE else View.GONE

                    (context as BookshelfActivity).singleCopyOrMove(singleCopyPath, fileOperationCopy)
                    showCopyMoveFileHint(pasteLayout)
                }
                copyLayout?.setOnClickListener(copyMoveClickListener)
                val moveLayout = findViewById<LinearLayout>(R.id.note_move_layout)
                moveLayout?.setOnClickListener(copyMoveClickListener)

                // Paste hands over only the single pending path and then clears it, so the next
                // dialog hides Paste again.
                pasteLayout?.setOnClickListener {
                    (context as BookshelfActivity).notePaste(arrayListOf(singleCopyPath), fileOperationCopy)
                    singleCopyPath = ""
                    dialog.dismiss()
                }

                // Sets Paste's visibility when the dialog opens, from whatever an earlier dialog
                // left pending.
                pasteLayout?.visibility = if (singleCopyPath == "") View.GONE else View.VISIBLE

                (popView).findViewById<LinearLayout>(R.id.note_details_layout)?.setOnClickListener {
                    (context as BookshelfActivity).showDetail(holder.adapterPosition)
                    dialog.dismiss()
                }
            }

            dialog.show()
        }

        // Taps on the tile body go to onSelectClick in selection mode and to onItemClicked
        // otherwise.
        holder.itemLayout.setOnClickListener {
            notes?.run {
                val index = indexOf(holder.path)
                if (mode == Mode.selection) {
                    onItemClickListener?.onSelectClick(index, holder.path)
                } else {
                    onItemClickListener?.onItemClicked(index, holder.path)
                }
            }
        }

        // Works like the dialog's rename but does not check that the file exists, shows plain
        // Toasts, and on a clash or failure rebinds the position captured at bind time.
        holder.name.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                edtingNoteName = v as EditText
            } else {
                val text = holder.name.text.toString()
                if (PanelManager.isNotePath(holder.path)) {
                    val panelManager = boardManager.getActivatedPanelManager()
                    panelManager?.setNoteName(holder.path, text)
                } else {
                    val f = File(holder.path)
                    if (text == "" || f.name == text) {
                        return@setOnFocusChangeListener
                    }
                    // check name repeat
                    val dstPath = f.parent + "/" + text
                    val dstF = File(dstPath)
                    if(dstF.exists()){
                        Toast.makeText(context, R.string.name_already_exists, Toast.LENGTH_SHORT).show()
                        holder.name.setText(File(holder.path).name)
                        Toast.makeText(context, R.string.rename_failed, Toast.LENGTH_SHORT).show()
                        notifyItemChanged(position)
                    } else {
                        val panelManager = boardManager.getActivatedPanelManager()
                        if (panelManager == null) {
                            return@setOnFocusChangeListener
                        }

                        // notify imediately, then perform file operation
                        panelManager.setBusy(true)
                        Utils.runInNewThread {
                            if (!panelManager.noteFileManager.renameNote(holder.path, dstPath)) {
                                Utils.runInUIThread {
                                    holder.name.setText(File(holder.path).name)
                                    Toast.makeText(context, R.string.rename_failed, Toast.LENGTH_SHORT).show()
                                    notifyItemChanged(position)
                                }
                            } else {
                                Utils.runInUIThread {
                                    holder.path = dstPath
                                    (context as BookshelfActivity).notifyNode(f.absolutePath, dstPath)
                                }
                            }
                            panelManager.setBusy(false)
                        }
                    }
                }

                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }

        // Only Done or Enter clears focus and ends the edit, yet every action is reported as
        // handled.
        holder.name.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                v.clearFocus()
            }
            true
        }

        // Returns false so the EditText still gets the touch for cursor placement and focus.
        holder.name.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchingNoteName =  true
                }
                MotionEvent.ACTION_UP -> {
                    touchingNoteName =  false
                }
                MotionEvent.ACTION_CANCEL -> {
                    touchingNoteName =  false
                }
            }
            false
        }
    }

    /**
     * The bubble hint appears at most once: after 500 ms the "guide_copy_note" counter is read,
     * and only while it is below 1 is the hint shown and the counter raised and committed.
     */
    fun showCopyMoveFileHint(view: View?) {
        Utils.runInUIThread(500) {
            val share = (context as NoteBaseActivity).sharedPreferences
            val showCount = share.getInt("guide_copy_note", 0)

            if (showCount < 1) {
                val contentView = TextView(context as BookshelfActivity)
                contentView.setTextColor(Color.BLACK)
                contentView.setText(R.string.copy_note_hint)
                val padding = (context as AppCompatActivity).resources.getDimensionPixelSize(R.dimen.default_padding_x4)
                contentView.setPaddingRelative(padding, 0, padding, 0)
                val bubbleDialog = BubbleDialog(context as BookshelfActivity)
                    .setBubbleContentView(contentView)
                    .setClickedView(view)
                bubbleDialog.setPosition(BubbleDialog.Position.BOTTOM)
                bubbleDialog.show()

                val edit = share.edit()
                edit.putInt("guide_copy_note", showCount + 1)
                edit.commit()
            }
        }
    }

    /**
     * The default folder icon is set at once; with a cover.json the file is parsed in a background
     * job, and the result is applied only if the holder's position and the item count still match.
     */
    private fun showFolderCover(holder: ViewHolder?) {
        if (holder == null) {
            return
        }
        val pos = holder.adapterPosition
        val size = itemCount

        holder.showShadow(false)

        val dir = File(holder.path)
        val coverFile = File(dir, "cover.json")
        holder.folderImage.setVectorDrawable(R.drawable.ic_folder_cover0)

        if (!coverFile.exists()) {
            holder.imageView.hide()
            holder.folderImage.show()
        } else {
            Utils.runInNewThread{
                val cover = Utils.stringToGson(Utils.readFromFile(coverFile.path), NoteCover::class.java)

                if (cover is NoteCover) {
                    var changed = false

                    // The stored notePath is rewritten when it differs from where the folder now
                    // is, and changed makes the JSON get written back at the end.
                    if (cover.notePath != holder.path) {
                        cover.notePath = holder.path
                        changed = true
                    }

                    var coverName = cover.cover
                    val coverColor= cover.color

                    holder.hasIllustCover = cover.isIllustCover

                    val coverPath = NoteCover.decodeCover(coverName)

                    if (coverPath is Int) {
                        // A cover name starting with 'c' is decoded as a bitmap resource and shown
                        // in the image view without a shadow.
                        if (coverName[0] == 'c') {
                            val bm = BitmapFactory.decodeResource(context.resources, coverPath)
                            // its a illustration
                            bm?.run {
                                Utils.runInUIThread {
                                    if (pos != holder.adapterPosition || size != itemCount) {
                                        return@runInUIThread
                                    }
                                    holder.run {
                                        imageView.show()
                                        folderImage.hide()
                                        holder.showShadow(false)
                                        hideLoading()
                                        bitmap?.run {
                                            if (!isRecycled) {
                                                recycleBitmap(this)
                                            }
                                        }
                                        bitmap = bm
                                        imageView.setImageBitmap(bitmap)
                                    }
                                }
                            }
                            return@runInNewThread
                        } else {
                            // vector drawable, get the color of color0
                            Utils.runInUIThread {
                                if (pos != holder.adapterPosition || size != itemCount) {
                                    return@runInUIThread
                                }
                                holder.run{
                                    if (hasIllustCover) {
                                        holder.showShadow(true)
                                    }
                                    folderImage.show()
                                    imageView.hide()
                                    folderImage.setVectorDrawable(coverPath)

                                    // A nonzero color fills path0 with it and path1 with the same
                                    // color desaturated by 0.3; with color 0 the icon's own path0
                                    // color is copied into the cover object.
                                    if (coverColor != 0) {
                                        folderImage.findRichPathByName("path0")?.setFillColor(coverColor)
                                        val color2 = Utils.addColorSaturation(coverColor, -0.3f)
                                        folderImage.findRichPathByName("path1")?.setFillColor(color2)
                                    } else {
                                        val colorFixed = folderImage.findRichPathByName("path0")?.fillColor
                                        cover.color = colorFixed!!
                                    }
                                }
                            }
                        }
                    } else if (coverPath is String) {
                        val srcFile = File(coverPath)
                        val coverPngFile = File(dir, "cover.png")
                        // When neither cover.png nor the source file exists, an empty cover.png is
                        // created, so coverName always ends up at cover.png unless the source
                        // alone exists.
                        if (!coverPngFile.exists() && !srcFile.exists()) {
                            coverPngFile.createNewFile()
                        }
                        coverName = if (coverPngFile.exists()) {
                            coverPngFile.absolutePath
                        } else {
                            coverPath
                        }

                        Utils.runInUIThread {
                            holder.showShadow(true)
                        }

                        Utils.runInNewThread(){
                            if (srcFile.absolutePath != coverPngFile.absolutePath) {
                                // 老版本文件需要转换为新版本
                                if (srcFile.exists() && !coverPngFile.exists()) {
                                    FileUtils.copyFile(srcFile, coverPngFile)
                                }

                                cover.cover = "/" + NoteInfo.COVER_FILE_NAME
                                val strCover = Utils.gsonToString(cover)
                                Utils.writeToFile(coverFile.path, strCover)
                            }

                            // load cover from png
                            val bm = BitmapUtils.getBitmapFromFile(coverName)

                            bm?.run {
                                var bitmap = this
                                // Large covers are downscaled and saved over cover.png; with a 338
                                // by 448 px target the limit is 340 times 450, or 153000 pixels,
                                // so a 400 by 500 image is scaled while a 338 by 448 one is kept.
                                if (width * height >= (coverWidth + 2) * (coverHeight + 2)) {
                                    bitmap = BitmapUtils.scaleBitmap(this, coverWidth, coverHeight)
                                    try {
                                        BitmapUtils.saveBitmapToPngFile(bitmap, coverPngFile.absolutePath)
                                    } catch (e: Exception) {
                                        // keep showing the scaled cover even if it could not be saved
                                    }
                                    this.recycle()
                                }

                                // If the holder was rebound while decoding, the job stops before
                                // showing the bitmap or storing it in the holder.
                                if (pos != holder.adapterPosition || size != itemCount) {
                                    return@runInNewThread
                                }

                                Utils.runInUIThread {
                                    holder.run {
                                        folderImage.hide()
                                        imageView.show()
                                        imageView.setImageBitmap(bitmap)
                                    }
                                }

                                // The previous bitmap is recycled only after a delay, since the
                                // image view may still be drawing it until the UI update above
                                // runs.
                                holder.bitmap?.run {
                                    if (!isRecycled) {
                                        recycleBitmap(this)
                                    }
                                }
                                holder.bitmap = bitmap
                            }?: Utils.runInUIThread {
                                holder.folderImage.hide()
                                holder.imageView.show()
                            }
                        }
                    }

                    // write json back since we changed cover entry
                    if (changed) {
                        val strCover = Utils.gsonToString(cover)
                        Utils.writeToFile(coverFile.absolutePath, strCover)
                    }
                }
            }
        }
    }


    /**
     * Called from the thumbnail job; it re-reads the note info and picks a resource bitmap, a
     * colored vector or a PNG file from the decoded cover, falling back to the cached thumbnail
     * when the cover is "none".
     */
    private fun setNoteCover(holder: ViewHolder, cachePath: String, position: Int, notePath: String) {
        Utils.runInUIThread {
            holder.showShadow(true)
        }

        val path = holder?.path ?: return

        val noteCover = NoteFileHelper.readNoteInfo(path) ?: return
        val pos = holder.adapterPosition
        val size = itemCount

        val coverPath = noteCover.cover

        if(coverPath == "none"){
            showPicture(holder, cachePath,position,notePath)
            return
        }

        val coverColor = noteCover.coverColor

        val coverObj = NoteCover.decodeCover(noteCover.noteCover)

        if (coverObj is Int) {
            // As with folders, a cover name starting with 'c' is a bitmap resource; here the
            // shadow follows whether the tile is selected.
            if (noteCover.noteCover[0] == 'c') {
                // its a illustration
                val bm = BitmapFactory.decodeResource(context.resources, coverObj)
                Utils.runInUIThread {
                    if (pos != holder.adapterPosition || size != itemCount) {
                        return@runInUIThread
                    }
                    holder.run {
                        imageView.show()
                        folderImage.hide()
                        holder.showShadow(holder.itemLayout.isSelected)
                        hideLoading()
                        imageView.setImageBitmap(bm)
                        bitmap?.run {
                            if (!isRecycled) {
                                recycleBitmap(this)
                            }
                        }
                        bitmap = bm
                    }
                }
            } else {
                // vector drawable, get the color of color0
                Utils.runInUIThread {
                    if (pos != holder.adapterPosition || size != itemCount) {
                        return@runInUIThread
                    }

                    holder.run{
                        imageView.hide()
                        folderImage.show()
                        hideLoading()
                        folderImage.setVectorDrawable(coverObj)

                        // Note vectors also have path00 and path11, colored like path0 and path1;
                        // with color 0 the icon keeps its own colors.
                        if (coverColor != 0) {
                            folderImage.findRichPathByName("path0")?.setFillColor(coverColor)
                            val color2 = Utils.addColorSaturation(coverColor, -0.3f)
                            folderImage.findRichPathByName("path1")?.setFillColor(color2)
                            folderImage.findRichPathByName("path00")?.setFillColor(coverColor)
                            folderImage.findRichPathByName("path11")?.setFillColor(color2)
                        }
                    }
                }
            }
        } else if (coverObj is String) {
            // png cover
            val bm = BitmapUtils.getBitmapFromFile(coverObj)

            var coverBitmap = bm
            bm?.run {
                // The limit here is (coverWidth + 1) times coverHeight; with a 338 by 448 px
                // target that is 151872 pixels, and the scaled bitmap is saved over the source PNG
                // so later loads skip this step.
                if (width * height > (coverWidth + 1) * coverHeight) {
                    coverBitmap = BitmapUtils.scaleBitmap(bm, coverWidth, coverHeight)
                    BitmapUtils.saveBitmapToPngFile(coverBitmap, coverObj)
                    recycle()
                }

                // A holder rebound during decoding makes the method return before anything is
                // posted or stored.
                if (pos != holder.adapterPosition) {
                    return
                }
                Utils.runInUIThread {
                    if (pos != holder.adapterPosition || size != itemCount) {
                        return@runInUIThread
                    }

                    holder.run{
                        imageView.show()
                        folderImage.hide()
                        hideLoading()
                        imageView.setImageBitmap(coverBitmap)
                    }
                }

                holder.run {
                    bitmap?.run {
                        if (!isRecycled) {
                            recycleBitmap(this)
                        }
                    }
                    bitmap = coverBitmap
                }
            }?: Utils.runInUIThread {
                holder.run {
                    imageView.show()
                    folderImage.hide()
                    holder.hideLoading()
                }
            }
        }
    }

    private fun showPicture(holder: ViewHolder?, cachePath: String, position: Int, notePath: String) {
        // A notePath that no longer matches holder.path means the holder was rebound, so the
        // cached thumbnail is not shown.
        context?: return
        cachePath?: return
        holder?: return

        val cacheF = BaseActivity.NOTE_THUMB + Utils.getMD5(holder.path)

        if(notePath != holder.path)
            return

        // Posting to the image view runs the update on the UI thread; a directory only loses its
        // spinner.
        holder.imageView.post(Runnable {
            if (File(holder.path).isDirectory) {
                holder.hideLoading()
                return@Runnable
            }
            holder.imageView.show()
            holder.hideLoading()
            // If the cache file cannot be decoded the spinner is already gone and the holder keeps
            // its previous bitmap.
            val bm = BitmapUtils.getBitmapFromFile(cachePath)
            bm?.run {
                holder.imageView.setImageBitmap(this)
            } ?: run {
                return@Runnable
            }

            holder.run{
                bitmap?.run {
                    if (!isRecycled) {
                        recycleBitmap(this)
                    }
                }
                bitmap = bm
                holder.cachePath = cachePath
            }
        })
    }

    // recycle the replaced bitmap after a delay
    private fun recycleBitmap(bitmap: Bitmap) {
        // Recycling happens 20000 ms later on a computation thread, and the isRecycled check means
        // a bitmap passed twice is recycled once.
        Utils.runInComputationThread(20000L) {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    @SuppressLint("ResourceType")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates the layout given to the constructor without attaching it, since RecyclerView
        // adds item views itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }
}
