/*
 * Defines a RecyclerView subclass with no added behaviour, usable from XML layouts.
 */
package com.obtenor.draw

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

class NoteListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context, attrs, defStyle) {
}
