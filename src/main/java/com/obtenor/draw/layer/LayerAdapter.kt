/*
 * Shows each layer of the active page as a RecyclerView row with a name, a visibility toggle, a
 * settings bubble and one or two preview thumbnails. Binding reads the layer list from
 * BaseActivity.getActivatedPanelManager() and renders previews on a background thread. It reuses a
 * cache file per page and layer when that file is not older than the page, and posts the decoded
 * bitmap back to the row's view. Row click handlers share the selection state (currentLayerIndex,
 * isSelectMode, selectLayers) with the delete and merge actions, which hand the selected indices
 * to LayerHelper and then clear them. The property setters work through Utils.runInUIThread,
 * updating visible holders directly and asking the adapter to rebind the others.
 */
package com.obtenor.draw.layer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.layer.LayerHelper
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.xujiaji.happybubble.BubbleDialog
import java.io.File
import java.util.Collections

/**
 * The context must be a PadActivity when the settings bubble opens, because showSettingDialog
 * casts it to one.
 */
class LayerAdapter(val context: Context) : RecyclerView.Adapter<LayerAdapter.ViewHolder>() {

    /**
     * Adapter position of the highlighted row, where -1 means none. The setter returns early on an
     * unchanged value and stores the new value only inside the UI-thread block, so the old index
     * is captured first for unhighlighting. Rows that are not laid out are rebound with
     * notifyItemChanged instead.
     */
    var currentLayerIndex = -1
        set(value) {
            if(field == value)
                return
            val oldIndex = field
            Utils.runInUIThread {
                recyclerView?.findViewHolderForAdapterPosition(oldIndex)?.let { it.itemView.isSelected = false } ?: notifyItemChanged(oldIndex)
                recyclerView?.findViewHolderForAdapterPosition(value)?.let { it.itemView.isSelected = true } ?: notifyItemChanged(value)
                field = value
            }
        }

    /**
     * Compact mode, applied by ViewHolder.initView. Changing it reapplies the layout to every
     * laid-out row and rebinds the others.
     */
    var isSimple = false
        set(value) {
            field = value
            Utils.runInUIThread{
                (0 until itemCount).forEach {
                    val holder = recyclerView?.findViewHolderForAdapterPosition(it)
                    if(holder == null) {
                        notifyItemChanged(it)
                    } else if(holder is ViewHolder) {
                        holder.initView()
                    }
                }
            }
        }

    /**
     * Set in onAttachedToRecyclerView. While it is null, the setters fall back to
     * notifyItemChanged for every position.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Entering or leaving select mode empties selectLayers, then shows or hides each row's
     * checkbox and unchecks it. On leaving, the row at the panel manager's current layer (or 0) is
     * highlighted again. The field is written last inside the UI block, so until that block runs
     * the property still reads the old value.
     */
    var isSelectMode: Boolean = false
        set(value) {
            Utils.runInUIThread {
                selectLayers.clear()
                (0 until itemCount).forEach {
                    val rpv = recyclerView?.findViewHolderForAdapterPosition(it)
                    if(rpv == null) {
                        notifyItemChanged(it)
                    } else if(rpv is ViewHolder) {
                        rpv.isSelectMode = value
                        rpv.setSelect(false)
                    }
                }
                if(!value){
                    recyclerView?.findViewHolderForAdapterPosition(BaseActivity.getActivatedPanelManager()?.currentLayerIndex ?: 0)?.let {
                        (it as ViewHolder).setSelect(true)
                    }
                }
                field = value
            }
        }

    /**
     * Pixel size of every rendered layer preview; both render paths create ARGB_8888 bitmaps of
     * this size.
     */
    private val previewWidth = context.resources.getDimensionPixelSize(R.dimen.layer_preview_width)
    private val previewHeight = context.resources.getDimensionPixelSize(R.dimen.layer_preview_height)

    /**
     * Adapter positions chosen in select mode. A row click toggles its position in or out, and
     * this list is what LayerHelper deletes or merges.
     */
    val selectLayers = ArrayList<Int>()

