/*
 * Supplies the widget's note list. The system binds this service through the adapter intent set in
 * AppWidget.updateAppWidget and receives a WidgetFactory. The factory copies
 * NoteBaseActivity.historyNote.historyNotes on creation and on each data-set change. It builds one
 * row per note path, with the note's name, a cached or newly rendered thumbnail, and a fill-in
 * intent that opens the note.
 */
package com.obtenor.draw.widget

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.graphics.drawable.toBitmap
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

class ViewsService : RemoteViewsService() {

    override fun onBind(intent: Intent?): IBinder? {
        XLog.dbg("ViewsService onBind")
        return super.onBind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        XLog.dbg("ViewsService onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        XLog.dbg("ViewsService onDestroy")
    }

    //  return WidgetFactory
    override fun onGetViewFactory(intent: Intent): RemoteViewsService.RemoteViewsFactory {
        XLog.dbg("ViewsService onGetViewFactory")
        return WidgetFactory(applicationContext, intent)
    }

    /**
     * loadingPath holds note paths whose thumbnails are being rendered, so a later getViewAt for
     * the same path waits instead of rendering again. noneView is the blank row used while loading
     * and for out-of-range positions.
     */
    class WidgetFactory(val context: Context, val intent: Intent) : RemoteViewsService.RemoteViewsFactory {
        private var notes: MutableList<String?> = mutableListOf()
        private val loadingPath = mutableListOf<String>()
        private var noneView: RemoteViews? = null

        init {
            noneView = RemoteViews(context.packageName, R.layout.app_widget_item)
        }

        //  When there are many historical notes，it only takes 35
        override fun getCount(): Int {
            // For example, 50 notes give 35 rows and 12 notes give 12.
            return if (notes.size < 35) notes.size else 35
        }

        /**
         * Positions serve as IDs, which matches hasStableIds returning false.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getLoadingView(): RemoteViews? {
            return noneView
        }

        /**
         * Returns a bare row without title or image when the note info can't be read. After that
         * point, any exception in the thumbnail work is logged and the row keeps its title.
         */
        override fun getViewAt(i: Int): RemoteViews? {
            if (i < 0 || i >= count) {
                return noneView
            }
            val views = RemoteViews(context.packageName, R.layout.app_widget_item)
            if (notes == null) {
                return views
            }
            val path = notes[i]
            if (path == null) {
                return views
            }
            val current = NoteFileHelper.readNoteInfo(path) ?: return views
            views.setTextViewText(R.id.list_title, current.name)
            val landscape = NoteFileHelper.isLandscapeNote(path)
            // Joins the thumbnail directory, the MD5 of the path and the landscape flag as true or
            // false, so portrait and landscape thumbnails get separate files.
            val thumbName = BaseActivity.NOTE_THUMB + Utils.getMD5(path) + "_little_" + landscape
            val thumb = File(thumbName)
            try {
                // A cached thumbnail is reused only when its file is at least as new as the note's
                // date. It is rounded with an 8 dp radius before display.
                if (thumb.exists() && thumb.lastModified() >= current.date) {
                    // displays a thumbnail
                    val thumbBitmap = BitmapUtils.getBitmapFromFile(thumbName)
                    if (thumbBitmap != null) {
                        val roundImageDrawable = RoundImageDrawable(thumbBitmap, Utils.dpiTopixel(context, 8f))
                        val bmp = roundImageDrawable.toBitmap(thumbBitmap.width, thumbBitmap.height, thumbBitmap.config)
                        views.setImageViewBitmap(R.id.iv_bitmap, null)
                        views.setImageViewBitmap(R.id.iv_bitmap, bmp)
                    }
                } else {
                    var loaded = false
                    // if loading, wait for thumbnail
                    if (loadingPath.contains(path)) {
                        // Polls every 200 ms while another render holds the path. retry runs from
                        // 2 to 6, so there are at most five sleeps, about one second, before the
                        // file is checked once. If the file exists, the row counts as loaded even
                        // when decoding fails.
                        var retry = 1
                        do {
                            retry++
                            Thread.sleep(200)
                        } while (loadingPath.contains(path) && retry <= 5)
                        if (File(thumbName).exists()) {
                            val bitmap = BitmapUtils.getBitmapFromFile(thumbName)
                            if (bitmap != null) {
                                views.setImageViewBitmap(R.id.iv_bitmap, null)
                                views.setImageViewBitmap(R.id.iv_bitmap, bitmap)
                            }
                            loaded = true
                        }
                    }
                    // thumbnail hasn't been loaded yet
                    if (!loaded) {
                        // Renders a 40 by 58 dp preview of an A4-sized page through the activated
                        // panel manager and saves it under thumbName. The row then shows the
                        // reloaded file. With no panel manager or a failed save, the row has no
                        // image.
                        val desiredWidth = NoteInfo.A4_Page.width
                        val desiredHeight = NoteInfo.A4_Page.height
                        loadingPath.add(path)
                        val thumbWidth = Utils.dpiTopixel(context, 40f)
                        val thumbHeight = Utils.dpiTopixel(context, 58f)
                        val panelManager = BaseActivity.getActivatedPanelManager()
                        val bitmap = panelManager?.getNotePreview(path, null, thumbWidth.toInt(), thumbHeight.toInt(), desiredWidth, desiredHeight)
                        if (bitmap != null && BitmapUtils.saveBitmapToFile(bitmap, thumbName)) {
                            val bitmap2 = BitmapUtils.getBitmapFromFile(thumbName)
                            if (bitmap2 != null) {
                                views.setImageViewBitmap(R.id.iv_bitmap, null)
                                views.setImageViewBitmap(R.id.iv_bitmap, bitmap2)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                XLog.error("widget", e)
            } finally {
                // Runs after a cache hit, a render or an exception, so this call never leaves the
                // path marked as loading.
                loadingPath.remove(path)
            }
            // create an intent and set data (like NOTE_PATH) from user clicking on list view item
            val fillInIntent = Intent()
            fillInIntent.putExtra(NoteConstants.NOTE_PATH, path)
            fillInIntent.putExtra(AppWidget.IS_WIDGET_OPEN, true) // -> pad_activity
            views.setOnClickFillInIntent(R.id.ll_widget_item, fillInIntent)

            return views
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun onCreate() {
            XLog.dbg("WidgetFactory onCreate")
            this.notes.clear()
            notes.addAll(NoteBaseActivity.historyNote.historyNotes)
            mCount = notes.size
        }

        /**
         * Rows reflect the notes as copied at the last create or refresh, not later changes.
         * mCount is a companion field shared by all factories and logged by AppWidget.
         */
        override fun onDataSetChanged() {
            XLog.dbg("WidgetFactory onDataSetChanged")
            this.notes?.clear()
            notes.addAll(NoteBaseActivity.historyNote.historyNotes)
            mCount = notes?.size ?: 0
            XLog.dbg("refresh: onDataSetChanged: notes = ${notes.size}")
        }

        override fun onDestroy() {
            XLog.dbg("WidgetFactory onDestroy")
        }

        companion object {
            var mCount = 0
        }
    }
}
