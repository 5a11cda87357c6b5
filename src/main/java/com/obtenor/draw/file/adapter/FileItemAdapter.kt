/*
 * Binds a list of FileInfo entries to a RecyclerView as either a grid or a list, with all items
 * sharing one layout chosen by showType. Each bind resets the recycled holder, picks an icon or a
 * Glide thumbnail from the entry's numeric type, and sets the checkbox from the entry's own
 * isSelected flag. A tap flips that flag and reports the item to the registered listener. Because
 * selection lives on the FileInfo objects, it survives scrolling and holder reuse.
 */
package com.obtenor.draw.file.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obtenor.draw.R
import com.obtenor.draw.file.view.CheckView
import com.obtenor.draw.views.SvgView
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class FileItemAdapter(private val context: Context, private var list: List<FileInfo>) :
    RecyclerView.Adapter<FileItemAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(position: Int, view: View, item: FileInfo)
    }

    enum class Mode { normal, selection }

    enum class ShowType { grid, list }

    /**
     * View-type codes returned by getItemViewType and read back by onCreateViewHolder to choose
     * between the grid and list layouts.
     */
    private var GRID = 0
    private val LIST = 1

    private var mode = Mode.normal

    /**
     * Applies to every item at once; the view type depends only on this, so holders are rebuilt
     * with the other layout only after the adapter is told its data changed.
     */
    var showType = ShowType.grid

    /**
     * When true, checkboxes are visible on every item except folders (type 2).
     */
    var isShow = false

    private var showFavor = true

    /**
     * In gallery mode, picture items (type 3) show only their thumbnail, without a name.
     */
    var galleryMode = false

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
        var info: TextView = itemView.findViewById(R.id.info)
        var image: SvgView = itemView.findViewById(R.id.image)
        var check: CheckView = itemView.findViewById(R.id.cb_select)

        init {
            // Each holder's checkbox gets its own drawable from the checkbox_style resource.
            check.background = ContextCompat.getDrawable(context, R.drawable.checkbox_style)

        }
    }


    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (showType == ShowType.grid) GRID else LIST
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = getItemViewType(position)
        // Positions outside the list leave the holder untouched.
        if (position in list.indices) {

            val bean = list[position]
            if (GRID == type) {
                holder.info.hide()
            } else {
                holder.info.show()
                holder.info.text = bean.path
            }

            // A recycled holder may still carry the previous item's padding, hidden name or
            // pending image load, so these are reset before the type-specific setup.
            var name = FileUtils.getFileName(bean.path)
            holder.name.show()
            holder.image.setPadding(0, 0, 0, 0)
            // Cancels any Glide load still aimed at this view, so a slow thumbnail for an earlier
            // item cannot overwrite the icon set below.
            Glide.clear(holder.image)

            // item types: 0 storage, 1 USB disk, 2 folder, 3 picture, 4 music, 5 video, 6-8 documents, 9 note package
            when (bean.type) {
                0 -> {
                    // Internal storage shows a fixed label instead of the name derived from its
                    // path.
                    name = context.resources.getString(R.string.inner_storage)
                    holder.image.setVectorDrawable(R.drawable.ic_device)
                }
                1 -> {
                    holder.image.setVectorDrawable(R.drawable.ic_udisk)
                }
                2 -> {
                    holder.image.setVectorDrawable(R.drawable.ic_folder)
                    // Folder icons are inset by default_padding_x2 on all four sides; the
                    // note-package icon below uses default_padding.
                    context.resources.getDimensionPixelSize(R.dimen.default_padding_x2)
                        .apply {
                            holder.image.setPadding(this, this, this, this)
                        }
                }
                3 -> {
                    // Pictures drop the extension, so a path ending in "beach.jpg" is labelled
                    // "beach".
                    name = FileUtils.getFileNameWithoutSuffix(bean.path)
                    showPicture(holder, bean, false)
                }
                4 -> {
                    holder.image.setImageResource(R.mipmap.ic_file_tab_music)
                }
                5 -> {
                    showPicture(holder, bean, true)
                }
                6 -> {
                    holder.image.setImageResource(R.drawable.ic_pdf_file)
                }
                7 -> {
                    holder.image.setImageResource(R.mipmap.ic_file_tab_ncc)
                }
                8 -> {
                    holder.image.setImageResource(R.drawable.ic_pdf_file)
                }
                9 -> {
                    holder.image.setVectorDrawable(R.drawable.ic_note_package)
                    context.resources.getDimensionPixelSize(R.dimen.default_padding)
                        .apply {
                            holder.image.setPadding(this, this, this, this)
                        }
                }
                else -> {
                    // Untyped entries whose file name ends in "ttf" get a font icon; all others
                    // get no image.
                    if (bean.fileName.endsWith("ttf")) {
                        holder.image.setImageResource(R.drawable.ic_font)
                    } else {
                        holder.image.setImageDrawable(null)
                    }
                }
            }

            holder.check.isChecked = bean.isSelected

            holder.itemView.setOnClickListener {
                // The tap first flips the entry's own flag and checkbox, then calls the listener,
                // so the listener sees the new selection state.
                bean.isSelected = !bean.isSelected
                holder.check.isChecked = bean.isSelected
                onItemClickListener?.onItemClicked(position, it, bean)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
            holder.name.text = name
            holder.info.text = bean.path
            if (galleryMode && bean.type == 3) {
                holder.name.hide()
            }
            // Otherwise the checkbox is INVISIBLE in the grid, keeping its space so cells stay
            // aligned, and GONE in the list.
            if (isShow && bean.type != 2) {
                holder.check.visibility = View.VISIBLE
            } else {
                holder.check.visibility = if (GRID == type) View.INVISIBLE else View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == GRID) R.layout.file_item_grid else R.layout.file_item_list
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ViewHolder(view)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun showPicture(
        holder: ViewHolder,
        path: String,
        width: Int,
        id: String
    ) {

    }


    /**
     * Loads the file at info.path into the holder's image, center-cropped, with a video or picture
     * placeholder shown until it arrives.
     */
    private fun showPicture(holder: ViewHolder, info: FileInfo, isVideo: Boolean) {
        Glide.with(context)
            .load(info.path)
            .placeholder(if (isVideo) R.mipmap.ic_file_tab_video else R.mipmap.ic_file_tab_picture)
            .centerCrop()
            .into(holder.image)
    }
}
