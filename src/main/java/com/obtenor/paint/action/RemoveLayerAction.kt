/*
 * Replays a layer removal from per-page LayerState snapshots: redo installs each page's redo layer
 * list and value, and undo installs the undo ones. The work runs on a new thread with the manager
 * flagged busy, and pages whose page() is null are skipped. Each method returns null because
 * nothing is repainted before it returns; the redraw and the listener call come after the loop.
 * doAction only logs.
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

class RemoveLayerAction : Action() {

    val list = ArrayList<LayerState>()

    override fun doAction(manager: PanelManager?, material: Material?) {
        XLog.dbg("DeleteLayerAction: doAction")
    }

    override fun redo(manager: PanelManager?): Rect? {
        XLog.dbg("DeleteLayerAction: redo")
        Utils.runInNewThread {
            manager?.busy = true
            for (state in list) {
                val page = state.page() ?: continue

                // Replacing the whole list instead of editing it keeps layerInfos identical to the
                // stored snapshot.
                page.pageInfo.layerInfos.clear()
                page.pageInfo.layerInfos.addAll(state.redoLayers())
                LayerHelper.applyLayer(page, state.redoValue())

                page.refreshPage()
            }

            manager?.busy = false
            manager?.reDraw()
            manager?.layerChangedListener?.onLayerChanged()
        }
        return null
    }

    override fun undo(manager: PanelManager?): Rect? {
        XLog.dbg("DeleteLayerAction: undo")
        Utils.runInNewThread {
            manager?.busy = true
            // Pages are restored in list order, and each one is refreshed after its layer value is
            // applied.
            for (state in list) {
                val page = state.page() ?: continue

                page.pageInfo.layerInfos.clear()
                page.pageInfo.layerInfos.addAll(state.undoLayers())
                LayerHelper.applyLayer(page, state.undoValue())
                page.refreshPage()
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
