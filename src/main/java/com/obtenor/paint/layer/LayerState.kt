package com.obtenor.paint.layer

import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.PageInfo
import java.lang.ref.WeakReference

/**
 * One page's layers before (undo) and after (redo) a layer change: the layer records of the page
 * info and the page's materials in layer order, which the records index into.
 */
class LayerState(
    page: Page,
    undoLayers: List<PageInfo.LayerInfo>,
    undoValue: List<Material>,
    redoLayers: List<PageInfo.LayerInfo>,
    redoValue: List<Material>
) {
    private val pageRef = WeakReference(page)
    private val undoLayerList = undoLayers.map { LayerHelper.copyInfo(it) }
    private val undoMaterials = ArrayList(undoValue)
    private val redoLayerList = redoLayers.map { LayerHelper.copyInfo(it) }
    private val redoMaterials = ArrayList(redoValue)

    fun page(): Page? = pageRef.get()

    /** Fresh copies, so applying a state never changes the stored one. */
    fun undoLayers(): List<PageInfo.LayerInfo> = undoLayerList.map { LayerHelper.copyInfo(it) }

    fun undoValue(): List<Material> = ArrayList(undoMaterials)

    fun redoLayers(): List<PageInfo.LayerInfo> = redoLayerList.map { LayerHelper.copyInfo(it) }

    fun redoValue(): List<Material> = ArrayList(redoMaterials)
}
