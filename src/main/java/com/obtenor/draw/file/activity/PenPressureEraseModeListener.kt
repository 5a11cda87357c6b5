/*
 * Saves the selected pen pressure erase mode into the user data and reports it under
 * "pen_pressure_mode". It then sets the subheading of the pressure erase row from the matching
 * entry.
 */
package com.obtenor.draw.file.activity

import android.view.View
import com.obtenor.draw.R
import com.obtenor.draw.file.adapter.SettingListAdapater
import com.obtenor.draw.views.CompomentLayout
import com.obtenor.paint.gson.note.NoteUserData

class PenPressureEraseModeListener(
        private val data: NoteUserData,
        private val activity: SettingsActivity
) : SettingListAdapater.OnItemClickListener {
    override fun onItemClicked(position: Int, view: View, id: Int, info: SettingListAdapater.ListSettingInfo<*>) {
        // The cast requires the value at this position to be an Int.
        data.penPressureEraseMode = info.values[position] as Int
        info.default = data.penPressureEraseMode
        activity.sendSetingsChange("pen_pressure_mode", data.penPressureEraseMode)
        val compomentLayout = activity.findViewById<CompomentLayout>(R.id.pen_pressure_erase_mode)
        compomentLayout.setSubHead(info.strings[position].toInt())
    }
}
