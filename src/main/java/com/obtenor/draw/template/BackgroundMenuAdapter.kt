/*
 * Provides the two pages of the background settings dialog: the paper style page at position 0 and
 * the template page at position 1. Each page is inflated here and handed to the dialog's matching
 * init method.
 */
package com.obtenor.draw.template

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.dialog.BackgroundSettingsDialog

class BackgroundMenuAdapter(
        val activity: PadActivity,
        val backgroundSettingsDialog: BackgroundSettingsDialog) : RecyclerView.Adapter<BackgroundMenuAdapter.ViewHolder>() {
    private var recyclerView: ViewGroup? = null
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when(position) {
            // The dialog fills in the inflated page's views itself; this adapter keeps no page
            // state.
            0 -> backgroundSettingsDialog.initStyleLayout(holder.itemView)
            1 -> backgroundSettingsDialog.initTemplateLayout(holder.itemView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        recyclerView = parent
        val layoutId = when(viewType) {
            1 -> R.layout.bg_template_layout
            else -> R.layout.bg_paper_style_layout
        }
        val view = LayoutInflater.from(activity).inflate(layoutId,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return 2
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    /**
     * The view type is the position, so type 1 inflates the template layout and type 0 falls to
     * the paper style layout.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
