/*
 * Companion-level helpers and process-wide state for note activities: VIP feature gating, saving
 * user data and news records as JSON under the note directory, building a DNS resolver, tinting
 * pen icons, guessing MIME types, importing note packages and handling drag-and-drop onto a
 * whiteboard. Drops enter through setupDragListener, which sends each clip item to
 * insertTextByDrag, or to insertImageByDrag and then insertPdfByDrag when the image attempt
 * returns false. Image and PDF inserts mark the PanelManager busy, do the work on a new thread and
 * clear the flag in a finally block. Fields such as mUserData, newsIds and _historyNote are shared
 * by every caller; historyNote loads on first read, and newsIds stays empty until restoreNewsData
 * replaces it.
 */
package com.obtenor.draw.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.InputFilter
import android.view.DragEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.PadWhiteBoard
import com.obtenor.draw.R
import com.obtenor.draw.XApplication
import com.obtenor.draw.gson.ShopInfos
import com.obtenor.draw.utils.FileUtil
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.DragPassData
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.HistoryNote
import com.obtenor.paint.gson.note.NoteNewsRecord
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.network.XService
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.qiniu.android.dns.d_2
import kr.co.namee.permissiongen.PermissionGen
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.Locale

/**
 * Declares no instance members; everything lives in the companion, so callers use it without an
 * instance.
 */
open class NoteBaseActivity : BaseActivity() {

