/*
 * A settings row's contract: a click listener plus title and subhead text, each set from a string
 * or a resource id.
 */
package com.obtenor.draw.views

import android.view.View

interface SettingLayout {

    fun setClick(listener: View.OnClickListener)

    fun setSubHead(subhead: String)

    fun setTitle(title: String)

    fun setSubHead(subhead: Int)

    fun setTitle(title: Int)
}
