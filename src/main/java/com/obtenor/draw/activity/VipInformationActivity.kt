/*
 * Shows a screen that lists premium features as icon-and-label rows in a vertical RecyclerView,
 * with a back button and an unlock button. The activity builds the fixed feature list, hands it to
 * the nested Adapter, and wires the buttons in onCreate. Each bind sets the label and vector icon
 * from resource ids, hides the handwriting row outside Chinese locales, and recolours the icon
 * path named "text". The unlock button is hidden for a logged-in user; otherwise a click reports
 * the button text to SensorsCollection and starts the login screen.
 */
package com.obtenor.draw.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.toolmenu.CustomDecoration
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show

class VipInformationActivity : NoteBaseActivity() {

    /**
     * The order of this list is the display order. Each entry holds a string resource id and a
     * drawable id, so rows are later identified by comparing string ids.
     */
    val datas: List<Feature> = arrayListOf(
        Feature(R.string.continuous_pages, R.drawable.ic_feature_continuous_page),
        Feature(R.string.feature_note_split, R.drawable.ic_vip_split),
        Feature(R.string.feature_hyperlink, R.drawable.ic_vip_link),
        Feature(R.string.feature_sticker, R.drawable.ic_vip_sticker),
        Feature(R.string.feature_search, R.drawable.ic_vip_search),
        Feature(R.string.feature_recorder, R.drawable.ic_vip_audio),
        Feature(R.string.feature_pen_box, R.drawable.ic_vip_pen_box),
        Feature(R.string.pdf_merge, R.drawable.ic_vip_merge_pdf),
        Feature(R.string.feature_custom_cover, R.drawable.ic_vip_cover),
        Feature(R.string.feature_handwrite_convert, R.drawable.ic_vip_handwriting),
        Feature(R.string.custom_template, R.drawable.ic_vip_template),
        Feature(R.string.feature_zoom_write, R.drawable.ic_vip_zoom_writing),
        Feature(R.string.feature_encryption, R.drawable.ic_vip_encryption),
        Feature(R.string.feature_layers, R.drawable.ic_vip_layer)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.vip_information)

        val list = findViewById<RecyclerView>(R.id.list)
        val adapter = Adapter(datas)
        list.addItemDecoration(CustomDecoration(this, LinearLayoutManager.VERTICAL, false))
        list.layoutManager = WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        list.adapter = adapter

        findViewById<View>(R.id.back).setOnClickListener {
            SensorsCollection.ignoreView(it)
            finish()
        }
        val unlock = findViewById<View>(R.id.unlock)
        // If getPanelManager returns null, nothing happens here, so the button stays in its layout
        // state, as for a logged-out user.
        BaseActivity.getPanelManager()?.let {
            if (it.panelUserManager.isLogin) {
                unlock.hide()
            }
        }
        // The click reads the label through a cast to Button, so the unlock view must be a Button
        // in the layout or the cast throws ClassCastException.
        unlock.setOnClickListener {
            SensorsCollection.unlockVIP((unlock as Button).text.toString(), getString(R.string.vip_title))
            startLoginActivity(true)
        }
    }

    /**
     * Holds resource ids, not resolved text or drawables; they are resolved at bind time.
     */
    inner class Feature(val name: Int, val icon: Int)

    class Adapter(val datas: List<Feature>) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.vip_feature_item, parent, false)
            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int = datas.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // An out-of-range position returns without binding, so the holder keeps whatever it
            // showed before.
            if (position < 0 || position >= datas.size) {
                return
            }
            val feature = datas[position]
            holder.name.setText(feature.name)
            // Only the handwriting-convert row can be hidden; it is shown only when
            // PanelUtils.isChinese is true, but it still counts in getItemCount.
            if (feature.name == R.string.feature_handwrite_convert) {
                if (PanelUtils.isChinese) {
                    holder.itemView.show()
                } else {
                    holder.itemView.hide()
                }
            } else {
                // The explicit show is needed because RecyclerView reuses holders: one hidden for
                // the handwriting row could be rebound to another position and would stay
                // invisible.
                holder.itemView.show()
            }

            /**
             * 加载VectorDrawable，获取这个VectorDrawable下面的richPath，循环遍历设置颜色
             */
            holder.icon.setVectorDrawable(feature.icon)
            holder.icon.findAllRichPaths()?.forEach {
            }

            //需要的color，路径是color/vip_info_bg
            val color = holder.itemView.context.resources.getColor(R.color.vip_info_bg, null)

            //需要操作的rich_path，名称是text
            holder.icon.findAllRichPaths()?.forEach {
                // Paths are matched by name, so any path not named "text" keeps the drawable's own
                // colours.
                if ("text" == it.name) {
                    it.setFillColor(color)
                    it.setStrokeColor(color)
                }
            }
        }

        /**
         * Looks up both child views once when the holder is created, so each bind only sets
         * values.
         */
        inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
            val name: TextView = item.findViewById(R.id.name)
            val icon: SvgView = item.findViewById(R.id.icon)

        }
    }

}
