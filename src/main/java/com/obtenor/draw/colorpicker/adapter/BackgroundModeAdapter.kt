package com.obtenor.draw.colorpicker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.R
import com.obtenor.draw.setMarginRight
import com.obtenor.draw.views.PageBackgroundView
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.gson.NoteInfo

class BackgroundModeAdapter(
        private val mContext: Context,
        private var backgroundTypes: Array<BackgroundType?>
) : RecyclerView.Adapter<BackgroundModeAdapter.ViewHolder>() {
    /**
     * These values are read only during binding, so changing them takes effect after the items are
     * rebound.
     */
    var activePosition = 0
    var orientation: NoteInfo.PageOrientation = NoteInfo.PageOrientation.portrait
    var bgColor = 0
    var alpha = 100
    private var recyclerView: RecyclerView? = null
    var onItemClickListener: OnItemClickListener? = null
    override fun getItemCount(): Int {
        return backgroundTypes.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        if (i >= itemCount) return
        // Sizing is skipped until the adapter is attached to a RecyclerView.
        recyclerView?.let { recyclerView ->
            val unitPadding = mContext.resources.getDimensionPixelSize(R.dimen.default_padding_x2)
            val listWidth = recyclerView.width
            val thumbHeight = mContext.resources.getDimensionPixelSize(R.dimen.page_temp_height)
            val thumbWidth = mContext.resources.getDimensionPixelSize(R.dimen.page_temp_width)

            // Fits just over four items after five paddings. For example, a width of 1080 and
            // padding of 20 gives (1080 - 100) / 4.2 = 233 wide and 326 tall, since height is 1.4
            // × width.
            val itemWidth = ((listWidth - 5 * unitPadding) / 4.2)
            val layoutParams = viewHolder.itemView.layoutParams
            layoutParams.width = itemWidth.toInt()
            layoutParams.height = (itemWidth * 1.4).toInt()

            // Once the computed height reaches page_temp_height, both sides switch to the fixed
            // thumbnail size.
            if (layoutParams.height >= thumbHeight) {
                layoutParams.height = thumbHeight
                layoutParams.width = thumbWidth
            }

            viewHolder.itemView.layoutParams = layoutParams
            viewHolder.itemView.setMarginRight(mContext.resources.getDimensionPixelSize(R.dimen.default_padding_x4))
        }

        viewHolder.itemView.setOnClickListener { view ->
            onItemClickListener?.let {
                // The position is read at click time so it stays current after items move. It can
                // be NO_POSITION (-1).
                val position = viewHolder.adapterPosition
                it.onItemClick(view, viewHolder, position)
            }
        }

        // A null entry stops binding here, so the recycled view keeps its previous type and
        // selection state.
        val type = backgroundTypes[i] ?: return
        viewHolder.noteBackgroundView.apply {
            setType(type)
            setColor(bgColor)
            setBackgroundAlpha(this@BackgroundModeAdapter.alpha)
        }
        viewHolder.itemView.findViewById<View>(R.id.root)?.apply {
            isSelected = i == activePosition
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.bg_type_item, viewGroup, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var noteBackgroundView: PageBackgroundView = itemView.findViewById(R.id.bg_type_view)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, viewHolder: RecyclerView.ViewHolder?, pos: Int)
    }
}
