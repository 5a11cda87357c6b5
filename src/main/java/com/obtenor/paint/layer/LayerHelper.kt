package com.obtenor.paint.layer

import com.obtenor.paint.action.MergeLayerAction
import com.obtenor.paint.action.RemoveLayerAction
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.PageInfo
import com.obtenor.paint.utils.Utils

/**
 * Layer operations. A page keeps its layers as Page.PageLayer objects; the page info keeps the
 * same layers as LayerInfo records that index into the page's materials in layer order. Every
 * change here keeps both in step. Operations from the layer panel apply to all shown pages, so
 * the layer indexes stay the same across them.
 */
object LayerHelper {

    @JvmStatic
    fun copyInfo(info: PageInfo.LayerInfo): PageInfo.LayerInfo {
        return PageInfo.LayerInfo().also {
            it.start = info.start
            it.end = info.end
            it.starts = ArrayList(info.starts)
            it.ends = ArrayList(info.ends)
            it.show = info.show
            it.name = info.name
        }
    }

    /** The page's materials, layer after layer. */
    @JvmStatic
    fun flatMaterials(page: Page): List<Material> {
        val result = ArrayList<Material>()
        for (layer in page.getLayers()) {
            result.addAll(layer.materials)
        }
        return result
    }

    /** Rewrites the page info's layer records from the page's layers. */
    @JvmStatic
    fun syncLayerInfos(page: Page) {
        val infos = ArrayList<PageInfo.LayerInfo>()
        var index = 0
        for (layer in page.getLayers()) {
            val info = PageInfo.LayerInfo()
            info.start = index
            index += layer.materials.size
            info.end = index
            info.starts = arrayListOf(info.start)
            info.ends = arrayListOf(info.end)
            info.show = layer.visible
            info.name = layer.name ?: ""
            infos.add(info)
        }
        page.pageInfo.layerInfos.clear()
        page.pageInfo.layerInfos.addAll(infos)
        page.setDirty(true)
    }

    /**
     * Rebuilds the page's layers from its layer records over the given materials (in layer
     * order). Without records the page gets one layer holding everything.
     */
    @JvmStatic
    fun applyLayer(page: Page, value: List<Material>) {
        val layers = page.getLayers()
        val infos = page.pageInfo.layerInfos
        layers.clear()
        if (infos.isEmpty()) {
            val layer = Page.PageLayer()
            layer.materials.addAll(value)
            layers.add(layer)
        } else {
            for (info in infos) {
                val layer = Page.PageLayer()
                layer.name = info.name
                layer.visible = info.show
                val starts = if (info.starts.isNotEmpty()) info.starts else listOf(info.start)
                val ends = if (info.ends.isNotEmpty()) info.ends else listOf(info.end)
                for (i in starts.indices) {
                    val from = starts[i].coerceIn(0, value.size)
                    val to = ends.getOrElse(i) { from }.coerceIn(from, value.size)
                    layer.materials.addAll(value.subList(from, to))
                }
                layers.add(layer)
            }
        }
        page.setDirty(true)
    }

    private fun snapshot(page: Page): Pair<List<PageInfo.LayerInfo>, List<Material>> {
        syncLayerInfos(page)
        return Pair(page.pageInfo.layerInfos.map { copyInfo(it) }, flatMaterials(page))
    }

    /** Adds an empty layer on top. */
    @JvmStatic
    fun addLayer(page: Page) {
        val layers = page.getLayers()
        if (layers.isEmpty()) {
            // The page's materials so far become the first layer.
            layers.add(Page.PageLayer())
        }
        val layer = Page.PageLayer()
        layer.name = ""
        layers.add(layer)
        syncLayerInfos(page)
    }

    /** Shows or hides layer index on every shown page. */
    @JvmStatic
    fun setLayerVisible(manager: PanelManager, show: Boolean, index: Int) {
        for (page in ArrayList(manager.getCurrentPages())) {
            val layer = page.getLayers().getOrNull(index) ?: continue
            layer.visible = show
            syncLayerInfos(page)
        }
        manager.setNoteDirtyOnly(true)
        manager.reDraw()
        manager.getLayerChangedListener()?.onLayerChanged()
    }

