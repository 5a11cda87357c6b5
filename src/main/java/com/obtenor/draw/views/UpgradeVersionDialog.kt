package com.obtenor.draw.views

import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity

/**
 * Asks whether to download the newer version. The update button passes true to the action (the
 * caller dismisses the dialog), cancel passes false and closes the dialog.
 */
class UpgradeVersionDialog(activity: NoteBaseActivity) : MessageDialog(activity) {
    private var action: ((Boolean) -> Unit)? = null

    init {
        setMessage(R.string.message_update)
        setButtonLeftOnClickListener(R.string.cancel) {
            action?.invoke(false)
            dismiss()
        }
        setButtonRightOnClickListener(R.string.update) {
            action?.invoke(true)
        }
    }

    /** May be set after show(); the buttons read it when clicked. */
    fun setAction(action: (Boolean) -> Unit) {
        this.action = action
    }
}
