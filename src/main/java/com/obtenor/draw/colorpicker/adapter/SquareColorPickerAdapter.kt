package com.obtenor.draw.colorpicker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.views.SvgView

class SquareColorPickerAdapter(private val mContext: Context, private val colorList: List<Int>) : RecyclerView.Adapter<SquareColorPickerAdapter.ViewHolder>() {
    /**
     * -1 means nothing has been saved. Calling restorePosition before savePosition clears the
     * selection.
     */
    private var savePosition = -1
    var saveColor = 0
    /**
     * -1 means no swatch is selected.
     */
    var activePosition = -1
        private set
    var addAction = false
    @JvmField var onItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    fun updatePosition(position: Int) {
        activePosition = position
    }

    /** No swatch selected. */
    fun reset() {
        activePosition = -1
    }

    fun savePosition() {
        savePosition = activePosition
    }

    fun restorePosition() {
        activePosition = savePosition
    }

    /**
     * Matches the first entry by RGB, ignoring alpha, so 0x80FF0000 selects 0xFFFF0000. No match
     * clears the selection.
     */
    fun updatePositionWithColor(color: Int) {
        for (i in colorList.indices) {
            if (equalsColor(colorList[i], color)) {
                activePosition = i
                return
            }
        }
        activePosition = -1
    }

    override fun getItemCount(): Int {
        return colorList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        if (i < 0 || i >= itemCount) return
        viewHolder.itemView.setOnClickListener { view ->
            onItemClickListener?.let {
                val position = viewHolder.adapterPosition
                it.onItemClick(view, viewHolder, position)
            }
        }

        // Alpha is stripped, so any colour with RGB 0, opaque black included, shows the
        // transparent icon.
        val color = colorList[i] and 0xffffff
        if (color == 0) {
            viewHolder.view.setVectorDrawable(R.drawable.ic_transparent_color)
        } else {
            viewHolder.view.setVectorDrawable(R.drawable.ic_square)
            viewHolder.view.findFirstRichPath()?.let { path ->
                path.setFillColor(color.toAColor())
                // The highlight stroke appears only while a panel manager is active. Otherwise the
                // stroke matches the fill and no border shows.
                BaseActivity.getActivatedPanelManager()?.let {
                    if (i == activePosition) {
                        val activeColor = ResourcesCompat.getColor(
                                viewHolder.itemView.context.resources,
                                R.color.app_color,
                                null
                        )
                        path.setStrokeColor(activeColor)
                    } else {
                        path.setStrokeColor(color.toAColor())
                    }
                } ?: path.setStrokeColor(color.toAColor())
            }

        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.square_color_item, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * 比较颜色
     *
     * @param color1 color 包含alpha
     * @param color2 color 不包含alpha
     * @return 是否相同
     */
    private fun equalsColor(color1: Int, color2: Int): Boolean {
        // Infix `and` binds tighter than `==`, so both sides are masked to RGB before comparing.
        return color1 and 0xffffffL.toInt() == color2 and 0xffffffL.toInt()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: SvgView = itemView.findViewById(R.id.root)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int)
    }
}

/**
 * toAColor forces full alpha (0x00123456 becomes 0xFF123456). toColorRGB clears alpha.
 */
fun Int.toAColor() = this or 0xff000000L.toInt()
fun Int.toColorRGB() = (this and 0xffffffL.toInt())
@JvmName("colorRGB") fun toColorRGB(color: Int) = color.toColorRGB()
