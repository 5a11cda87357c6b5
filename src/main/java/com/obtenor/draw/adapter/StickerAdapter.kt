/*
 * Shows sticker paths in a RecyclerView as a grid, or as a list with file names, and loads each
 * preview off the UI thread. Binding marks the row whose path equals currentListPath as selected
 * and stores that view in prev. A click can then clear the old selection, select the new row and
 * notify the listener. Each holder owns the last bitmap it displayed, which is recycled when a
 * newer one replaces it or when RecyclerView recycles the view.
 */
package com.obtenor.draw.adapter

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.R
import com.obtenor.paint.core.BrushFile
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.io.File

class StickerAdapter(val manager: PanelManager, context: Context, list: List<String>) : RecyclerView.Adapter<StickerAdapter.ViewHolder>() {
    private val context: Context
    private var stickersPathList: List<String>? = ArrayList()
    private val resources: Resources
    private var prev: View? = null
    var currentListPath = ""
    var isSaveMode = false
    private var onItemClickListener: OnItemClickListener? = null
    var isList = false
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.sticker_item_layout, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * For a directory, the first entry from listFiles is the preview. An empty or unreadable
     * directory gives an empty path, which just clears the image.
     */
    private fun showImage(holder: ViewHolder, filePath: String) {
        var filePath = filePath
        val imageFile = File(filePath)
        if (imageFile.isDirectory) {
            val imageFiles = imageFile.listFiles()
            if (imageFiles == null || imageFiles.size == 0) {
                filePath = ""
            } else {
                filePath = imageFiles[0].absolutePath
            }
        }
        val finalPath = filePath
        if (finalPath != "") {
            holder.preview?.setImageBitmap(null)
            // This position is compared with adapterPosition before decoding, after decoding and
            // again on the UI thread. If the holder was rebound in between, the decoded bitmap is
            // recycled instead of shown.
            val position = holder.adapterPosition
            Utils.runInNewThread {
                // Skip if the holder was rebound to another item in the meantime
                if (holder.adapterPosition != position) return@runInNewThread
                val bitmap: Bitmap? = BrushFile.decodeBitmap(manager, finalPath, null)
                if (holder.adapterPosition != position) {
                    if (bitmap != null) bitmap.recycle()
                    return@runInNewThread
                }
                Utils.runInUIThread {
                    if (holder.adapterPosition != position) {
                        if (bitmap != null) bitmap.recycle()
                        return@runInUIThread
                    }
                    holder.preview?.show()
                    holder.preview?.setImageBitmap(bitmap)
                    // The old bitmap is recycled only after the new one is set on the view, so the
                    // ImageView never draws a recycled bitmap. A null decode leaves holder.bitmap
                    // unchanged.
                    if (bitmap != null) {
                        val oldBitmap = holder.bitmap
                        if (oldBitmap != null && !oldBitmap.isRecycled) oldBitmap.recycle()
                        holder.bitmap = bitmap
                    }
                }
            }
        } else holder.preview?.setImageBitmap(null)
    }

    /**
     * holder.bitmap keeps pointing at the recycled bitmap, so the isRecycled check in showImage
     * skips it later.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        val bitmap = holder.bitmap
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }

    override fun getItemCount(): Int {
        // The list is assigned only in init, from the constructor argument.
        return stickersPathList!!.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val path = if (stickersPathList != null) stickersPathList!![position] else null
        viewHolder.path = path
        // List mode resizes the preview to the list dimensions and shows the name. Grid mode only
        // hides the name and leaves the preview size as it is.
        if (isList) {
            val view = viewHolder.preview
            if (view != null) {
                val params = view.layoutParams
                if (params != null) {
                    params.width = resources.getDimension(R.dimen.sticker_list_item_width).toInt()
                    params.height = resources.getDimension(R.dimen.sticker_list_item_height).toInt()
                }
                view.layoutParams = params
            }
            viewHolder.name.show()
            viewHolder.name.text = FileUtils.getFileName(path)
        } else viewHolder.name.hide()
        // Selection is recomputed on every bind because views are reused, and a reused view could
        // otherwise keep an old highlight.
        viewHolder.itemView.isSelected = path == currentListPath
        if (viewHolder.itemView.isSelected) prev = viewHolder.itemView
        val filePath = path
        if (filePath != null) showImage(viewHolder, filePath)
        viewHolder.itemView.setOnClickListener {
            if (it != prev && prev != null) prev!!.isSelected = false
            // In list or save mode, clicking the already selected row does nothing. In grid mode
            // outside save mode, every click selects again and notifies the listener.
            if (!it.isSelected || !isList && !isSaveMode) {
                it.isSelected = true
                // position is the value captured at bind time. getOrNull turns an out-of-range
                // position into an empty path instead of throwing.
                currentListPath = stickersPathList!!.getOrNull(position) ?: ""
                prev = it
                onItemClickListener?.onItemClick(position)
            }
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var preview: ImageView?
        var path: String? = null
        /**
         * Last bitmap shown in preview, which this holder recycles.
         */
        var bitmap: Bitmap? = null
        val name: TextView

        init {
            preview = itemView.findViewById(R.id.sticker_item_preview)
            name = itemView.findViewById(R.id.sticker_name)
        }
    }

    /**
     * Called after the selection and currentListPath have already been updated.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Runs after the property initializers, so the empty ArrayList is replaced by the given list.
     */
    init {
        this.context = context
        stickersPathList = list
        resources = context.resources
    }
}
