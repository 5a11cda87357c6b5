/*
 * Inflates note_select_text_menu with no parent, so the caller must attach the result; a null
 * mContext makes this throw.
 */
package com.obtenor.draw

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

internal class NoteSelectTextMenuInflater (private val board: PadWhiteBoard) : () -> ViewGroup {
    override fun invoke(): ViewGroup {
        val inflater = board.mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.note_select_text_menu, null) as ViewGroup
    }
}
