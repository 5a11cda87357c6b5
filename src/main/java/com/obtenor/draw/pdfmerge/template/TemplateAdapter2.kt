/*
 * Backs a RecyclerView grid in which adapter position 0 is an "add" tile and every later position
 * n shows templates[n - 1], so each list index is the adapter position minus one. Binding picks a
 * thumbnail: images load directly, PDFs have their first page rendered on a worker thread into a
 * cached file named by the MD5 of the path, and other files get a note preview from panelManager.
 * Selection is shared through preHolder and currentPath and restored on every bind. Each insert,
 * reorder, rename, removal or drag writes the list's file names to templates.json in the affected
 * directory.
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
import com.britefen.pdf.PdfReader
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.drag.ItemTouchHelperAdapter
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.io.File
import java.util.Collections

class TemplateAdapter2(val context: Context, val templates: MutableList<String>, var panelManager: PanelManager) : RecyclerView.Adapter<TemplateAdapter2.ViewHolder>(), ItemTouchHelperAdapter {
    private var listener: OnItemClickListener? = null
    /**
     * The one holder drawn as selected; it is reset to null when a second tap deselects it.
     */
    var preHolder: TemplateAdapter2.ViewHolder? = null
    /**
     * Path of the selected item, or empty when nothing is selected; onBindViewHolder compares
     * against it so selection survives view recycling.
     */
    var currentPath = ""

    /**
     * path lets background work check that the holder still shows the same item; bitmap is handed
     * back to getNotePreview so it can be reused.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image = itemView.findViewById<ImageView>(R.id.image)
        var folder = itemView.findViewById<SvgView>(R.id.sv_folder)
        var name = itemView.findViewById<TextView>(R.id.name)
        var bitmap: Bitmap? = null
        var cacheName = ""
        var cachePath = ""
        var path = ""
        var isSelect = false
        /**
         * Setting activated on both views lets their state drawables show the selection whichever
         * view is visible.
         */
        fun selectMode(selected: Boolean) {
            isSelect = selected
            image?.isActivated = selected
            folder?.isActivated = selected
        }
    }

    private fun showTemplate(holder: ViewHolder, path: String) {

        try {
            // Assigned before any async work so the PDF thread can compare it later and skip
            // drawing into a holder that was rebound meanwhile.
            holder.path = path
            val file = File(path)
            // A missing file updates only path; visibility, name and image keep whatever the
            // previous bind left.
            if (!file.exists()) return
            val name = file.name
            if (file.isDirectory) {
                holder.folder?.show()
                holder.image?.hide()
            } else {
                holder.folder?.hide()
                holder.image?.show()
            }
            // Directories overwrite this with their plain file name below.
            holder.name?.text = panelManager.getTemplateName(path)
            when {
                Utils.isImageFile(path) -> {
                    showPicture(holder.image, path)
                }
                file.isDirectory -> {
                    holder.name?.text = file.name
                }
                name.endsWith(".pdf") -> {
                    // The cache file name depends only on the path, so the same file always maps
                    // to the same thumbnail.
                    holder.cacheName = Utils.getMD5(path)
                    holder.cachePath = BaseActivity.NOTE_THUMB + holder.cacheName
                    val cachePath = holder.cachePath
                    Utils.runInNewThread {
                        val cache = File(cachePath)
                        // The cache is reused only when newer than the source; a PDF edited after
                        // its thumbnail was written is rendered again.
                        if (cache.exists() && cache.lastModified() > file.lastModified()) {
                            if (holder.path == path) showPicture(holder.image, cachePath)
                        } else {
                            val pdfium = PdfReader.open(path)
                            try {
                            val page = pdfium.getPage(0)
                            if (page != null) {
                                val pdfX = page.width
                                val pdfY = page.height
                                val fixWidth = context.resources.getDimension(R.dimen.preview_image_bg_height)
                                val height = context.resources.getDimension(R.dimen.preview_image_width)
                                val m = Matrix()
                                // Each axis is scaled on its own, so aspect ratio is not kept; a
                                // 600x800 page into a 300x200 bitmap gives scales 0.5 and 0.25.
                                m.setScale(fixWidth / pdfX.toFloat(), height / pdfY.toFloat())
                                val bitmap = Bitmap.createBitmap(fixWidth.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(bitmap)
                                // Filling white first keeps transparent page areas from showing as
                                // black.
                                canvas.drawColor(Color.WHITE)
                                page.render(bitmap, null, m, false)
                                pdfium.releasePage(page)
                                if (BitmapUtils.saveBitmapToFile(bitmap, cachePath)) {
                                    if (holder.path == path) showPicture(holder.image, cachePath)
                                    bitmap.recycle()
                                }
                            }
                            } finally {
                                // The reader is closed in finally so it is released even when
                                // rendering throws.
                                pdfium.close()
                            }

                        }
                    }
                }
                else -> {
                    // Unlike the PDF branch, this path builds the preview synchronously on the
                    // calling thread.
                    holder.cacheName = Utils.getMD5(path)
                    holder.cachePath = BaseActivity.NOTE_THUMB + holder.cacheName
                    val cache = File(holder.cachePath)
                    if (cache.exists() && cache.lastModified() > file.lastModified()) {
                        showPicture(holder.image, holder.cachePath)
                    } else {
                        val pageWidth = NoteInfo.A4_Page.width
                        val pageHeight = NoteInfo.A4_Page.height
                        // The previous bitmap is passed in for reuse; after a successful save it
                        // is recycled and cleared so the next call does not receive a recycled
                        // bitmap.
                        holder.bitmap = panelManager.getNotePreview(file.absolutePath, holder.bitmap,
                            context.resources.getDimensionPixelOffset(R.dimen.preview_image_height),
                            context.resources.getDimensionPixelOffset(R.dimen.preview_image_width),
                            pageWidth, pageHeight)

                        if (BitmapUtils.saveBitmapToFile(holder.bitmap, holder.cachePath)) {
                            showPicture(holder.image, holder.cachePath)
                            holder.bitmap?.recycle()
                            holder.bitmap = null
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        // One extra slot for the add tile at position 0.
        return templates.size + 1
    }

    /**
     * position is a list index, so the inserted row appears at adapter position position + 1.
     */
    fun notifyInsert(path: String, currentDir: String, position: Int = 0) {
        templates.add(position, path)
        notifyItemInserted(position + 1)
        saveOrder(currentDir)
    }

    fun notifyOrder(paths: ArrayList<String>, currentDir: String) {
        templates.clear()
        templates.addAll(paths)
        notifyDataSetChanged()
        saveOrder(currentDir)
    }

    /**
     * Replaces the entry for currentPath, not for an argument, so the renamed item must be the
     * selected one; the order is saved in the new file's parent directory.
     */
    fun notifyPathChanged(pathname: String) {
        val path = this.currentPath
        val index = templates.indexOf(path)
        if (index < 0 || index >= templates.size) return
        templates[index] = pathname
        notifyItemChanged(index + 1)

        val newFile = File(pathname)
        val parent = newFile.parent
        saveOrder(parent!!)
    }

    fun notifyRemoved(removePath: String, currentDir: String) {
        val index = templates.indexOf(removePath)
        if (index < 0 || index >= templates.size) return
        templates.removeAt(index)
        notifyItemRemoved(index + 1)
        saveOrder(currentDir)
    }

    /**
     * Called by the drag helper; a repeat on the already selected holder is ignored. Directories
     * are reported through onLongClicked and files through onClicked, both after becoming the
     * selection.
     */
    override fun onItemClicked(viewHolder: RecyclerView.ViewHolder) {
        val position = viewHolder.adapterPosition
        val holder = viewHolder as ViewHolder
        if (holder == preHolder) return
        val path = holder.path
        val file = File(path)
        if (file.isDirectory) {
            preHolder?.selectMode(false)

            holder.selectMode(true)

            currentPath = holder.path
            preHolder = holder
            if (this.listener != null) this.listener!!.onLongClicked(position, path)
        } else {
            preHolder?.selectMode(false)

            holder.selectMode(true)
            currentPath = holder.path
            preHolder = holder
            if (this.listener != null) this.listener!!.onClicked(position, path)
        }
    }

    /**
     * Positions are adapter positions; dropping onto 0 is refused so the add tile stays first.
     * Moving 3 to 1 swaps list indexes (2,1) then (1,0), carrying the item from index 2 to index
     * 0.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (toPosition == 0) return
        if (fromPosition < toPosition) {
            for (i in fromPosition - 1 until toPosition - 1) {
                Collections.swap(templates, i, i + 1)
            }
        } else {
            for (i in fromPosition - 1 downTo toPosition - 1 + 1) {
                Collections.swap(templates, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        // save the new order of the directory
        val newTemplatePath = templates[toPosition - 1]
        val newFile = File(newTemplatePath)
        val parent = newFile.parent
        parent?.let {
            saveOrder(it)
        }
    }

    override fun onMovedToDir(srcPosition: Int, targetPosition: Int) {
        // The drop target must be a real list entry; this returns for the add tile or an
        // out-of-range position.
        val targetPath = templates.getOrNull(targetPosition - 1) ?: return
        var targetFile: File? = null
        targetPath?.let { targetFile = File(targetPath) }

        val srcPath = templates.getOrNull(srcPosition - 1)
        srcPath?.let {
            val srcFile = File(srcPath)
            //Move default cover is forbidden
            if (srcPath == PanelManager.TEMPLATE_DIR + context.resources.getString(R.string.bg_default)) {
                PopToast.showAuto(context, R.string.failed)
                return
            }

            // Destination keeps the source's name inside the target directory.
            val destFile = File(targetFile?.absolutePath, srcFile.name)
            val panelManager = BaseActivity.getActivatedPanelManager() ?: return
            Utils.runInNewThread {
                // The busy flag stays set for the whole move and is cleared in finally even if a
                // move throws.
                panelManager.setBusy(true)
                try {
                    when {
                        srcFile.isDirectory -> {
                            destFile.mkdirs()
                            FileUtils.moveDirectory(srcFile, destFile)
                        }
                        srcPath.endsWith(".pdf") || Utils.isImageFile(srcPath) -> {
                            destFile.createNewFile()
                            FileUtils.moveFile(srcFile, destFile)
                        }
                        else -> {
                            // Note files go through the note file manager, which is given the
                            // target directory rather than destFile.
                            panelManager.noteFileManager.moveNoteFile(srcFile.absolutePath, targetFile!!.absolutePath)
                        }
                    }

                    // The row is removed only when the move calls return without throwing.
                    // srcPosition is already an adapter position, so no +1 is needed here.
                    Utils.runInUIThread {
                        templates.remove(srcPath)
                        notifyItemRemoved(srcPosition)
                    }
                    // Called from the worker thread, not inside runInUIThread, and possibly before
                    // the row is removed.
                    listener?.onMoveToDir(srcPath)
                } finally {
                    panelManager.setBusy(false)
                }
            }
        }
    }

    /**
     * Names are gathered on the calling thread before the worker starts, so later list changes do
     * not affect what is written. Only file names are stored, as a JSON array, in that directory's
     * templates.json.
     */
    fun saveOrder(currentDir: String) {
        val paths = java.util.ArrayList<String>()
        for (path in templates) {
            paths.add(File(path).name)
        }
        Utils.runInNewThread {
            val orderFile = "$currentDir/templates.json"
            Utils.writeToFile(orderFile, Utils.gsonToString(paths))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateAdapter2.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.template_item_layout, parent, false)
        return ViewHolder(view)
    }

    fun setOnClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onClicked(position: Int, path: String)

        fun onAddClicked()

        fun onMoveToDir(path: String)

        fun onLongClicked(position: Int, path: String)
    }

    /**
     * Posts to the UI thread because PDF thumbnails call this from a worker. Memory and disk
     * caching are skipped so a regenerated thumbnail at the same path is not shown stale.
     */
    fun showPicture(imageView: ImageView?, path: String) {
        imageView?.let {
            Utils.runInUIThread {
                Glide.with(context).load(path)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Uses holder.adapterPosition rather than the position argument to pick between add tile
        // and template.
        if (holder.adapterPosition == 0) {
            holder.image?.hide()
            holder.folder?.show()
            holder.folder?.setVectorDrawable(R.drawable.ic_add_definition_bg_normal)
            holder.name?.hide()
            // The literal "null" differs from the empty currentPath, so the add tile never matches
            // the selection check below.
            holder.path = "null"
            holder.itemView.setOnClickListener {
                listener?.onAddClicked()
            }
        } else {
            val path = templates[holder.adapterPosition - 1]
            holder.image?.show()
            holder.name?.show()
            holder.folder?.setVectorDrawable(R.drawable.ic_folder_cover0)
            showTemplate(holder, path)

            holder.itemView.setOnClickListener {
                // Only files toggle selection on tap; directories just notify the listener.
                if (!File(path).isDirectory) {

                    if (holder != preHolder) {
                        preHolder?.selectMode(false)
                        holder.selectMode(true)
                        currentPath = holder.path
                        preHolder = holder
                    } else {
                        // A second tap on the selected file deselects it and clears currentPath
                        // and preHolder.
                        holder.selectMode(!holder.isSelect)
                        if (holder.isSelect) {
                            currentPath = holder.path
                        } else {
                            currentPath = ""
                            preHolder = null
                        }
                    }
                }

                listener?.onClicked(holder.adapterPosition, path)
            }

        }

        // Restores selection for recycled views; the matching holder becomes preHolder so the next
        // selection can clear it.
        holder.selectMode(holder.path == currentPath)
        if (holder.isSelect) {
            preHolder = holder
        }
    }
}
