/*
 * Handles a tap on a background-mode entry: it switches the dialog's seek bar on or off, stores
 * the chosen mode in the shared user data, saves it, reapplies the panel background and moves the
 * adapter's highlight to the tapped entry.
 */
package com.obtenor.draw.dialog

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.BackgroundModeAdapter
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.utils.Utils

class BackgroundModeClickListener(
        private val types: Array<BackgroundType>,
        private val dialog: BackgroundSettingsDialog,
        private val manager: PanelManager
) : BackgroundModeAdapter.OnItemClickListener {
    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, i: Int) {
        // An index outside types is ignored, so a stale or negative position changes nothing.
        if (i >= 0 && i < types.size) {
            val type = types[i]
            val progress = dialog.signSeekBar!!.progress
            // The colour panel stays disabled until the new background is applied, and
            // ColorPickerItemClickListener skips colour changes while it is disabled.
            dialog.backgroundColorPanelView?.isEnabled = false

            if (type == BackgroundType.empty) {
                dialog.disabledSignSeekBar()
            } else {
                dialog.enabledSignSeekBar(progress)
            }

            // The mode is stored as the enum ordinal, so reordering BackgroundType changes what
            // saved values mean.
            NoteBaseActivity.mUserData!!.backgroundMode = type.ordinal
            NoteBaseActivity.mUserData!!.backgroundItemPosition = i
            dialog.activity?.saveNoteUserData()

            manager.backgroundManager.applyBackground(dialog.currentPanelColor, type.ordinal, Utils.dpiTopixel(dialog.context, progress.toFloat()), true, true, false)

            val backgroundModeAdapter = dialog.backgroundModeAdapter!!
            backgroundModeAdapter.activePosition = i
            backgroundModeAdapter.notifyDataSetChanged()
            dialog.backgroundColorPanelView?.isEnabled = true
        }
    }
}
