/*
 * A PopupWindow that applies the DialogShow animation style right after the superclass sets its
 * content, size and focusability.
 */
package com.obtenor.draw.dialog

import android.view.View
import android.widget.PopupWindow

import com.obtenor.draw.R

class XPopupWindow : PopupWindow {
    constructor(
            contentView: View?,
            width: Int,
            height: Int,
            focusable: Boolean
    ) : super(contentView, width, height, focusable) {
        animationStyle = R.style.DialogShow
    }
}