    private val iconColor = context.getColor(R.color.icon_color)
    private val iconDisableColor = context.getColor(R.color.icon_disabled_color)

    /**
     * Page paths currently being rendered by showLayerPreview. It is synchronized because bind
     * work runs on background threads, and it lets a second thread for the same page wait instead
     * of rendering at once.
     */
    private val loadingPath = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Bitmaps that rows were given through showImage; an entry is swapped out when its row gets a
     * new preview.
     */
    private val bitmaps = mutableListOf<Bitmap>()

    /**
     * Removes both thumbnail cache files for each selected row that has a laid-out holder. Rows
     * without a holder are skipped, so their files stay on disk. It must run before selectLayers
     * is cleared.
     */
    private fun deleteCacheFile() {
        selectLayers.forEach {
            val holder = recyclerView?.findViewHolderForAdapterPosition(it) ?: return@forEach
            holder as ViewHolder
            val cacheFile = File(holder.cachePathL)
            if(cacheFile.exists()) {
                cacheFile.delete()
            }
            val cacheFile2 = File(holder.cachePathR)
            if(cacheFile2.exists()) {
                cacheFile2.delete()
            }
        }
    }

    /**
     * Adds this row to any positions already in selectLayers and goes through the same
     * confirmation as deleteLayers.
     */
    private fun deleteLayer(layer:Int){
        selectLayers.add(layer)
        deleteLayers()
    }

    /**
     * Does nothing on an empty selection; otherwise it shows a confirm dialog. Either button
     * clears selectLayers and leaves select mode, but only confirm deletes the layers and their
     * cache files.
     */
    fun deleteLayers() {
        if(selectLayers.size == 0) {
            return
        }
        Utils.runInUIThread {
            val messageDialog = MessageDialog(context)
            messageDialog.setMessage(R.string.layer_delete_hint)
            messageDialog.setButtonRightOnClickListener(R.string.confirm) {
                messageDialog.dismiss()
                val activePageManager = BaseActivity.getActivatedPanelManager()
                activePageManager?.let {
                    LayerHelper.deleteLayers(it, selectLayers)
                }
                // Runs after LayerHelper.deleteLayers, while selectLayers still holds the indices
                // used to find the holders.
                deleteCacheFile()
                selectLayers.clear()
                isSelectMode = false
            }
            messageDialog.setButtonLeftOnClickListener(R.string.cancel) {
                messageDialog.dismiss()
                selectLayers.clear()
                isSelectMode = false
            }
            messageDialog.show()
        }
    }

    /**
     * Row count is the active page's layer count, or 0 when there is no current page or layer
     * list.
     */
    override fun getItemCount() =
            BaseActivity.getActivatedPanelManager().currentPage?.layers?.size ?: 0

    /**
     * Merges the selected layers without confirmation, then deletes their cache files and resets
     * the selection the same way a confirmed delete does.
     */
    fun mergeLayers() {
        val activePageManager = BaseActivity.getActivatedPanelManager()
        activePageManager?.let {
            LayerHelper.mergeLayers(it, selectLayers)
        }
        deleteCacheFile()
        selectLayers.clear()
        isSelectMode = false
    }