    companion object {
        /**
         * Lateinit with a private setter: reading it before this class assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var fileNameFilter: InputFilter
            private set

        /**
         * 检查是否拥有 vip功能,如果没有则显示升级提示.
         *
         * @param context
         * @param auto    是否显示为自动消失
         * @return 是否由 VIP功能
         */
        fun checkVipFeature(context: Context, infoId: Int, auto: Boolean): Boolean {
            val panelManager = BaseActivity.getActivatedPanelManager()
            // With no activated panel manager, canUse falls back to false, so the upgrade prompt
            // is shown and false is returned.
            val canUse = panelManager?.canUseProFeature() ?: false
            if (!canUse) {
                // auto = true picks the self-dismissing PopToast; otherwise the VIP toast from
                // BaseActivity is shown.
                if (!auto) BaseActivity.showVipToast(context, infoId) else PopToast.showAuto(context, infoId)
            }
            return canUse
        }

        val chanel: String
            get() {
                // Recomputed on every read; an empty preload channel is replaced by a fixed
                // default name.
                var chanel = PanelUtils.getPreloadChannel()
                if (chanel.length == 0) {
                    chanel = "huawei"
                }
                return chanel
            }

        /**
         * Shared user data; saveUserData writes nothing while this is null.
         */
        var mUserData: NoteUserData? = null
        val noteUserDataFile: String
            get() = PanelManager.NOTE_DIR + "/" + settingsFileName

        val settingsFileName: String = "user.json"

        fun saveUserDataTo(path: String, data: NoteUserData) {
            // Only IOException is caught and logged, so the caller cannot tell that the write
            // failed; other exceptions from serialising propagate.
            try {
                Utils.writeToFile(path, Utils.gsonToString(data))
            } catch (e: IOException) {
                XLog.error("save user data", e)
            }
        }

        fun saveUserData() {
            if (mUserData != null) {
                // The null check just above guards the !!; the data goes to NOTE_DIR/user.json.
                NoteBaseActivity.Companion.saveUserDataTo(noteUserDataFile, (mUserData)!!)
            }
        }

        fun buildDefaultDns(): e.i.a.c.b_2? {
            // Capacity 2 matches the two resolvers tried below.
            val dns = ArrayList<d_2>(2)
            // Each resolver is added in its own try, so a failure creating one still lets the
            // other be added.
            try {
                dns.add(com.qiniu.android.dns.j.a.a())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                dns.add(com.qiniu.android.dns.j.f_2(InetAddress.getByName("114.114.114.114")))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Returns null when neither resolver could be created, leaving the fallback to the
            // caller.
            if (dns.size == 0) {
                return null
            }
            val happlyDns = com.qiniu.android.dns.b_2(com.qiniu.android.dns.g_2.b, dns.toTypedArray())
            // The returned object forwards each domain it is asked about to the combined resolver
            // built on the line above.
            return e.i.a.c.b_2 { domain -> happlyDns.a(domain) }
        }

        fun checkReadFilePermission(context: Context): Boolean {
            // Only checks whether read access is granted right now; it never requests it.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

        fun activedPenView(resources: Resources, view: SvgView, activedColor: Int) {
            // Every path of the SVG is made fully opaque and recoloured by its name: "path" always
            // takes activedColor, "activated" takes it unless Utils.HSV.nearColor judges it close
            // to the bar colour, in which case app_color is used instead, and every other path
            // takes the bar colour.
            val paths = view.findAllRichPaths()
            val normalColor: Int = resources.getColor(R.color.switch_bar_color)
            val activedButNearColor: Int = resources.getColor(R.color.app_color)
            val actived = Utils.HSV.nearColor(activedColor, normalColor)
            for (path in paths) {
                path.setFillAlpha(1f)
                if ("path" == path.name) {
                    path.setFillColor(activedColor)
                } else if ("activated" == path.name) {
                    path.setFillColor(if (actived) activedButNearColor else activedColor)
                } else {
                    path.setFillColor(normalColor)
                }
            }
        }

        fun getMimeType(number: String?): String {
            val mmr = MediaMetadataRetriever()
            try {
            if (number != null) {
                try {
                    mmr.setDataSource(number)
                    val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                    return width ?: "*/*"
                } catch (e: Exception) {
                    val ext = File(number).extension
                    // Flat list of extension/MIME pairs: a key is followed by its type. For
                    // "report.pdf" the extension "pdf" sits at index 18 and index 19 gives
                    // "application/pdf"; the first match wins, so repeated png and jpg pairs give
                    // the same result.
                    val MIME_MapTable = arrayListOf("gif", "image/gif", "bmp", "image/bmp", "ico", "image/x-ico", "jpeg", "image/jpeg", "jpg", "image/jpeg", "png", "image/png", "zip", "application/zip", "rar", "application/x-rar", "jsp", "text/html", "pdf", "application/pdf", "png", "image/png", "jpg", "image/jpeg", "mp4", "video/mp4", "flv", "video/x-flv", "ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xls", "application/vnd.ms-excel", "doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "txt", "text/plain")

                    // get the mime
                    for (i in MIME_MapTable.indices) {
                        // getOrNull keeps the scan from going out of bounds, including i + 1 at
                        // the last index; the extension is compared as-is, with no case folding.
                        if (MIME_MapTable.getOrNull(i) == ext) {
                            val mime = MIME_MapTable.getOrNull(i + 1)
                            if (mime != null) {
                                return mime
                            }
                        }
                    }
                }
            }
            // Reached for a null argument or an extension not in the table.
            return "*/*"
            } finally {
                try {
                    // Runs on every return path; errors from release are swallowed so they cannot
                    // replace the value being returned.
                    mmr.release()
                } catch (ignored: Exception) {
                }
            }
        }

        fun insertImageByDrag(manager: PanelManager, uri: Uri, event: DragEvent, replaceExisting: Boolean): Boolean {
            // localState is only set when the drag started inside this process; it is used to tell
            // whether the drag began on this same manager.
            val localState = event.localState
            val posX = event.x
            val posY = event.y
            var dragFromMySelf = false

            // 检查选择区域
            if (localState != null) {
                // A drag that started on this manager and drops inside its own selection releases
                // the selection in place and returns false; setupDragListener then tries
                // insertPdfByDrag with the same uri.
                if (localState is PanelManager) {
                    if (manager == localState as PanelManager) {
                        dragFromMySelf = true
                        if ((localState as PanelManager).hasSelectedArea()) {
                            val rect = (localState as PanelManager).selectedArea()
                            if (rect != null) {
                                // The selection is converted to screen coordinates to compare with
                                // the event position; only this branch widens it by 20 dp, the
                                // DragPassData branch below does not.
                                manager.rectToScreenPos(rect)
                                PanelUtils.rectAddWidth(rect, Utils.dpiTopixel(manager.context, 20))
                                val contains = rect.contains(event.x.toInt(), event.y.toInt())
                                if (contains) {
                                    manager.handleSelectedRelease(rect)
                                    return false
                                }
                            }
                        }
                    }
                } else if (localState is DragPassData) {
                    if (manager == (localState as DragPassData).manager) {
                        dragFromMySelf = true
                        if ((localState as DragPassData).manager.hasSelectedArea()) {
                            val rect = (localState as DragPassData).manager.selectedArea()
                            if (rect != null) {
                                manager.rectToScreenPos(rect)
                                val contains = rect.contains(event.x.toInt(), event.y.toInt())
                                if (contains) {
                                    manager.handleSelectedRelease(rect)
                                    return false
                                }
                            }
                        }
                    }
                }
            }
            // Resolves the uri to a file path, falling back to the path carried by DragPassData
            // when the uri cannot be resolved.
            var path: String? = FileUtil.getFilePath(uri, manager.context, "image/*")
            XLog.dbg("##### : " + path)
            if (path == null) {
                if (localState != null && localState is DragPassData) {
                    val newPath = (localState as DragPassData).path
                    if (newPath != null) {
                        path = newPath
                    }
                }
            }
            val pathfile: File
            // An existing .gif file (any case) goes through addGif first; if addGif returns false,
            // it falls through to the ordinary image path.
            if (path != null) {
                pathfile = File(path)
                if (pathfile.exists()) {
                    val suffix = pathfile.extension
                    if ("gif" == suffix.lowercase(Locale.getDefault())) {
                        val res = manager.addGif(path)
                        if (res) {
                            return true
                        }
                    }
                }
            }
            if (Utils.isImageFile(path)) {
                // Busy is set before the thread starts and cleared in finally, so it is reset even
                // if createImage or addImage throws.
                manager.setBusy(true)
                Utils.runInNewThread {
                    try {
                        // path is a var captured by the lambda, so it is copied to a val to allow
                        // the null check to smart-cast.
                        val imagePath = path
                        if (imagePath != null) {
                            val pathfile2 = File(imagePath)
                            if (pathfile2.exists()) {
                                val image = manager.createImage(imagePath, posX, posY, false, true)
                                manager.addImage(image, replaceExisting)
                                // Only drags from elsewhere get handleDragInImage; a drag from
                                // this manager just adds the image.
                                if (!dragFromMySelf) {
                                    manager.handleDragInImage(image, posX, posY)
                                }
                            }
                        }
                    } finally {
                        manager.setBusy(false)
                    }
                }
                // true means the work was scheduled, not that the image was added; the insert can
                // still fail later on the worker thread.
                return true
            }
            return false
        }

        fun insertPdfByDrag(manager: PanelManager, uri: Uri, event: DragEvent, noteDoc: String?, replaceExisting: Boolean): Boolean {
            val path: String? = FileUtil.getFilePath(uri, manager.context, "application/pdf")
            XLog.dbg("##### : " + path)
            // false when the uri resolves to nothing or to a missing file; after that the
            // extension must be "pdf" in any case, so "Slides.PDF" is accepted.
            if (path == null || !File(path).exists()) {
                return false
            }
            val pathfile = File(path)
            if (pathfile.exists()) {
                val suffix = pathfile.extension
                if ("pdf" == suffix.lowercase(Locale.getDefault())) {
                    manager.setBusy(true)
                    Utils.runInNewThread {
                        try {
                            // Existence is checked again on the worker thread, since the file can
                            // change before the thread runs.
                            val pathfile2 = File(path)
                            if (pathfile2.exists()) {
                                manager.insertPdf(path, noteDoc, replaceExisting)
                            }
                        } finally {
                            manager.setBusy(false)
                        }
                    }
                    return true
                }
            }
            return false
        }

        fun setupDragListener(context: Context, manager: PanelManager, board: PadWhiteBoard) {
            // Returning true for ACTION_DRAG_STARTED lets the board receive the later drop event;
            // every other action except the drop returns false.
            board.setOnDragListener { _, event ->
                if (event.action == DragEvent.ACTION_DRAG_STARTED) {
                    return@setOnDragListener true
                }
                if (event.action == DragEvent.ACTION_DROP) {
                    val data = event.clipData
                    if (data != null) {
                        var i = 0
                        // Each clip item is handled on its own at the same drop position; when an
                        // item has both text and a uri, only the text is inserted.
                        while (i < data.itemCount) {
                            val item = data.getItemAt(i)
                            val uri = item.uri
                            if (item.text != null) {
                                insertTextByDrag(manager, item.text.toString(), event, false)
                            } else if (uri != null) {
                                if (!insertImageByDrag(manager, uri, event, false)) {
                                    insertPdfByDrag(manager, uri, event, null, false)
                                }
                            }
                            i++
                        }
                    }
                    // The drop is reported as handled whether or not any insert succeeded.
                    return@setOnDragListener true
                }
                false
            }
        }

        /**
         * 插入文本
         *
         * @param manager
         * @param text
         * @param event
         * @param replaceExisting
         * @return
         */
        fun insertTextByDrag(manager: PanelManager, text: String, event: DragEvent, replaceExisting: Boolean): Boolean {
            // Unlike insertImageByDrag, only a PanelManager local state is checked here, and the
            // test uses the selected document text area widened by 20 dp.
            val localState = event.localState
            // 检查选择区域
            if (localState != null && localState is PanelManager) {
                if (localState == manager) {
                    if ((localState as PanelManager).hasSelectedDocumentText()) {
                        val rect = (localState as PanelManager).selectedDocumentRect()
                        if (rect != null) {
                            manager.rectToScreenPos(rect)
                            PanelUtils.rectAddWidth(rect, Utils.dpiTopixel(manager.context, 20))
                            val contains = rect.contains(event.x.toInt(), event.y.toInt())
                            if (contains) {
                                manager.handleSelectedRelease(rect)
                                return false
                            }
                        }
                    }
                }
            }
            // Inserts the text at the drop point, passing 30 dp converted to pixels; it always
            // returns true once inserted.
            manager.insertText(text.toString(), Utils.dpiTopixel(manager.context, 30f), event.x, event.y, false, true)
            return true
        }

        /**
         * Process-wide flags shared by every caller of this companion.
         */
        var activityStatus = 0
        var showMissNoteHint = false
        var _historyNote: HistoryNote? = null
        var currentIsNoteActivity = false
        var getShopInfosDone = false
        var launchDone = false
        var hasCopy = false

        var shopInfos: ShopInfos? = null
        var checkNew = true
        val newsIdsFile: String
            get() = PanelManager.NOTE_DIR + "/news.json"

        fun restoreNewsData() {
            try {
                // A missing file or unparsable JSON is swallowed, leaving newsIds unchanged; it is
                // replaced only when parsing yields a NoteNewsRecord.
                val records = Utils.stringToGson(Utils.readFromFile(newsIdsFile), NoteNewsRecord::class.java)
                if (records is NoteNewsRecord) {
                    newsIds = records as NoteNewsRecord
                }
            } catch (ignored: Exception) {
            }
        }

        /**
         * Starts as an empty record, so addNewData works before restoreNewsData has run.
         */
        var newsIds: NoteNewsRecord = NoteNewsRecord()

        fun saveNewsData() {
            try {
                // Write failures are swallowed; the in-memory record stays as it is.
                Utils.writeToFile(newsIdsFile, Utils.gsonToString(newsIds))
            } catch (ignored: Exception) {
            }
        }

        fun addNewData(id: Int) {
            // Appends and saves at once; ids are not checked for duplicates, so adding the same id
            // twice stores two records.
            val record = NoteNewsRecord.Record()
            record.id = id
            newsIds.recores.add(record)
            saveNewsData()
        }

        var initPanelManager = false

        private fun exitFromUseHint(context: Activity, v: View) {
            context.finish()
        }

        private fun acceptUseHint(context: Activity, dlg: AlertDialog, v: View) {
            // commit writes synchronously, so the privacy flag is on disk before the dialog closes
            // and permissions are requested.
            context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().let {
                it.putBoolean("privacy", true)
                it.commit()
            }
            dlg.dismiss()
            XApplication.checkDirName(context)
            // Requests four permissions under request code 22, which is the code PermissionGen
            // reports the result with.
            PermissionGen.with(context).addRequestCode(22).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET).request()
        }

        private fun dismissUserAgreement(dlg: AlertDialog, v: View) {
            dlg.dismiss()
        }

        private fun closeUserAgreement(dlg: AlertDialog, v: View) {
            dlg.dismiss()
        }

        /**
         * Lateinit with a private setter: reading it before this class assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mService: XService
            private set
        lateinit var fileNameInputFilters: Array<InputFilter>
        val historyNote: HistoryNote
            get() {
                // Loads once and caches in _historyNote; later reads return the same object until
                // _historyNote is reset, and the !! throws if the load gave null.
                if (_historyNote == null) {
                    _historyNote = HistoryNote.readFromFile()
                }
                return _historyNote!!
            }

        fun importNotePackage(panelManager: PanelManager, notePath: String, noteDir: String, isOverWrite: Boolean): String? {
            try {
                val context = panelManager.context
                panelManager.setBusy(true)
                // A single note file is imported by the note file manager and its document name is
                // returned.
                if (PanelManager.isNotePath(notePath)) {
                    val docName = panelManager.noteFileManager.importNote(notePath, noteDir)
                    if (context is Activity) {
                        BaseActivity.showToast(context, R.string.done)
                    }
                    return docName
                } else {
                    // Anything else is unpacked as an archive into a folder named after the file
                    // without its suffix.
                    val docName = FileUtils.getFileNameWithoutSuffix(notePath)
                    var fd = noteDir + "/" + docName
                    if (!File(fd).parentFile!!.exists()) {
                        // make dir if not exist
                        if (!File(fd).parentFile!!.mkdirs()) {
                            return null
                        }
                    }
                    // Without overwrite, a free name is found by appending -2, -3 and so on: for
                    // "trip.zip" with noteDir/trip taken, it tries noteDir/trip-2, then
                    // noteDir/trip-3.
                    if (!isOverWrite) {
                        var i = 2
                        while (File(fd).exists()) {
                            fd = noteDir + "/" + docName + "-" + i
                            i++
                        }
                    }
                    FileUtils.unpackageNotes(notePath, fd)
                    if (context is Activity) {
                        BaseActivity.showToast(context, R.string.done)
                    }
                    // Returns the first note found in the unpacked folder, or null when it holds
                    // none.
                    val notes = NoteFileHelper.listNotes(fd)
                    // return the first note
                    return notes.firstOrNull()
                }
            } catch (e: Exception) {
                // Any failure is logged and gives null; the finally block clears the busy flag on
                // every path, including early returns.
                XLog.error("UnZipFolder error", e)
                return null
            } finally {
                panelManager.setBusy(false)
            }
        }

        fun launchMarket(context: Activity) {
            try {
                // Opens this app's listing through a market: uri in a new task; if no app handles
                // it, startActivity throws and the no-store toast is shown instead.
                val uri = Uri.parse("market://details?id=" + context.packageName)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                BaseActivity.showToast(context, R.string.no_app_store)
            }
        }
    }
}
