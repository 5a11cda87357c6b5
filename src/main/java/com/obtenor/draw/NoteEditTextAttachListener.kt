/*
 * Listens for the edit text being attached to a window.
 */
package com.obtenor.draw

import android.view.View

import com.obtenor.draw.file.view.NoteEditText

class NoteEditTextAttachListener(val editText: NoteEditText) :
    View.OnAttachStateChangeListener {

    /**
     * Toggling visibility off and then on reapplies the cursor after attach, since a repeated true
     * might not register as a change.
     */
    override fun onViewAttachedToWindow(view: View?) {
        editText.isCursorVisible = false
        editText.isCursorVisible = true
    }

    override fun onViewDetachedFromWindow(view: View?) {
    }
}