    /**
     * Re-renders only the current layer's preview on the UI thread and saves it to the row's cache
     * path on a new thread. Example: with current layer 2 in double page mode, row 2 gets its left
     * preview from the current page and its right preview from page currentPageIndex + 1. Nothing
     * happens when that row has no laid-out holder.
     */
    fun notifyCurrentBitmap() {
        Utils.runInUIThread {
            val activePageManager = BaseActivity.getActivatedPanelManager() ?: return@runInUIThread
            val currentPage = activePageManager.currentPage  ?: return@runInUIThread
            val currentIndex = activePageManager.currentLayerIndex
            currentLayerIndex = currentIndex
            val holder = recyclerView?.findViewHolderForAdapterPosition(currentIndex) as? ViewHolder ?: return@runInUIThread
            // The previous left bitmap is cleaned before the row is given the new one.
            BitmapUtils.cleanBitmap(holder.bitmapL)
            val layerBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
            val previewBitmap = activePageManager.getLayerPreview(currentPage, activePageManager.currentPageIndex, layerBitmap, previewWidth, previewHeight, holder.adapterPosition)
            holder.preview?.setImageBitmap(previewBitmap)
            holder.bitmapL = previewBitmap
            // Saving is skipped when getLayerPreview returned null or an already recycled bitmap.
            if(previewBitmap?.isRecycled == false) {
                Utils.runInNewThread{
                    BitmapUtils.saveBitmapToFile(previewBitmap, holder.cachePathL)
                }
            }
            if(activePageManager.isDoublePageMode) {
                val nextPage = activePageManager.getPage(activePageManager.currentPageIndex+1)
                BitmapUtils.cleanBitmap(holder.bitmapR)
                val layerBitmap2 = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
                val previewBitmapR = activePageManager.getLayerPreview(nextPage, activePageManager.currentPageIndex+1, layerBitmap2, previewWidth, previewHeight, currentIndex)
                holder.previewRight?.setImageBitmap(previewBitmapR)
                holder.bitmapR = previewBitmapR
                if(previewBitmapR?.isRecycled == false) {
                    Utils.runInNewThread{
                        BitmapUtils.saveBitmapToFile(previewBitmapR, holder.cachePathR)
                    }
                }
            }
        }


    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyLayers() {
        Utils.runInUIThread{
            notifyDataSetChanged()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * Ignores indices outside 0 until itemCount; otherwise it updates the panel manager first and
     * then the highlight.
     */
    fun setCurrentLayer(manager: PanelManager, layerIndex: Int) {
        if(layerIndex<0 || layerIndex>=itemCount) {
            return
        }
        manager.currentLayerIndex = layerIndex
        this.currentLayerIndex = layerIndex
    }

    /**
     * The listeners read holder.adapterPosition when clicked rather than capturing position, so
     * they follow the row after it moves. The preview part below still runs when the layer is
     * missing, as long as a page exists.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val activePageManager = BaseActivity.getActivatedPanelManager() ?: return
        val currentPage = activePageManager.currentPage ?: return
        val layer = currentPage.layers.getOrNull(holder.adapterPosition)
        if(layer == null) {
            XLog.dbg("layer = null")
        } else {
            holder.itemView.setOnClickListener {
                if (isSelectMode) {
                    // Toggle: the position is added if absent or removed if present, and the
                    // checkbox follows the new state.
                    val has = selectLayers.contains(holder.adapterPosition)
                    if (has) {
                        selectLayers.remove(holder.adapterPosition)
                    } else {
                        selectLayers.add(holder.adapterPosition)
                    }
                    holder.setSelect(!has)
                } else {
                    setCurrentLayer(activePageManager, holder.adapterPosition)
                }
            }

            holder.more?.setOnClickListener {
                showSettingDialog(holder, it)
            }

            holder.select?.setOnClickListener {
                // The checkbox forwards to the row click, so both share the same toggle logic.
                holder.itemView.performClick()
            }

            holder.show?.setOnClickListener {
                // Reads visible from the layer bound here, then switches the icon to the state
                // after the toggle.
                val show = layer.visible
                BaseActivity.getActivatedPanelManager()?.let {
                    LayerHelper.setLayerVisible(it, !show, holder.adapterPosition)
                }
                holder.show?.setVectorDrawable(
                        if (!show) {
                            R.drawable.ic_layer_show
                        } else {
                            R.drawable.ic_layer_hide
                        }
                )
                holder.show?.findAllRichPaths()?.forEach {
                    if(it == null) {
                        return@setOnClickListener
                    }
                    it.fillColor = if (!show) {
                        iconDisableColor
                    } else {
                        iconColor
                    }
                }
            }
            holder.show?.setVectorDrawable(
                    if (layer.visible)
                        R.drawable.ic_layer_show
                    else
                        R.drawable.ic_layer_hide
            )
            holder.show?.findAllRichPaths()?.forEach {
                it?.fillColor = if (layer.visible) {
                    iconDisableColor
                } else {
                    iconColor
                }
            }
            holder.isSelectMode = isSelectMode
            // In select mode the highlight follows selectLayers. Otherwise only the row matching
            // the panel manager's current layer is highlighted, and the adapter's
            // currentLayerIndex is synced to it.
            if(isSelectMode) {
                holder.setSelect(selectLayers.contains(holder.adapterPosition))
            } else {
                holder.setSelect(holder.adapterPosition == activePageManager.currentLayerIndex)
                currentLayerIndex = activePageManager.currentLayerIndex
            }

            holder.name?.text = layer.name
        }
        val path = currentPage.pagePath
        holder.pagePathL = path
        // The cache name is NOTE_THUMB, then the MD5 of the page path, then _l_ or _r_ and the
        // adapter position. For position 3 the left name ends in _l_3, and showLayerPreview checks
        // that suffix to reject work for a moved row.
        val cacheFileL = BaseActivity.NOTE_THUMB + Utils.getMD5(path) + "_l_" + holder.adapterPosition
        holder.cachePathL = cacheFileL
        val cacheFileLCopy = File(cacheFileL)
        // Cleared at once so a recycled row does not show its previous preview while the new one
        // loads.
        holder.preview?.setImageBitmap(null)

        var cacheFileR: File? = null
        var nextPage: Page? = null
        var pagePathR = ""
        var cacheFileRP = ""
        // The right preview is visible only in double page mode. If the next page is null,
        // cacheFileR stays null and showLayerPreview returns without drawing.
        holder.previewRight?.visibility = if(activePageManager.isDoublePageMode) View.VISIBLE else View.GONE
        if(activePageManager.isDoublePageMode) {
            nextPage = activePageManager.getPage(activePageManager.currentPageIndex+1)
            if(nextPage != null) {
                pagePathR = nextPage.pagePath
                holder.pagePathR = pagePathR
                cacheFileRP = BaseActivity.NOTE_THUMB + Utils.getMD5(pagePathR) + "_r_" + holder.adapterPosition
                holder.cachePathR = cacheFileRP
                cacheFileR = File(cacheFileRP)
                holder.previewRight?.setImageBitmap(null)
            }
        }
        // Rendering and file IO run off the UI thread. Exceptions are only logged, which leaves
        // the preview empty.
        Utils.runInNewThread{
            try {
                showLayerPreview(holder, cacheFileLCopy, cacheFileL, path, currentPage, true)
                if(activePageManager.isDoublePageMode) {
                    showLayerPreview(holder, cacheFileR, cacheFileRP, pagePathR, nextPage, false)
                }
            } catch(e:Exception) {
                XLog.error("show layer", e)
            }
        }
        // Runs last so the row's visibility reflects compact and double page mode.
        holder.initView()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =  LayoutInflater.from(context).inflate(R.layout.layer_item_layout, parent, false)
        return ViewHolder(view)
    }

    /**
     * Shows one side of a row from its cache file and may be called from a background thread. The
     * path check runs before posting; all view and bitmap work is posted to the preview view, and
     * it needs the page file to still exist as a regular file when that post runs.
     */
    private fun showImage(holder: ViewHolder, filePath:String, renderedPagePath:String, first:Boolean){
        val pagePath = if(first) {
            holder.pagePathL
        } else {
            holder.pagePathR
        }
        val previewView = if(first) {
            holder.preview
        } else {
            holder.previewRight
        }
        var dstBitmap = if(first) {
            holder.bitmapL
        } else {
            holder.bitmapR
        }
        // renderedPagePath is the page path the preview was rendered for. If the holder
        // has since been rebound to a different page or row, the result is dropped so a recycled
        // row never shows another row's preview.
        val cachePath = if(first) holder.cachePathL else holder.cachePathR
        if(renderedPagePath != pagePath || filePath != cachePath) {
            return
        }
        previewView?.post{
            if(!File(pagePath).exists() || File(pagePath).isDirectory) {
                return@post
            }
            // If decoding fails, the current image stays.
            val bitmap = BitmapUtils.getBitmapFromFile(filePath) ?: return@post
            previewView?.setImageBitmap(null)
            previewView?.setImageDrawable(null)
            previewView?.setImageBitmap(bitmap)
            if(dstBitmap != null && !dstBitmap!!.isRecycled) {
                val oldBitmap = dstBitmap!!
                // recycle the replaced bitmap later, once it is no longer drawn
                Utils.runInComputationThread(20000) {
                    synchronized(oldBitmap) {
                        oldBitmap.recycle()
                    }
                }
            }
            // The replaced bitmap leaves the list and the new one is added, so the list tracks
            // what each row now shows.
            dstBitmap?.let {
                bitmaps.remove(it)
            }
            dstBitmap = bitmap
            bitmaps.add(dstBitmap!!)
            // The holder keeps the new bitmap, so the next render cleans it, together with the
            // file it came from.
            if(first) {
                holder.bitmapL = bitmap
                holder.cachePathL = filePath
            } else {
                holder.bitmapR = bitmap
                holder.cachePathR = filePath
            }
        }
    }

    /**
     * Chooses between the cache and a fresh render for one side of a row, on a background thread.
     * The cache is used when the file's last modified time is not earlier than page.pageInfo.date.
     * It returns quietly when there is no panel manager, cache file or page.
     */
    private fun showLayerPreview(holder: ViewHolder, cacheFile:File?, cacheFilePath:String, pagePath:String, page:Page?, first:Boolean) {
        val activePageManager = BaseActivity.getActivatedPanelManager() ?: return
        if(cacheFile == null) {
            return
        }
        if(page == null) {
            return
        }
        if(cacheFile.exists() && cacheFile.lastModified() >= page.pageInfo.date) {
            showImage(holder, cacheFilePath, pagePath, first)
            return
        }
        var isLoading = false
        if(loadingPath.contains(pagePath)) {
            // another thread is rendering this page, wait briefly for its cache file
            var waitTimes = 1
            isLoading = true
            // waitTimes starts at 1, so the loop sleeps at most twice, about 400 ms in all: after
            // the first sleep it is 2 and the loop continues, after the second it is 3 and the
            // loop stops.
            do {
                waitTimes++
                Thread.sleep(200)
            } while(loadingPath.contains(pagePath) && waitTimes <= 2)
        }
        // After waiting, an existing cache file is shown only if it is at least as new as the
        // page; otherwise this thread renders the page itself.
        if(isLoading && cacheFile.exists() && cacheFile.lastModified() >= page.pageInfo.date){
            showImage(holder, cacheFilePath, pagePath, first)
            return
        }
        // Marks the page as being rendered so other bind threads wait. The finally block below
        // removes it, so an exception here cannot leave other threads waiting on it.
        loadingPath.add(pagePath)
        try {
            val layerIndex = holder.adapterPosition
            // Stops if the holder was recycled or moved since binding. For example, a path ending
            // in _r_4 only matches position 4.
            if(layerIndex < 0 || !cacheFilePath.endsWith("_$layerIndex")) {
                return
            }
            BitmapUtils.cleanBitmap(if(first) {
                holder.bitmapL
            } else {
                holder.bitmapR
            })
            // The left side renders pageIndex and the right side pageIndex + 1.
            var pageIndex = activePageManager.currentPageIndex
            val layerBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
            val previewBitmap = activePageManager.getLayerPreview(
                    page,
                    if (first) {
                        pageIndex
                    } else {
                        pageIndex + 1
                    }, layerBitmap, previewWidth, previewHeight, layerIndex)
            if(previewBitmap != null && !previewBitmap.isRecycled) {
                // The image is shown only from the saved file, so a failed save leaves the row
                // empty.
                val success = BitmapUtils.saveBitmapToFile(previewBitmap, cacheFilePath)
                if(success) {
                    showImage(holder, cacheFilePath, pagePath, first)
                }
            }
        } finally {
            loadingPath.remove(pagePath)
        }
    }

    /**
     * Opens a bubble dialog to the left of the anchor with rename, clear and delete controls for
     * the holder's row.
     */
    private fun showSettingDialog(holder: ViewHolder, anchor: View) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.change_layer_name, null) as ViewGroup
        val etName = view.findViewById<EditText>(R.id.et_name)
        val clear = view.findViewById<SvgView>(R.id.clear_name)

        val layerLock = view.findViewById<SvgView>(R.id.layer_lock)

        val del = view.findViewById<View>(R.id.ll_layer_delete)

        val dialog = DialogUtils.showDialog(context as PadActivity, view, anchor, BubbleDialog.Position.LEFT, null, true, false, 1) {
        }
        del.setOnClickListener {
            dialog.dismiss()
            deleteLayer(holder.adapterPosition)
        }
        holder.name?.let {
            etName.setText(it.text)
            etName.setSelection(it.text.length)
        }
        // A rename is committed when the name field loses focus. A blank or unchanged trimmed name
        // is ignored; any other name updates both the row label and the layer.
        etName.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if(!hasFocus) {
                val text = etName.text.toString().trim()
                if(text.isNotEmpty() && text != "") {
                    if(text != holder.name?.text?.toString()) {
                        holder.name?.text = text
                        BaseActivity.getActivatedPanelManager()?.let {
                            LayerHelper.renameLayer(it, text, holder.adapterPosition)
                        }
                    }

                }
            }
        }
        clear.setOnClickListener {
            etName.setText("")
        }

    }

