/*
 * Inflates the content_menu layout with no parent, so the caller must attach the result; a null
 * mContext makes this throw.
 */
package com.obtenor.draw

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

internal class ContentMenuInflater (private val board: PadWhiteBoard) : () -> ViewGroup  {
    override fun invoke(): ViewGroup {
        val inflater = board.mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.content_menu, null) as ViewGroup
    }
}
