/*
 * Feeds a RecyclerView grid whose first cell is an add button and whose remaining cells show the
 * paths in templates, each with a folder icon or a thumbnail. Adapter positions are list indices
 * plus one, so the notify calls add 1 to indices and the drag handlers subtract 1 from positions.
 * Most list changes are followed by saveOrder, which queues the current file names to the
 * templates.json of the folder being shown. currentPath and preHolder track the one selected item;
 * binding and both click paths update them. PDF and note thumbnails are cached as image files
 * named by the MD5 of the path and reused while newer than the source.
 */
package com.obtenor.draw.pdfmerge.template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.britefen.pdf.PdfPage
import com.britefen.pdf.PdfReader
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.drag.ItemTouchHelperAdapter
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors

// Position 0 is the "add" item; template items start at position 1.
class TemplateAdapter(val context: Context, val templates: MutableList<String>, var panelManager: PanelManager) : RecyclerView.Adapter<TemplateAdapter.ViewHolder>(), ItemTouchHelperAdapter {
    /**
     * Captured on attach so binding can size cells from the grid's measured width.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Directories are reported through onLongClicked and other files through onClicked, in both
     * click paths.
     */
    interface OnItemClickListener {
        fun onAddClicked()
        fun onClicked(position: Int, path: String)
        fun onLongClicked(position: Int, path: String)
        /**
         * Called after a move into a folder finishes, from the worker thread that did the move.
         */
        fun onMoveToDir(path: String)
    }

    private var listener: OnItemClickListener? = null

    /**
     * Holder currently shown as selected, or null; it is cleared or replaced as selection changes
     * and holders are rebound.
     */
    var preHolder: ViewHolder? = null

    /**
     * Path of the selected item; an empty string means nothing is selected.
     */
    var currentPath = ""

    companion object {
        // Order files are written one at a time, in the order they were requested.
        private val orderWriter = Executors.newSingleThreadExecutor()
    }

    /**
     * pos is a list index, so the cell appears at pos + 1; the default 0 puts the new path just
     * after the add cell.
     */
    fun notifyInsert(path: String, currentDir: String, pos: Int = 0) {
        templates.add(pos, path)
        notifyItemInserted(pos + 1)
        saveOrder(currentDir)
    }

    fun notifyOrder(list: ArrayList<String>, currentDir: String) {
        templates.clear()
        templates.addAll(list)
        notifyDataSetChanged()
        saveOrder(currentDir)
    }

    /**
     * The old entry is located through currentPath, so this renames the selected item; a path with
     * no parent directory makes the !! throw.
     */
    fun notifyPathChanged(path: String) {
        val oldIndex = templates.indexOf(currentPath)
        if (0 <= oldIndex && oldIndex <templates.size) {
            templates[oldIndex] = path
            notifyItemChanged(oldIndex + 1)
            val currentDir = File(path).parent!!
            saveOrder(currentDir)
        }
    }

