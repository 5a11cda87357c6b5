package com.obtenor.draw.tools

import android.widget.CompoundButton
import com.obtenor.draw.BaseActivity

/** The "split by colour" switch of the handwriting recognition settings. */
class ColorSplitCheckedListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        panelManager.noteUserData.hwAi.colorSplit = isChecked
        panelManager.saveUserData()
    }
}
