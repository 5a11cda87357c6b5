/*
 * Builds the pen box switch icon when invoked as a function. Each click reports a view-click
 * analytics event and asks the layout to show the pen sets anchored to that icon.
 */
package com.obtenor.draw.file.view

import android.content.Context
import com.obtenor.draw.R
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.SvgView

internal class PenBoxSwitchProvider(
    private val context: Context,
    private val layout: PenBoxLayout
) : () -> SvgView {
    override fun invoke(): SvgView {
        val result = SvgView(context)
        result.setVectorDrawable(R.drawable.ic_pen_box_switch)
        result.setOnClickListener {
            SensorsCollection.eventViewClick(it, "笔盒")
            layout.showPenSets(result)
        }
        return result
    }
}
