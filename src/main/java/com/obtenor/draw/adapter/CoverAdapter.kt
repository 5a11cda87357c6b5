/*
 * Shows note covers in a RecyclerView, each cover given as a string that NoteCover.decodeCover
 * turns into either an Int resource or a String file path. In INSERT mode an extra add button
 * takes position 0, so getItemCount, getSelectIndex and onBindViewHolder all shift list indices by
 * one. One index, selected, is shared by setSelected, onBindViewHolder and ViewHolder.selectMode
 * to style the chosen cover. setSelected can restyle visible holders only after
 * onAttachedToRecyclerView has stored listView. Clicks reach the OnItemClickListener as adapter
 * positions.
 */
package com.obtenor.draw.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.R
import com.obtenor.draw.gson.NoteCover
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CoverAdapter(
        private val context: Context,
        list: List<String>,
        var type: Type
) : RecyclerView.Adapter<CoverAdapter.ViewHolder>() {

    private val coverList = list

    /**
     * Null until the adapter is attached; while null, setSelected only records the new index and
     * restyling waits for the next bind.
     */
    var listView: RecyclerView? = null
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * -1 means nothing is selected, and onBindViewHolder then skips selectMode entirely.
     */
    private var selected = -1

    enum class Type {
        /**
         * The type picks whether an add item exists (INSERT only) and which background selectMode
         * uses for an unselected cover.
         */
        BASIC, BASIC_FILE, COLOUR, INSERT
    }

    override fun getItemCount(): Int {
        return when(type) {
            // With 5 covers, INSERT reports 6 items: the add button plus the 5 covers.
            Type.INSERT -> coverList.size + 1
            else -> coverList.size
        }
    }

    /**
     * Maps a cover string to its adapter position through the first match in the list. For [a, b,
     * c], "b" gives 2 in INSERT and 1 otherwise, and an absent string gives -1.
     */
    fun getSelectIndex(file: String): Int {
        return coverList.indexOf(file).let {
            if (it != -1) {
                when (type) {
                    Type.INSERT -> it + 1
                    else -> it
                }
            } else {
                -1
            }
        }
    }

    fun getSelected() = selected

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.listView = recyclerView
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    /**
     * Only holders currently laid out are found. Off-screen items pick up the new state from
     * selected when they are bound again.
     */
    fun setSelected(pos: Int) {
        val old = selected

        listView?.findViewHolderForAdapterPosition(old)
            ?.let {
                if (it is ViewHolder) {
                    it.selectMode(false)
                }
            }
        listView?.findViewHolderForAdapterPosition(pos)
            ?.let {
                if (it is ViewHolder) {
                    it.selectMode(true)
                }
            }

        // Set last, so that onBindViewHolder and getSelected read the new index afterwards.
        selected = pos
    }

    override fun onBindViewHolder(baseHolder: ViewHolder, position: Int) {
        val holder = baseHolder

        //由于添加按钮增加了一个item，因此position-1
        if (type == Type.INSERT) {
            // Position 0 in INSERT is the add button, not a cover.
            if (holder.adapterPosition == 0) {

                //custom cover
                holder.customCoverView?.hide()

                holder.imageView?.apply {
                    show()
                    setVectorDrawable(R.drawable.ic_add_definition_bg_normal)
                    val layoutParams = this.layoutParams
                    layoutParams.width = this@CoverAdapter.context.resources.getDimensionPixelOffset(R.dimen.add_cover_size)
                    layoutParams.height = this@CoverAdapter.context.resources.getDimensionPixelOffset(R.dimen.add_cover_size)
                    this.layoutParams = layoutParams
                    // This click reports the position without calling setSelected, so the add
                    // button is not marked as selected.
                    setOnClickListener {
                        onItemClickListener?.onClick(holder.adapterPosition)
                        SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    }
                }
                holder.itemView.findViewById<View>(R.id.ll_export_cover)?.apply {
                    background = SkinManager.getThemeDrawable(this@CoverAdapter.context, R.drawable.book_item_activated_background)
                }
                // Returning here skips cover decoding, selection styling and the item click
                // listener.
                return
            } else {
                holder.imageView?.hide()
                //custom cover
                holder.customCoverView?.show()
            }
        }

        // For example, adapterPosition 3 in INSERT reads coverList[2].
        val cover = if (type == Type.INSERT) {
            coverList[holder.adapterPosition - 1]
        } else {
            coverList[holder.adapterPosition]
        }

        // Only the Int and String results are handled; any other result leaves the holder's views
        // unchanged.
        when (val realCover = NoteCover.decodeCover(cover)) {
            is Int -> { //颜色|基础背景
                // An Int cover whose string does not start with 'c' is drawn as a vector on
                // imageView; one starting with 'c' is decoded into a bitmap below.
                if (cover[0] != 'c') {
                    //custom cover
                    holder.customCoverView?.hide()

                    holder.imageView?.apply {
                        show()
                        setVectorDrawable(realCover)
                        // A holder last bound to the add button still has its size and click
                        // listener: the layout's 72 x 96 dp and the item's own click come back.
                        layoutParams = layoutParams.apply {
                            width = Utils.dpiTopixel(this@CoverAdapter.context, 72)
                            height = Utils.dpiTopixel(this@CoverAdapter.context, 96)
                        }
                        setOnClickListener(null)
                        isClickable = false
                    }
                } else {
                    // cover is a drawable resource: decode it and show a scaled bitmap
                    holder.imageView?.hide()
                    // Both bitmaps are kept on the holder so that recycle() can free them; the
                    // shown copy is scaled to 105 x 140 dp.
                    holder.bitmap = BitmapFactory.decodeResource(context.resources, realCover)
                    holder.scaleBitmap = BitmapUtils.scaleBitmap(
                            holder.bitmap,
                            Utils.dpiTopixel(context, 105),
                            Utils.dpiTopixel(context, 140)
                    )

                    //custom cover
                    holder.customCoverView?.apply {
                        setBackgroundColor(Color.TRANSPARENT)
                        show()
                        setImageBitmap(holder.scaleBitmap)
                    }
                }
            }
            is String -> { //本地封面
                val bitmap = BitmapUtils.getBitmapFromFile(realCover)
                // If the file gives no bitmap, nothing is changed and the holder keeps what it
                // showed for its previous item.
                if(bitmap != null) {
                    holder.bitmap = bitmap
                    holder.scaleBitmap = BitmapUtils.scaleBitmap(
                            holder.bitmap,
                            Utils.dpiTopixel(context, 105),
                            Utils.dpiTopixel(context, 140)
                    )

                    holder.imageView?.hide()
                    //custom cover
                    holder.customCoverView?.apply {
                        show()
                        setImageBitmap(holder.scaleBitmap)
                    }
                }
            }
        }

        //select mode
        if (selected != -1) {
            // The comparison uses adapterPosition, which counts the add item, so selected must
            // hold an adapter position and not a list index.
            holder.selectMode(holder.adapterPosition == selected)
        }

        //listener
        holder.itemView.setOnClickListener {
            // adapterPosition is read at click time, not bind time. setSelected runs before
            // onClick, so the listener already sees the new selection through getSelected.
            setSelected(baseHolder.adapterPosition)
            onItemClickListener?.onClick(baseHolder.adapterPosition)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Every item uses the same layout; the add button is the same view set up differently in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cover_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Inner, so that selectMode can read the adapter's context and type.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var imageView: SvgView? = null
        var customCoverView: ImageView? = null
        var isSelect: Boolean = false
        var coverPath: String? = null

        var bitmap: Bitmap? = null
        var scaleBitmap: Bitmap? = null

        init {
            imageView = itemView.findViewById(R.id.cover_item)
            customCoverView = itemView.findViewById(R.id.custom_cover)
        }

        /**
         * Frees both decoded bitmaps while the holder still points to them, so call it only when
         * its views no longer display them.
         */
        fun recycle() {
            bitmap?.recycle()
            scaleBitmap?.recycle()
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        fun selectMode(b: Boolean) {
            imageView?.isSelected = b
            customCoverView?.isSelected = b
            if (b) {
                imageView?.background = SkinManager.getThemeDrawable(context, R.drawable.book_item_activated_background)
                customCoverView?.background = SkinManager.getThemeDrawable(context, R.drawable.book_item_activated_background)
            } else {
                when (type) {
                    Type.COLOUR, Type.BASIC_FILE -> {
                        customCoverView?.setBackgroundColor(Color.TRANSPARENT)
                        imageView?.setBackgroundColor(Color.TRANSPARENT)
                    }
                    Type.BASIC, Type.INSERT -> {
                        val selectedDrawable = context.getDrawable(R.drawable.note_book_item_background)
                        if (selectedDrawable != null) {
                            customCoverView?.background = selectedDrawable
                            imageView?.background = selectedDrawable
                        }
                    }
                    else -> {
                    }
                }

            }
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        fun showItemShadow(b: Boolean) {
            if(b){
                imageView?.background = context.getDrawable(R.drawable.note_book_item_background)
            }else{
                imageView?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * pos is an adapter position, so in INSERT mode 0 means the add button and cover i arrives as
     * i + 1.
     */
    interface OnItemClickListener {
        fun onClick(pos: Int)
    }
}
