/*
 * Writes the chosen writing posture mode into the user data and reports it to the activity under
 * "hand_write_mode". It then shows the text entry with the same index on the posture row.
 */
package com.obtenor.draw.file.activity

import android.view.View
import com.obtenor.draw.R
import com.obtenor.draw.file.adapter.SettingListAdapater
import com.obtenor.draw.views.CompomentLayout
import com.obtenor.paint.gson.note.NoteUserData

class HandWriteModeListener(
        private val data: NoteUserData,
        private val activity: SettingsActivity
) : SettingListAdapater.OnItemClickListener {
    override fun onItemClicked(position: Int, view: View, id: Int, info: SettingListAdapater.ListSettingInfo<*>) {
        // The cast throws if values holds anything other than an Int at this position.
        data.handWriteMode = info.values[position] as Int
        info.default = data.handWriteMode
        activity.sendSetingsChange("hand_write_mode", data.handWriteMode)
        val compomentLayout = activity.findViewById<CompomentLayout>(R.id.writing_posture)
        compomentLayout.setSubHead(info.strings[position].toInt())
    }
}
