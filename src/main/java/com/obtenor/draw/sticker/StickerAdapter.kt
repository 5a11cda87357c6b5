/*
 * Shows sticker files and folders from a list of paths in a RecyclerView, with two selection
 * modes, drag reordering, dropping items into folders and saving the order to disk. Callers change
 * the list only through the notify* methods. Each of these edits stickerList, tells the
 * RecyclerView and calls saveOrder, which queues a write on one shared executor. In NORMAL mode
 * one item is tracked through currentPath and preHolder. In SELECTED mode, entered by long-press,
 * paths build up in selectedList. When mode is SAVE, long-press, moves, folder drops and taps on
 * non-folders do nothing.
 */
package com.obtenor.draw.sticker

import com.obtenor.draw.dialog.StickerDialog
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.drag.ItemTouchHelperAdapter
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.BitmapLoader
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show

import java.io.File
import java.util.Collections
import java.util.concurrent.Executors

/**
 * The list passed in is kept by reference, so every edit here also changes the caller's list.
 */
class StickerAdapter(val manager: PanelManager, private val context: Context, list: MutableList<String>) :
    RecyclerView.Adapter<StickerAdapter.ViewHolder>(), ItemTouchHelperAdapter {

    interface OnItemClickListener {
        fun onItemClicked(position: Int, path: String)
        fun onLongClicked(position: Int, path: String)
        fun onSelected(path: String)
    }

    enum class Mode {
        NORMAL,
        SELECTED,
    }

    var mode: StickerDialog.Mode = StickerDialog.Mode.ADD
    private var stickerList: MutableList<String> = list
    private var preHolder: ViewHolder? = null
    private var listener: OnItemClickListener? = null
    /**
     * Path of the single highlighted item in NORMAL mode, or the empty string when none is
     * highlighted.
     */
    var currentPath = ""
    var selectedList: ArrayList<String> = arrayListOf()

    private val resources: Resources = context.resources

    companion object {
        // Order files are written one at a time, in the order they were requested.
        private val orderWriter = Executors.newSingleThreadExecutor()
    }
    private var _selectedMode: Mode = Mode.NORMAL

    /**
     * Switching to SELECTED drops the NORMAL highlight path, so bindings made later in that mode
     * read only selectedList.
     */
    var selectedMode: Mode
        get() = _selectedMode
        set(value) {
            _selectedMode = value
            when (value) {
                Mode.NORMAL -> {
                }
                Mode.SELECTED -> {
                    currentPath = ""
                }
            }
        }

    /**
     * indexOf gives -1 for a path not in the list, and the range check turns that into null.
     */
    fun getIndex(path: String): Int? {
        val index = stickerList.indexOf(path)
        XLog.dbg("index = $index")
        return if (index in 0 until stickerList.size) index else null
    }

    override fun getItemCount(): Int {
        return stickerList.size
    }

    /**
     * Long-press is only offered while no multi-selection is in progress.
     */
    override fun isLongPassEnable(): Boolean {
        return selectedMode == Mode.NORMAL
    }

    /**
     * The default position 0 puts a new sticker at the top.
     */
    fun notifyInsert(path: String, currentDir: String, position: Int = 0) {
        stickerList.add(position, path)
        notifyItemInserted(position)
        saveOrder(currentDir)
    }

    /**
     * An out-of-range position is ignored without saving. The order is written to the new path's
     * parent directory, not to a directory passed in.
     */
    fun notifyItem(position: Int, path: String) {
        if (position < 0 || position >= stickerList.size) return
        stickerList[position] = path
        notifyItemChanged(position)
        File(path).parent?.let {
            saveOrder(it)
        }
    }

    /**
     * Clears and refills the same list object, so references the caller already holds see the new
     * order.
     */
    fun notifyOrder(list: ArrayList<String>, currentDir: String) {
        stickerList.clear()
        stickerList.addAll(list)
        notifyDataSetChanged()
        saveOrder(currentDir)
    }

    /**
     * A path that is not in the list changes nothing and writes nothing.
     */
    fun notifyRemoved(removePath: String, currentDir: String) {
        val removePos = stickerList.indexOf(removePath)
        if (removePos in 0 until stickerList.size) {
            stickerList.removeAt(removePos)
            notifyItemRemoved(removePos)
            saveOrder(currentDir)
        }
    }

    /**
     * Runs on long-press, which is why it reports onLongClicked. It enters SELECTED mode, clears
     * any earlier NORMAL highlight and starts selectedList with this path.
     */
    override fun onItemClicked(viewHolder: RecyclerView.ViewHolder) {
        if (mode == StickerDialog.Mode.SAVE) return
        selectedMode = Mode.SELECTED
        val position = viewHolder.adapterPosition
        val holder = viewHolder as ViewHolder
        val path = holder.path ?: return
        preHolder?.setSelect(false)
        holder.setSelect(true)
        currentPath = ""
        selectedList.add(path)

        listener?.onLongClicked(position, path)
    }

    /**
     * Adjacent swaps shift the items in between. Moving from 1 to 4 swaps (1,2), (2,3), (3,4): the
     * item at 1 ends at 4 and items 2 to 4 each move up one. The order is saved in the moved
     * item's directory.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (mode == StickerDialog.Mode.SAVE) return
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(stickerList, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(stickerList, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        File(stickerList[toPosition]).parent?.let {
            saveOrder(it)
        }
    }

    override fun onMovedToDir(from: Int, target: Int) {
        if (mode == StickerDialog.Mode.SAVE) return
        // from is moved into target.
        val targetFile = stickerList.getOrNull(target)?.let { File(it) }
        // The target is resolved before the background work starts, and the item is placed under
        // the target path with its own name.
        stickerList.getOrNull(from)?.let { pathExtra ->
            val fromFile = File(pathExtra)
            val fromToTarget = File(targetFile?.absolutePath, fromFile.name)
            val panelManager = BaseActivity.getActivatedPanelManager() ?: return

            // The panel is marked busy for the whole move, and the finally block clears the flag
            // even if the move throws.
            Utils.runInNewThread {
                panelManager.setBusy(true)
                try {
                    // A folder gets its destination directory made first. A file gets an empty
                    // destination file created before its contents are moved.
                    if (fromFile.isDirectory) {
                        fromToTarget.mkdirs()
                        FileUtils.moveDirectory(fromFile, fromToTarget)
                    } else {
                        fromToTarget.createNewFile()
                        FileUtils.moveFile(fromFile, fromToTarget)
                    }
                    // The item leaves the list and view only after the move returns without
                    // throwing. It is removed by path, and the view is told the index captured
                    // earlier.
                    Utils.runInUIThread {
                        stickerList.remove(pathExtra)
                        notifyItemRemoved(from)
                    }
                } finally {
                    panelManager.setBusy(false)
                }
            }
        }
    }

    /**
     * Stores only file names in the current list order, for example "/s/a.png" becomes "a.png".
     * The list of names is built on the calling thread, and only the file write runs in the
     * background, after any earlier write.
     */
    fun saveOrder(currentDir: String) {
        val list = ArrayList<String>()
        for (f in stickerList) {
            list.add(File(f).name)
        }
        orderWriter.execute {
            try {
                Utils.writeToFile("$currentDir/stickers.json", Utils.gsonToString(list))
            } catch (e: Exception) {
                XLog.error("saveOrder", e)
            }
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Clears the old image first, so a reused holder does not show the previous sticker while the
     * new one loads.
     */
    private fun showImage(holder: ViewHolder, path: String) {
        holder.preview?.setImageBitmap(null)
        val pos = holder.adapterPosition
        Utils.runInNewThread {
            // Checks before loading and again after it. If the holder has been rebound to another
            // position, its current position is rebound and any loaded bitmap is recycled.
            if (holder.adapterPosition != pos) {
                Utils.runInUIThread {
                    notifyItemChanged(holder.adapterPosition)
                }
                return@runInNewThread
            }
            val bitmap = BitmapLoader.load(manager, path, null)
            if (holder.adapterPosition != pos) {
                bitmap?.recycle()
                Utils.runInUIThread {
                    notifyItemChanged(holder.adapterPosition)
                }
                return@runInNewThread
            }
            Utils.runInUIThread {
                holder.preview?.setImageBitmap(bitmap)
                // The holder's previous bitmap is recycled only after the new one is shown. A null
                // load leaves the preview empty but keeps the old bitmap in holder.bitmap.
                if (bitmap != null) {
                    holder.bitmap?.let {
                        if (!it.isRecycled) {
                            it.recycle()
                        }
                    }
                    holder.bitmap = bitmap
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The holder's live adapterPosition is used rather than the position argument.
        stickerList.getOrNull(holder.adapterPosition)?.let { path ->
            holder.path = path
            val f = File(path)
            // A path whose file is gone is shown blank and cannot be tapped.
            if (!f.exists()) {
                holder.preview?.setImageBitmap(null)
                holder.itemView.setOnClickListener(null)
                return
            }
            if (f.isDirectory) {
                holder.preview?.hide()
                holder.folder?.show()
                holder.name.show()
                holder.name.text = FileUtils.getFileName(path)
            } else {
                holder.preview?.show()
                holder.folder?.hide()
                holder.name.hide()
                showImage(holder, path)
            }
            // Rebinding restores the highlight. In NORMAL mode it compares with currentPath and
            // remembers the holder in preHolder. In SELECTED mode it looks the path up in
            // selectedList.
            when (selectedMode) {
                Mode.NORMAL -> {
                    holder.setSelect(path == currentPath)
                    if (holder.itemView.isSelected) {
                        preHolder = holder
                    }
                }
                Mode.SELECTED -> {
                    holder.setSelect(selectedList.contains(path))
                }
            }

            val callback = View.OnClickListener {
                // In SAVE mode only folders respond to taps.
                if (mode == StickerDialog.Mode.SAVE && !File(path).isDirectory) {
                    return@OnClickListener
                }
                when (selectedMode) {
                    Mode.NORMAL -> {
                        if (holder != preHolder) {
                            preHolder?.setSelect(false)
                        }

                        // Tapping the highlighted item again turns it off. Inside setSelect(false)
                        // that clears currentPath and sends onSelected("") before this branch
                        // resets it again.
                        it.isSelected = !it.isSelected
                        holder.setSelect(it.isSelected)

                        if (it.isSelected) {
                            preHolder = holder
                            currentPath = path
                        } else {
                            preHolder = null
                            currentPath = ""
                        }

                        listener?.onItemClicked(holder.adapterPosition, path)
                    }
                    Mode.SELECTED -> {
                        it.isSelected = !it.isSelected
                        holder.setSelect(it.isSelected)
                        if (it.isSelected) {
                            // A path toggled on is appended and removed again when toggled off, so
                            // the list follows the visible highlights.
                            selectedList.add(path)
                        } else {
                            selectedList.remove(path)
                        }
                        listener?.onItemClicked(holder.adapterPosition, path)
                    }
                }
            }

            holder.itemView.setOnClickListener(callback)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.sticker_item_layout, parent, false)
        return ViewHolder(v)
    }

    /**
     * Inner class, so setSelect can read and clear the adapter's currentPath and reach its
     * listener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var path: String? = null
        var previewLayout: View? = itemView.findViewById(R.id.preview_layout)
        var preview: ImageView? = itemView.findViewById(R.id.sticker_item_preview)
        var folder: SvgView? = itemView.findViewById(R.id.sticker_folder)
        var select: SvgView? = null
        val name: TextView = itemView.findViewById(R.id.sticker_name)
        var bitmap: Bitmap? = null

        fun isSelected(): Boolean {
            return itemView.isSelected
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        fun setSelect(select: Boolean) {
            itemView.isSelected = select

            if (select) {
                previewLayout?.background = SkinManager.getThemeDrawable(context, R.drawable.sticker_border_color)
            } else {
                path?.let {
                    if (File(it).isDirectory) {
                        previewLayout?.setBackgroundColor(Color.TRANSPARENT)
                    } else {
                        previewLayout?.background = context.getDrawable(R.drawable.sticker_border)
                    }
                }
                if (path == currentPath) {
                    currentPath = ""
                    listener?.onSelected(currentPath)
                }
            }
        }
    }

    /**
     * Frees the bitmap kept by showImage when the view is recycled. The isRecycled check in
     * showImage avoids recycling it twice.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        val bitmap = holder.bitmap
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }
}
