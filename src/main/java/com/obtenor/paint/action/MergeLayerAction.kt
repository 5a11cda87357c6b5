/*
 * Replays a layer merge by swapping each affected page's layer list between the snapshots held in
 * LayerState entries. Redo and undo both work on a new thread, set the manager busy while pages
 * are rebuilt, then redraw and notify the layer listener. They return null because the repaint
 * happens after they return. doAction only logs, so list must be filled before either replay runs.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import com.obtenor.paint.layer.LayerHelper
import com.obtenor.paint.layer.LayerState
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class MergeLayerAction : Action() {

    val list = ArrayList<LayerState>()

    var mergeForwardIndex = -1

    override fun doAction(manager: PanelManager?, material: Material?) {
        XLog.dbg("MergeLayerAction: doAction")
    }

    override fun redo(manager: PanelManager?): Rect? {
        XLog.dbg("MergeLayerAction: redo")
        Utils.runInNewThread {
            manager?.busy = true

            for (data in list) {
                val page = data.page() ?: continue

                // Clearing first makes the layer records an exact copy of the snapshot before
                // applyLayer rebuilds the page from redoValue.
                page.pageInfo.layerInfos.clear()
                page.pageInfo.layerInfos.addAll(data.redoLayers())
                LayerHelper.applyLayer(page, data.redoValue())

                page.refreshPage()
            }

            // busy drops only after every page is rebuilt, so the redraw and the listener see the
            // finished layers.
            manager?.busy = false
            manager?.reDraw()
            manager?.layerChangedListener?.onLayerChanged()
        }
        return null
    }

    override fun undo(manager: PanelManager?): Rect? {
        XLog.dbg("MergeLayerAction: undo")
        Utils.runInNewThread {
            manager?.busy = true

            for (state in list) {
                val page = state.page() ?: continue

                page.pageInfo.layerInfos.clear()
                page.pageInfo.layerInfos.addAll(state.undoLayers())
                page.refreshPage()
                LayerHelper.applyLayer(page, state.undoValue())

            }

            manager?.busy = false
            manager?.reDraw()
            manager?.layerChangedListener?.onLayerChanged()
        }
        return null
    }

    override fun onTouch(manager: PanelManager?, event: MotionEvent?): Boolean {
        return false
    }
}
