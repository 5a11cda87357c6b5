/*
 * EditText line helpers that return -1 without a layout; plain forms give view coordinates,
 * ForCoordinate forms raw layout coordinates.
 */
package com.obtenor.paint.utils

import android.widget.EditText

internal val EditText.cursorLine get() = if (layout == null || selectionStart < 0) -1 else layout.getLineForOffset(selectionStart)

/**
 * Line top 100, scrollY 40 and paddingTop 8 give 68.
 */
internal fun EditText.getLineTop(line: Int) = if (layout == null) -1 else layout.getLineTop(line) - scrollY + paddingTop

internal fun EditText.getLineTopForCoordinate(line: Int) = if (layout == null) -1 else layout.getLineTop(line)

internal fun EditText.getLineBottom(line: Int) = if (layout == null) -1 else layout.getLineBottom(line) - scrollY + paddingTop

internal fun EditText.getLineBottomForCoordinate(line: Int) = if (layout == null) -1 else layout.getLineBottom(line)
