/*
 * Wraps a dialog so that a pick in its list is forwarded to the list's own listener, after which
 * the dialog is dismissed.
 */
package com.obtenor.draw.file.activity

import android.app.Dialog
import android.view.View
import com.obtenor.draw.file.adapter.SettingListAdapater

class ListSelectionClickListener(
        private val dialog: Dialog
) : SettingListAdapater.OnItemClickListener {

    override fun onItemClicked(position: Int, view: View, id: Int, info: SettingListAdapater.ListSettingInfo<*>) {
        // The forwarded listener runs first, so it still sees the open dialog.
        info.listener.onItemClicked(position, view, id, info)
        dialog.dismiss()
    }
}