    @JvmStatic
    fun renameLayer(manager: PanelManager, name: String, index: Int) {
        for (page in ArrayList(manager.getCurrentPages())) {
            val layer = page.getLayers().getOrNull(index) ?: continue
            layer.name = name
            syncLayerInfos(page)
        }
        manager.setNoteDirtyOnly(true)
        manager.getLayerChangedListener()?.onLayerChanged()
    }

    /**
     * Removes the selected layers, with their materials, from every shown page; at least one
     * layer is kept. Undoable through RemoveLayerAction.
     */
    @JvmStatic
    fun deleteLayers(manager: PanelManager, indexes: ArrayList<Int>) {
        if (indexes.isEmpty()) return
        val sorted = indexes.distinct().sortedDescending()
        val action = RemoveLayerAction()
        var lastPage: Page? = null
        for (page in ArrayList(manager.getCurrentPages())) {
            val layers = page.getLayers()
            if (layers.isEmpty()) continue
            val before = snapshot(page)
            for (i in sorted) {
                if (i in layers.indices) {
                    layers.removeAt(i)
                }
            }
            if (layers.isEmpty()) {
                layers.add(Page.PageLayer())
            }
            syncLayerInfos(page)
            val after = snapshot(page)
            action.list.add(LayerState(page, before.first, before.second, after.first, after.second))
            page.refreshPage()
            lastPage = page
        }
        finish(manager, action, lastPage)
    }

    /**
     * Merges the selected layers into the lowest of them, keeping the layer order of the
     * materials. Undoable through MergeLayerAction.
     */
    @JvmStatic
    fun mergeLayers(manager: PanelManager, indexes: ArrayList<Int>) {
        val sorted = indexes.distinct().sorted()
        if (sorted.size < 2) return
        val target = sorted.first()
        val action = MergeLayerAction()
        action.mergeForwardIndex = target
        var lastPage: Page? = null
        for (page in ArrayList(manager.getCurrentPages())) {
            val layers = page.getLayers()
            if (target !in layers.indices) continue
            val before = snapshot(page)
            val merged = layers[target]
            for (i in sorted.drop(1)) {
                layers.getOrNull(i)?.let { merged.materials.addAll(it.materials) }
            }
            for (i in sorted.drop(1).sortedDescending()) {
                if (i in layers.indices) layers.removeAt(i)
            }
            syncLayerInfos(page)
            val after = snapshot(page)
            action.list.add(LayerState(page, before.first, before.second, after.first, after.second))
            page.refreshPage()
            lastPage = page
        }
        finish(manager, action, lastPage)
    }

    private fun finish(manager: PanelManager, action: com.obtenor.paint.action.Action, page: Page?) {
        val current = manager.getCurrentPage()
        val count = current?.getLayers()?.size ?: 1
        if (manager.getCurrentLayerIndex() >= count) {
            manager.setCurrentLayerIndex(count - 1)
        }
        if (page != null) {
            manager.addAction(current ?: page, action)
        }
        manager.reDraw()
        manager.getLayerChangedListener()?.onLayerChanged()
    }

    /**
     * Ends the use of layers: every shown page keeps one layer with all its materials.
     */
    @JvmStatic
    fun closeLayers(manager: PanelManager) {
        Utils.runInNewThread {
            manager.setBusy(true)
            for (page in ArrayList(manager.getCurrentPages())) {
                val all = flatMaterials(page)
                val layers = page.getLayers()
                layers.clear()
                val layer = Page.PageLayer()
                layer.materials.addAll(all)
                layers.add(layer)
                syncLayerInfos(page)
                page.refreshPage()
            }
            manager.setCurrentLayerIndex(0)
            manager.setBusy(false)
            manager.reDraw()
            manager.getLayerChangedListener()?.onLayerChanged()
        }
    }
}
