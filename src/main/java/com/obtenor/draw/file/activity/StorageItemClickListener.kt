/*
 * Handles a pick in the storage location bubble dialog.
 */
package com.obtenor.draw.file.activity

import android.view.View
import com.obtenor.draw.views.adapter.StorageDisplayAdapter
import com.obtenor.paint.core.PanelManager
import com.xujiaji.happybubble.BubbleDialog

class StorageItemClickListener(
        private val dialog: BubbleDialog,
        private val activity: SettingsActivity
) : StorageDisplayAdapter.OnItemClickListener {

    override fun onItemClick(view: View, path: String) {
        // Picking the current storage directory just closes the dialog; any other path asks the
        // activity for confirmation and leaves the dialog open.
        if (PanelManager.getStorageDirectory() == path) {
            dialog.dismiss()
        } else {
            activity.showConfirmStorage(path)
        }
    }
}
