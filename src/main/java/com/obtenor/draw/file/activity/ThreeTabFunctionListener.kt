/*
 * Saves the option chosen for the three-finger tap into the user data, persists all user data
 * through the activity and relabels the three tap row. Values and strings are read at the same
 * position.
 */
package com.obtenor.draw.file.activity

import android.view.View
import com.obtenor.draw.R
import com.obtenor.draw.file.adapter.SettingListAdapater
import com.obtenor.draw.views.CompomentLayout
import com.obtenor.paint.gson.note.NoteUserData

class ThreeTabFunctionListener(
        private val data: NoteUserData,
        private val activity: SettingsActivity
) : SettingListAdapater.OnItemClickListener {
    override fun onItemClicked(position: Int, view: View, id: Int, info: SettingListAdapater.ListSettingInfo<*>) {
        data.fingerTap3 = info.values[position] as Int
        info.default = data.fingerTap3
        activity.saveNoteUserData()
        val compomentLayout = activity.findViewById<CompomentLayout>(R.id.three_tab_function)
        // strings holds integer text that is parsed here for setSubHead.
        compomentLayout.setSubHead(info.strings[position].toInt())
    }
}
