package com.obtenor.draw.tools

import android.widget.CompoundButton
import com.obtenor.draw.BaseActivity

/** The "compact lines" switch of the handwriting recognition settings. */
class CompactLinesCheckedListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        panelManager.noteUserData.hwAi.compactLines = isChecked
        panelManager.saveUserData()
    }
}
