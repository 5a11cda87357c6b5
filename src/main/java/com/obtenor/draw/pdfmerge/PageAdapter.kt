/*
 * Lists a PDF's pages as thumbnails in a RecyclerView and tracks which of them the user picks.
 * Setting pdfPath opens the document, sets the item count, and sizes thumbnails by the first
 * page's orientation. Each bind renders its page on an IO thread and hands the bitmap to the UI
 * thread. renderCount is shared between render jobs and the path setter, which waits for it to
 * reach zero before closing a document. Selection works in one of two ways: a multi-select list of
 * one-based page numbers in pages, or a single one-based page in currentIndex when isImportMode is
 * set.
 */
package com.obtenor.draw.pdfmerge

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.britefen.pdf.PdfDocument
import com.obtenor.draw.R
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.Document2
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class PageAdapter(val context: Context) : RecyclerView.Adapter<PageAdapter.ViewHolder>() {

    /**
     * Thumbnail size in pixels, derived from the default size and the first page's orientation
     * when a document opens.
     */
    private var itemWidth = 0
    private var itemHeight = 0
    private var defaultWidth = 0
    private var defaultHeight = 0

    private var doc: Document2? = null

    var count = 0

    var pages = arrayListOf<Int>()

    /**
     * Call this before pdfPath is set, because the size is only applied while a document is being
     * opened.
     */
    fun setItemSize(width: Int, height: Int) {
        this.defaultWidth = width
        this.defaultHeight = height
    }

    var pdfPath: String = ""
        set(path) {

            // Assigning the same path again keeps the open document and the current thumbnails.
            if (path == field) {
                return
            }

            field = path

            if (path == "") {

                val tempDoc = doc

                // doc is cleared at once so new render jobs find no document, while the old one is
                // closed only after in-flight renders finish.
                doc = null

                // 等待渲染结束后关闭文档
                Utils.runInNewThread {
                    while (renderCount.get() != 0) {
                        Utils.sleep(100)
                    }
                    tempDoc?.close()
                }

                return
            }

            doc?.let { oldDoc ->
                Utils.runInNewThread {
                    while (renderCount.get() != 0) {
                        Utils.sleep(100)
                    }
                    oldDoc.close()
                }
            }

            doc = null
            try {
                doc = PdfDocument.open(path)
                count = doc!!.getPageCount()
                Utils.runInUIThread { notifyDataSetChanged() }

                // 横竖屏处理
                val page = doc!!.getPage(0)
                val width = page?.getWidth() ?: 0
                val height = page?.getHeight() ?: 0
                // A portrait first page keeps the default size and a landscape one swaps it, so a
                // default of 200x283 becomes 283x200. Equal sides leave the previous size in
                // place.
                if (width < height) {
                    itemWidth = defaultWidth
                    itemHeight = defaultHeight
                } else if (width > height) {
                    itemWidth = defaultHeight
                    itemHeight = defaultWidth
                }
                page?.let { doc!!.releasePage(it) }

                XLog.dbg("size : $itemWidth , $itemHeight  ")
            } catch (e: Exception) {
                // Any failure to open or read the file shows an empty list.
                count = 0
                Utils.runInUIThread { notifyDataSetChanged() }
            }
        }

    private var onClickListener: OnClickListener? = null

    interface OnClickListener {
        fun onClick(holder: ViewHolder, position: Int)
    }

    fun setClickListener(listener: OnClickListener) {
        onClickListener = listener
    }

    /**
     * Switches from multi-selection into pages to single selection into currentIndex.
     */
    var isImportMode = false

    private var preHolder: ViewHolder? = null
    /**
     * One-based page chosen in import mode; -1 means none, since no adapter position equals -2.
     */
    var currentIndex = -1

    @SuppressLint("UseCompatLoadingForDrawables")
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var imPage: ImageView? = null
        var svSelect: SvgView? = null
        var isSelect = false

        var bitmap: Bitmap? = null

        init {
            imPage = itemView.findViewById(R.id.im_page)
            imPage?.background = context.getDrawable(R.drawable.bg_item_bg)
            svSelect = itemView.findViewById(R.id.page_select)
        }

        fun selectMode(select: Boolean) {
            isSelect = select

            if (select) {
                imPage?.background = SkinManager.Companion.getThemeDrawable(context, R.drawable.bg_item_pressed)
            } else {
                imPage?.background = ContextCompat.getDrawable(context, R.drawable.bg_item_normal)
            }
            imPage?.isActivated = select

            svSelect?.isActivated = select
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.pdf_page_item, parent, false)
        return ViewHolder(itemView)
    }

    private val bitmaps = ArrayList<Bitmap>()
    /**
     * Render jobs wait while more than this many are running.
     */
    val maxThread = 3
    val threadCount = AtomicInteger(0)
    val renderCount = AtomicInteger(0)
    var isClose = AtomicBoolean(false)

    fun showPage(holder: ViewHolder, position: Int) {
        // The holder's position at call time. Each later check compares against it, so a holder
        // rebound to another page while waiting or rendering does not receive this page's bitmap.
        val curPosition = holder.adapterPosition

        Utils.runInIOThread(10
        ) {

            while (threadCount.get() > maxThread) {
                if (holder.adapterPosition != curPosition) {
                    return@runInIOThread
                }
                Utils.sleep(100)
            }

            if (holder.adapterPosition != curPosition) {
                return@runInIOThread
            }

            threadCount.incrementAndGet()

            try {
                // Counted before the close check and released in finally, so the pdfPath setter's
                // close waits for this job.
                renderCount.incrementAndGet()

                if (isClose.get()) {
                    return@runInIOThread
                }

                doc?.let {

                    val page = it.getPage(position) ?: return@runInIOThread

                    val originWidth = page.getWidth().toFloat()
                    val originHeight = page.getHeight().toFloat()

                    val bitmapWidth = itemWidth.toFloat()
                    val bitmapHeight = itemHeight.toFloat()

                    val matrix = Matrix()

                    // Each axis is scaled on its own to fill the thumbnail; a 595x842 page drawn
                    // into 200x283 gives a scale of about 0.336 on both axes.
                    val scaleW = bitmapWidth / originWidth
                    val scaleH = bitmapHeight / originHeight
                    matrix.setScale(scaleW, scaleH)

                    val bitmap = Bitmap.createBitmap(bitmapWidth.toInt(), bitmapHeight.toInt(), Bitmap.Config.ARGB_8888)

                    XLog.dbg(bitmap.toString())

                    val canvas = Canvas(bitmap)
                    canvas.drawColor(Color.WHITE)

                    page.render(bitmap, null, matrix, false)

                    it.releasePage(page)

                    if (holder.adapterPosition != curPosition) {
                        bitmap.recycle()
                        return@runInIOThread
                    }

                    Utils.runInUIThread {
                        bitmap?.let {
                            // The holder's previous thumbnail is freed and removed from bitmaps
                            // before the new one is stored, so the list does not keep this
                            // holder's freed thumbnails.
                            val preBitmap = holder.bitmap
                            if (preBitmap != null && !preBitmap.isRecycled) {
                                preBitmap.recycle()
                                bitmaps.remove(preBitmap)
                            }
                            holder.bitmap = bitmap
                            bitmaps.add(holder.bitmap!!)
                        }

                        holder.imPage?.setImageBitmap(bitmap)
                    }
                }
            } finally {
                threadCount.decrementAndGet()
                renderCount.decrementAndGet()
            }
        }
    }

    /**
     * 为ViewHolder 填充数据
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (position in 0 until itemCount) {

            val params = holder.imPage?.layoutParams
            params?.width = 256
            params?.height = 346

            holder.imPage?.layoutParams = params

            // 页面渲染
            showPage(holder, position)

            // One-based page number fixed at bind time and used by the click handler below.
            val page = holder.adapterPosition + 1

            // 设置点击事件
            holder.itemView.setOnClickListener {
                if (!isImportMode) {
                    holder.selectMode(!holder.isSelect)

                    if (holder.isSelect) {
                        pages.add(page)
                    } else {
                        pages.remove(page)
                    }
                } else {
                    XLog.dbg("preHolder = $preHolder")

                    // Clicking the page that is already selected does nothing; otherwise the new
                    // page is selected and the previous holder is deselected.
                    if (holder != preHolder) {
                        holder.selectMode(true)
                        currentIndex = page
                        preHolder?.selectMode(false)
                        preHolder = holder
                    }
                }

                onClickListener?.onClick(holder, position)
            }

            // Rebinding restores the highlight state because holders are reused for other
            // positions. In import mode preHolder is dropped if its holder now shows another page.
            if (isImportMode) {
                holder.selectMode(holder.adapterPosition == currentIndex - 1)
                if (holder.isSelect) {
                    preHolder = holder
                } else if (holder == preHolder) {
                    preHolder = null
                }
            } else {
                if (pages.contains(page)) {
                    holder.selectMode(true)
                } else {
                    holder.selectMode(false)
                }
            }
        }
    }

    override fun getItemCount() = count

    /**
     * Frees every tracked thumbnail; clearing pdfPath then closes the document through its setter
     * once renders finish.
     */
    fun recycle() {

        XLog.dbg("bitmaps.size = ${bitmaps.size}")

        bitmaps.forEach { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

        pdfPath = ""
    }
}
