/*
 * Keeps the horizontal custom toolbar in step with activity.toolbars: customUserActions and that
 * list stay index-aligned, new actions go to index 0 of both and removals use the same index. The
 * toolbars list and saved user data change only when NoteBaseActivity.mUserData is set. Every
 * change reports the current action names and their count to SensorsCollection.
 */
package com.obtenor.draw.padActivityFeatures

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.ToolbarItemAdapter
import com.obtenor.draw.sensors.SensorsCollection
import org.json.JSONArray

class CustomToolAction(val activity: PadActivity) {
    val customUserActions = mutableListOf<UserAction>()

    var toolbarItemAdapter: ToolbarItemAdapter? = null

    /**
     * Appends rather than replaces, so a second call duplicates every stored action.
     */
    fun initCustomToolbar() {
        val customTools = activity.findViewById<RecyclerView>(R.id.custom_tools)

        val layoutManager =
            LinearLayoutManager(activity.applicationContext, LinearLayoutManager.HORIZONTAL, false)

        customUserActions.addAll(UserAction.strings2actions(activity.toolbars))
        toolbarItemAdapter = ToolbarItemAdapter(activity, customUserActions)
        customTools.layoutManager = layoutManager
        customTools.adapter = toolbarItemAdapter

        val names = JSONArray()
        customUserActions.forEach {
            names.put(activity.getString(it.nameRes))
        }
        SensorsCollection.profileSet("added_function", names)
        SensorsCollection.profileSet("added_function_count", names.length())
    }

    fun addToolAction(action: UserAction) {
        customUserActions.add(0, action)
        toolbarItemAdapter?.notifyItemInserted(0)
        // Without user data only the on-screen list changes and nothing is saved.
        if (NoteBaseActivity.mUserData != null) {
            activity.toolbars.add(0, action.name)
            activity.saveNoteUserData()
        }

        val names = JSONArray()
        customUserActions.forEach {
            names.put(activity.getString(it.nameRes))
        }
        SensorsCollection.profileSet("added_function", names)
        SensorsCollection.profileSet("added_function_count", names.length())
    }

    /**
     * Does nothing for an action that is not in the list.
     */
    fun removeToolAction(action: UserAction) {
        val index = customUserActions.indexOf(action)
        if (index >= 0) {
            customUserActions.removeAt(index)
            toolbarItemAdapter?.notifyItemRemoved(index)
            activity.settingsMenuAdapter?.updateToolbars()
            if (NoteBaseActivity.mUserData != null) {
                val toolbars = activity.toolbars
                // Removes the string at the same position, relying on both lists sharing order.
                if (index >= 0 && toolbars.size > index)
                    toolbars.removeAt(index)
                activity.saveNoteUserData()
            }

            val names = JSONArray()
            customUserActions.forEach {
                names.put(activity.getString(it.nameRes))
            }
            SensorsCollection.profileSet("added_function", names)
            SensorsCollection.profileSet("added_function_count", names.length())
        }
    }
}
