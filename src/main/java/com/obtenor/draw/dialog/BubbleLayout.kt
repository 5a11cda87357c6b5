/*
 * Makes the library bubble layout available in this package with the standard view constructors
 * and adds no behaviour.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.util.AttributeSet

class BubbleLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : com.xujiaji.happybubble.BubbleLayout(context, attrs, defStyleAttr)
