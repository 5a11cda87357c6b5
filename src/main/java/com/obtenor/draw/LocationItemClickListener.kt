/*
 * Jumps the activated panel manager to the tapped location's position; with no active manager the
 * tap is ignored.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.draw.views.adapter.LocationDisplayAdapter

class LocationItemClickListener : LocationDisplayAdapter.OnItemClickListener {
    override fun onItemClick(view: View, position: Int) {
        BaseActivity.getActivatedPanelManager()?.jumpToLocation(position)
    }
}
