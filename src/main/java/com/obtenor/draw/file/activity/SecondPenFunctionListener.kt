/*
 * Stores the chosen action for the second pen button into the user data, saves all user data
 * through the activity and updates the pen button row's subheading. No settings change key is
 * sent.
 */
package com.obtenor.draw.file.activity

import android.view.View
import com.obtenor.draw.R
import com.obtenor.draw.file.adapter.SettingListAdapater
import com.obtenor.draw.views.CompomentLayout
import com.obtenor.paint.gson.note.NoteUserData

class SecondPenFunctionListener(
        private val data: NoteUserData,
        private val activity: SettingsActivity
) : SettingListAdapater.OnItemClickListener {
    override fun onItemClicked(position: Int, view: View, id: Int, info: SettingListAdapater.ListSettingInfo<*>) {
        data.secondPenFunction = info.values[position] as Int
        info.default = data.secondPenFunction
        activity.saveNoteUserData()
        val compomentLayout = activity.findViewById<CompomentLayout>(R.id.pen_button2_function)
        // The strings entry at the picked position is parsed as an Int for the subheading.
        compomentLayout.setSubHead(info.strings[position].toInt())
    }
}