    /**
     * Holds one row's views plus the values its background preview work checks: the page paths and
     * cache paths for the left and right previews, and the bitmaps each side shows.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var pagePathL:String = ""
        var pagePathR:String = ""
        var cachePathL:String = ""
        var cachePathR:String = ""
        var hasCache = false
        var preview: ImageView? = itemView?.findViewById(R.id.layer_preview)
        var bitmapL: Bitmap? = null
        var bitmapR: Bitmap? = null
        var show: SvgView? = itemView?.findViewById(R.id.layer_show)
        var name: TextView? = itemView?.findViewById(R.id.layer_name)
        var line: View? = itemView.findViewById(R.id.line1)
        var previewRight: ImageView? = itemView?.findViewById(R.id.layer_preview_right)
        var more: SvgView? = itemView?.findViewById(R.id.layer_more)
        var select: SvgView? = itemView?.findViewById(R.id.layer_select)

        fun setSelect(isSelect: Boolean) {
            itemView.isSelected = isSelect
            select?.isActivated = isSelect
        }

        /**
         * Select mode shows the checkbox and hides the more button; the more button also stays
         * hidden in compact mode.
         */
        var isSelectMode = false
            set(value) {
                select?.visibility = if(value) View.VISIBLE else View.GONE
                more?.visibility = if(value || isSimple) View.GONE else View.VISIBLE
                field = value
            }

        /**
         * Applies compact and double page layout: in either mode the divider shows and the name
         * hides. Does nothing when there is no active panel manager.
         */
        fun initView() {
            val apm = BaseActivity.getActivatedPanelManager() ?: return
            val doublePageMode = apm.isDoublePageMode
            more?.visibility = if(isSelectMode || isSimple) View.GONE else View.VISIBLE
            line?.visibility = if(doublePageMode || isSimple) View.VISIBLE else View.GONE
            name?.visibility = if(isSimple || doublePageMode) View.GONE else View.VISIBLE
        }

    }
}