    /**
     * When the path is not in the list, the whole grid is refreshed and the order file is left as
     * it is.
     */
    fun notifyRemoved(removePath: String, currentDir: String) {
        val removeIndex = templates.indexOf(removePath)
        if (0 <= removeIndex && removeIndex < templates.size) {
            templates.removeAt(removeIndex)
            notifyItemRemoved(removeIndex + 1)
            saveOrder(currentDir)
        } else {
            notifyDataSetChanged()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * adapterPosition already counts the add cell, so pos is reported as is; tapping the holder
     * that is already selected does nothing.
     */
    override fun onItemClicked(viewHolder: RecyclerView.ViewHolder) {
        val pos = viewHolder.adapterPosition
        val holder = viewHolder as ViewHolder
        if (holder == preHolder) return
        val path = holder.path
        if (File(path).isDirectory) {
            preHolder?.selectMode(false)
            holder.selectMode(true)
            currentPath = holder.path
            preHolder = holder
            listener?.onLongClicked(pos, path)
        } else {
            preHolder?.selectMode(false)
            holder.selectMode(true)
            currentPath = holder.path
            preHolder = holder
            listener?.onClicked(pos, path)
        }
    }

    /**
     * Returning on toPosition 0 keeps the add cell first. Example: dragging from 1 to 3 gives list
     * indices 0 to 2, and swapping (0,1) then (1,2) carries the item to index 2 while the others
     * shift up by one.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (toPosition == 0) return
        val from = fromPosition - 1
        val to = toPosition - 1
        if (fromPosition < toPosition) {
            for (index in from ..< to) {
                Collections.swap(templates, index, index + 1)
            }
        } else {
            for (index in from downTo to + 1) {
                Collections.swap(templates, index, index - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        // The order file is written to the folder holding the moved item.
        val currentDir = File(templates[to]).parent ?: return
        saveOrder(currentDir)
    }

    /**
     * Dropping onto a cell moves the dragged entry into the path at that cell; positions outside
     * the list end the call early.
     */
    override fun onMovedToDir(fromPosition: Int, toPosition: Int) {
        val toDir = templates.getOrNull(toPosition - 1)?.let { File(it) } ?: return
        val fromPath = templates.getOrNull(fromPosition - 1) ?: return
        val from = File(fromPath)
        // The default background template is refused with a failure toast and never moved.
        if (fromPath == PanelManager.TEMPLATE_DIR + context.resources.getString(R.string.bg_default)) {
            PopToast.showAuto(context, R.string.failed)
            return
        }
        val to = File(toDir?.absolutePath, from.name)
        val panel = BaseActivity.getActivatedPanelManager() ?: return

        Utils.runInNewThread {
            // The panel is marked busy for the whole move, and finally clears the flag even when a
            // move throws.
            panel.setBusy(true)
            try {
                // Folders are moved as a tree, PDFs and images as single files, and anything else
                // is treated as a note and moved by the note file manager into the target folder.
                if (from.isDirectory) {
                    to.mkdirs()
                    FileUtils.moveDirectory(from, to)
                } else if (fromPath.endsWith(".pdf") || Utils.isImageFile(fromPath)) {
                    to.createNewFile()
                    FileUtils.moveFile(from, to)
                } else {
                    panel.noteFileManager.moveNoteFile(from.absolutePath, toDir!!.absolutePath)
                }
                // The list entry is removed by path and the cell by its adapter position; no order
                // file is written here.
                Utils.runInUIThread {
                    templates.remove(fromPath)
                    notifyItemRemoved(fromPosition)
                }
                listener?.onMoveToDir(fromPath)
            } finally {
                panel.setBusy(false)
            }
        }
    }

    /**
     * Only file names are stored, in list order. The names are collected on the calling thread
     * before the write starts, so later list changes do not affect this save. Writes run one at
     * a time, in call order.
     */
    fun saveOrder(currentDir: String) {
        val orderList = ArrayList<String>()
        templates.forEach {
            val file = File(it)
            orderList.add(file.name)
        }
        // A failed serialization or write is only logged, so the list on screen is unaffected.
        orderWriter.execute {
            try {
                val orderJson = Utils.gsonToString(orderList)
                Utils.writeToFile("$currentDir/templates.json", orderJson)
            } catch (e: Exception) {
                XLog.error("saveOrder", e)
            }
        }
    }

    fun setOnClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Both Glide caches are skipped, so a thumbnail rewritten at the same path is read again from
     * disk; posting to the UI thread lets worker threads call this.
     */
    fun showPicture(view: ImageView?, path: String) {
        view ?: return
        Utils.runInUIThread {
            Glide.with(context).load(path).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(view)
        }
    }

    private fun showTemplate(holder: ViewHolder, templatePath: String) {
        try {
            // The path is stored first so background work can check whether this holder has since
            // been bound to another item.
            holder.path = templatePath
            val templateFile = File(templatePath)
            // For a missing file the holder keeps whatever visibility and text it had before.
            if (!templateFile.exists()) return
            val fileName = templateFile.name
            if (templateFile.isDirectory) {
                holder.folder?.show()
                holder.image?.hide()
            } else {
                holder.folder?.hide()
                holder.image?.show()
            }
            // Directories replace this name with their plain file name just below.
            holder.name?.text = panelManager.getTemplateName(templatePath)
            if (Utils.isImageFile(templatePath)) {
                showPicture(holder.image, templatePath)
            } else if (templateFile.isDirectory) {
                holder.name?.text = templateFile.name
            } else if (fileName.endsWith(".pdf")) {
                holder.cacheName = Utils.getMD5(templatePath)
                holder.cachePath = BaseActivity.NOTE_THUMB + holder.cacheName
                val cachePath = holder.cachePath
                // Render the first PDF page into a cached thumbnail off the UI thread
                Utils.runInNewThread {
                    val holderThumbFile = File(cachePath)
                    // A cached thumbnail is reused only when it was written after the PDF was last
                    // modified.
                    if (holderThumbFile.exists()
                        && holderThumbFile.lastModified() > templateFile.lastModified()
                    ) {
                        // Checking holder.path keeps a recycled holder from showing the thumbnail
                        // of an item it no longer displays.
                        if (holder.path == templatePath) showPicture(holder.image, cachePath)
                    } else {
                        val reader = PdfReader.open(templatePath)
                        try {
                            val page: PdfPage = reader.getPage(0) ?: return@runInNewThread
                            val w = page.width
                            val h = page.height
                            val holderWidth = context.resources.getDimension(R.dimen.preview_image_bg_height)
                            val holderHeight = context.resources.getDimension(R.dimen.preview_image_width)
                            // Scales the page size onto the bitmap size: a 600 by 800 page drawn
                            // into a 300 by 400 bitmap gets a scale of 0.5 on both axes.
                            val matrix = Matrix().apply { setScale(holderWidth / w, holderHeight / h) }
                            val bitmap = Bitmap.createBitmap(holderWidth.toInt(), holderHeight.toInt(), Bitmap.Config.ARGB_8888)
                            // The bitmap starts transparent, so it is filled white before the page
                            // is rendered onto it.
                            Canvas(bitmap).drawColor(Color.WHITE)
                            page.render(bitmap, null, matrix, false)
                            reader.releasePage(page)
                            if (BitmapUtils.saveBitmapToFile(bitmap, cachePath) ) {
                                if (holder.path == templatePath) showPicture(holder.image, cachePath)
                                bitmap.recycle()
                            }
                        } finally {
                            // Runs also when the page is null and the thread returns early.
                            reader.close()
                        }
                    }
                }
            } else {
                // Notes use the same MD5-named cache, but this branch runs on the thread that is
                // binding rather than a new one.
                holder.cacheName = Utils.getMD5(templatePath)
                holder.cachePath = BaseActivity.NOTE_THUMB + holder.cacheName
                val holderThumbFile = File(holder.cachePath)
                if (holderThumbFile.exists()
                    && holderThumbFile.lastModified() > templateFile.lastModified()
                ) {
                    showPicture(holder.image, holder.cachePath)
                } else {
                    // The note preview is drawn assuming an A4-sized page.
                    val w = NoteInfo.A4_Page.width
                    val h = NoteInfo.A4_Page.height
                    holder.bitmap = panelManager.getNotePreview(
                        templateFile.absolutePath, holder.bitmap,
                        context.resources.getDimensionPixelOffset(R.dimen.preview_image_height),
                        context.resources.getDimensionPixelOffset(R.dimen.preview_image_width),
                        w, h
                    )
                    // The bitmap is shown from the saved file, then recycled and dropped from the
                    // holder.
                    if (BitmapUtils.saveBitmapToFile(holder.bitmap, holder.cachePath)) {
                        showPicture(holder.image, holder.cachePath)
                        holder.bitmap?.recycle()
                        holder.bitmap = null
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure only leaves this cell without its thumbnail; binding goes on.
            e.printStackTrace()
        }
    }

    /**
     * One extra cell for the add button.
     */
    override fun getItemCount() = templates.size + 1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        recyclerView?.let {
            val defXPadding = context.resources.getDimensionPixelSize(R.dimen.default_padding_x2)
            val defaultHeight = context.resources.getDimensionPixelSize(R.dimen.page_temp_height)
            val defaultWidth = context.resources.getDimensionPixelSize(R.dimen.page_temp_width)
            // Four columns with five gaps: a 1000 px wide grid with 20 px padding gives (1000 -
            // 100) / 4 = 225 px.
            val width = (it.width -  defXPadding * 5) / 4
            holder.layout?.layoutParams?.apply {
                val w = width
                // Keeps a 112.5 to 150 width to height ratio, so 225 px wide gives 300 px high;
                // once that reaches the default height both sides fall back to the default size.
                val h = (w.toDouble() / 112.5 * 150.0).toInt()
                this.width = w
                this.height = h
                if (this.height >= defaultHeight) {
                    this.height = defaultHeight
                    this.width = defaultWidth
                }
                holder.layout?.layoutParams = this
            }
        }
        // Reads adapterPosition instead of the position parameter.
        if (holder.adapterPosition == 0) {
            holder.image?.hide()
            holder.folder?.show()
            holder.folder?.background = SkinManager.getThemeDrawable(context, R.drawable.dashed_box_bg)
            holder.folder?.setVectorDrawable(R.drawable.ic_add_definition_bg_normal)
            holder.name?.hide()
            // The add cell gets the literal path "null", which later compares against currentPath.
            holder.path = "null"
            holder.itemView.setOnClickListener {
                listener?.onAddClicked()

            }
            // Taps on the folder icon are forwarded to the cell's own click handler.
            holder.folder?.setOnClickListener {
                holder.itemView.performClick()
            }
        } else {
            holder.image?.show()
            holder.name?.show()
            // Template cells swap the add cell's dashed background and icon back to the normal
            // ones, since holders are reused.
            holder.folder?.background = SkinManager.getThemeDrawable(context, R.drawable.template_item_bg)
            holder.folder?.setVectorDrawable(R.drawable.ic_folder_cover0)
            val templatePath = templates[holder.adapterPosition - 1]
            showTemplate(holder, templatePath)
            holder.itemView.setOnClickListener {
                val templateFile = File(templatePath)
                // Tapping a file moves the selection to it or, if it is already the selected
                // holder, toggles it off and clears currentPath and preHolder; tapping a directory
                // leaves selection as it is.
                if (!templateFile.isDirectory) {
                    if (holder != preHolder) {
                        preHolder?.selectMode(false)
                        holder.selectMode(true)
                        currentPath = holder.path
                        preHolder = holder
                    } else {
                        holder.selectMode(!holder.isSelect)
                        if (holder.isSelect) {
                            currentPath = holder.path
                        } else {
                            currentPath = ""
                            preHolder = null
                        }
                    }
                }
                if (templateFile.isDirectory) listener?.onLongClicked(holder.adapterPosition, templatePath)
                else listener?.onClicked(holder.adapterPosition, templatePath)
            }
        }
        // Holders are recycled, so selection is restored from currentPath on each bind, and
        // preHolder follows the holder that now shows it.
        holder.selectMode(holder.path == currentPath)
        if (holder.isSelect) {
            preHolder = holder
        } else if (preHolder == holder) {
            preHolder = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.template_item_layout, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * cacheName and cachePath are set per bind from the MD5 of the item's path.
         */
        var cacheName = ""
        var cachePath = ""
        var path = ""
        /**
         * Holds the note preview between drawing and saving; it is recycled and cleared after a
         * successful save.
         */
        var bitmap: Bitmap? = null
        var isSelect = false
        var layout: View? = itemView.findViewById(R.id.layout)
        var image: ImageView? = itemView.findViewById(R.id.image)
        var name: TextView? = itemView.findViewById(R.id.name)
        var folder: SvgView? = itemView.findViewById(R.id.sv_folder)
        init {
            // One drawable object is set as the background of both views; template cells later
            // give the folder view its own.
            val commonBg = SkinManager.getThemeDrawable(context, R.drawable.template_item_bg)
            commonBg?.apply {
                image?.background = this
                folder?.background = this
            }
        }

        /**
         * Selection is shown through the views' activated state, which state-list backgrounds can
         * respond to.
         */
        fun selectMode(isSelect: Boolean) {
            this.isSelect = isSelect
            image?.isActivated = isSelect
            folder?.isActivated = isSelect
        }
    }
}
