/*
 * Handles a pick in the back-gesture settings list by saving the chosen Int into the user data and
 * reporting it under "key_disable_guesture". It then updates the subheading of the row with the
 * matching text.
 */
package com.obtenor.draw.file.activity

import android.view.View
import com.obtenor.draw.R
import com.obtenor.draw.file.adapter.SettingListAdapater
import com.obtenor.draw.views.CompomentLayout
import com.obtenor.paint.gson.note.NoteUserData

class DisableGestureModeListener(
        private val data: NoteUserData,
        private val activity: SettingsActivity
) : SettingListAdapater.OnItemClickListener {
    override fun onItemClicked(position: Int, view: View, id: Int, info: SettingListAdapater.ListSettingInfo<*>) {
        data.disableGuestureMode = info.values[position] as Int
        info.default = data.disableGuestureMode
        activity.sendSetingsChange("key_disable_guesture", data.disableGuestureMode)
        val compomentLayout = activity.findViewById<CompomentLayout>(R.id.disable_back_gesture)
        // The strings entry is parsed with toInt, so it must be integer text or a
        // NumberFormatException is thrown.
        compomentLayout.setSubHead(info.strings[position].toInt())
    }
}
