/*
 * RelativeLayout that calls layoutChanged on its PadActivity whenever its width or height changes.
 * The call is deferred through Utils.runInUIThread with 10, and nothing happens while padActivity
 * is null.
 */
package com.obtenor.draw.file.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.obtenor.draw.PadActivity
import com.obtenor.paint.utils.Utils

class PanelLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context,attrs,defStyleAttr){

    var padActivity: PadActivity? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            Utils.runInUIThread(10) {
                padActivity?.layoutChanged()
            }
        }
    }
}
