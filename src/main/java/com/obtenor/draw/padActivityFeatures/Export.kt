/*
 * Builds the image and PDF export popups for the active note, and carries out exports to PNG
 * folders or PDF files, email and Wi-Fi Direct sharing. The show*Dialog methods inflate a layout
 * and store its views and window on the PadActivity. The button handlers then call exportAsImage
 * or exportAsPdf, which read those fields, turn the page choice into zero-based indices and hand
 * off to the activity's save routines. saveAsPicture and saveAllAsPdf write files on an io thread
 * and report back on the main thread. The mode string "export", "share" or "export_and_share"
 * decides where files go and whether a toast, a share intent or both follow.
 */
package com.obtenor.draw.padActivityFeatures

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.core.view.children

import com.example.wifi_dircct.WifiDirectManager
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.catalog.CatalogManager
import com.obtenor.draw.dialog.XPopupWindow
import com.obtenor.draw.file.activity.DirectionSelectorActivity
import com.obtenor.draw.getPageBitmap
import com.obtenor.draw.getPdfPath
import com.obtenor.draw.restoreNote
import com.obtenor.draw.saveAllAsPdf
import com.obtenor.draw.saveAsPicture
import com.obtenor.draw.saveCurrentNote
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.transfers.TransfersDialog
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.meetingpad.utils.storage.FunctionRegistry
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.DisplaySettings
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date

/**
 * Holds no state of its own; every method works on fields of the PadActivity it is given, so a
 * dialog must have been shown before its export handler can find its views.
 */
object Export {

    /**
     * 按选择的页码导出或分享图片
     */
    @JvmStatic
    fun exportAsImage(activity: PadActivity, exportOrShare: String = "export", manager: PanelManager) {
        // Returns silently if the name field was never set up; an empty name shows a toast and
        // leaves the dialog open.
        val name = activity.mJpgName?.text?.toString() ?: return
        if (name.isEmpty()) {
            activity.showToast(R.string.cannot_be_empty)
            return
        }

        val layout = activity.exportAsImageLayout ?: return
        val rg = layout.findViewById<RadioGroup>(R.id.page_group)
        val pageTv = layout.findViewById<EditText>(R.id.page_range_tv)
        val id = rg?.checkedRadioButtonId
        // A null page list means every page; "current page" passes the manager's zero-based
        // current index as a one-item list.
        if (id == R.id.all) {// 全部
            activity.saveAsPicture(null, null, null, exportOrShare)
        } else if (id == R.id.current_page) {// 当前页
            activity.saveAsPicture(null, Collections.singletonList<Int>(manager.currentPageIndex), null, exportOrShare)
        } else if (id == R.id.custom_page) {// 自定义
            // Custom input is 1-based and comma separated, with inclusive "a-b" ranges; "1,3-5"
            // becomes [0, 2, 3, 4]. A reversed range such as "5-3" adds nothing, and "2-3-4" uses
            // only the first and last parts, giving indices 1..3. Duplicates are kept. Only the
            // ASCII comma splits tokens here.
            val pageList = ArrayList<Int>()
            pageTv?.text?.toString()?.let {
                it.split(",").forEach { page ->
                    try {
                        if (page.contains("-")) {
                            val ss = page.split("-")
                            if (ss.size >= 2) {
                                val start = ss.first().trim().toInt() - 1
                                val end = ss.last().trim().toInt() - 1
                                (start..end).forEach { i ->
                                    pageList.add(i)
                                }
                            }
                        } else {
                            pageList.add(page.trim().toInt() - 1)
                        }
                    } catch (e: Exception) {
                        // A token that fails to parse is only logged and skipped; the other tokens
                        // still count.
                        XLog.error("parse page", e)
                    }
                }
                // When no token parses, nothing is saved, but the window below is still dismissed.
                if (pageList.isNotEmpty()) {
                    activity.saveAsPicture(null, pageList, null, exportOrShare)
                }
            }
        }
        // Dismissed for every choice; the !! assumes showExportImageDialog created the window.
        activity.exportImageButtonWindow!!.dismiss()
    }

    @JvmStatic
    fun exportAsPdf(activity: PadActivity, exportOrShare: String = "export", manager: PanelManager) {
        // A null or empty name is rejected before any file check.
        val fileName = activity.mPdfName?.text?.toString()
        if (fileName.isNullOrEmpty()) {
            activity.showToast(R.string.cannot_be_empty)
            return
        }

        val layout = activity.exportAsPdfLayout ?: return
        val rg = layout.findViewById<RadioGroup>(R.id.page_group)
        val pageTv = layout.findViewById<EditText>(R.id.page_range_tv)

        // Only the export modes write to getPdfPath, so only they refuse an existing file unless
        // "overwrite" is ticked; share writes to the temp folder instead.
        if (exportOrShare != "share") {
            //已经存在
            val path = activity.getPdfPath()
            val file = File(path)
            if (!layout.findViewById<CheckBox>(R.id.overwrite).isChecked && file.exists()) {
                activity.showToast(R.string.name_already_exists)
                return
            }
        }
        val export_pdf_as_grey = layout.findViewById<CheckBox>(R.id.export_pdf_as_grey)

        if (rg != null) {
            val id = rg.checkedRadioButtonId
            // The chosen radio id and, below, the raw range text are kept on the activity so
            // showExportPdfDialog can restore them the next time it opens.
            activity.lastExportPdfCheckId = id
            val asImage = layout.findViewById<CheckBox>(R.id.export_pdf_as_image).isChecked
            try {
                // A global display flag set before saving; nothing here resets it afterwards, so
                // it also applies to later renders that read it.
                DisplaySettings.exportAsGrey = export_pdf_as_grey.isChecked
                if (id == R.id.all) {// 全部
                    activity.saveAllAsPdf(null, null, null, asImage, exportOrShare)
                } else if (id == R.id.current_page) {// 当前页
                    activity.saveAllAsPdf(null, Collections.singletonList<Int>(manager.currentPageIndex), null, asImage, exportOrShare)
                } else if (id == R.id.custom_page) {// 自定义
                    val pageList = ArrayList<Int>()
                    pageTv?.text?.toString()?.let { pageStr ->
                        activity.lastExportPdfRange = pageStr
                        // Full-width commas are normalized first, so "1，3-4" parses like "1,3-4"
                        // and yields [0, 2, 3]. Ranges follow the same rules as in exportAsImage.
                        val pages = pageStr.replace("，", ",")
                        pages.split(",").forEach { page ->

                            try {
                                if (page.contains("-")) {
                                    val ss = page.split("-")
                                    if (ss.size >= 2) {
                                        val start = ss.first().trim().toInt() - 1
                                        val end = ss.last().trim().toInt() - 1
                                        (start..end).forEach { i ->
                                            pageList.add(i)
                                        }
                                    }
                                } else {
                                    pageList.add(page.trim().toInt() - 1)
                                }
                            } catch (e: Exception) {
                                // Unlike the image path, every bad token also shows a failure
                                // toast, yet the remaining valid pages are still exported.
                                XLog.error("parse page", e)
                                val info = String.format(
                                        "%s %s: ",
                                        activity.getString(R.string.save_board),
                                        activity.getString(R.string.failed)
                                )
                                activity.showToast(info)
                            }
                        }
                        if (pageList.isNotEmpty()) {
                            activity.saveAllAsPdf(null, pageList, null, asImage, exportOrShare)
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Closes the popup whether or not anything was saved.
        activity.exportPdfButtonWindow!!.dismiss()
    }

    @JvmStatic
    fun getDir(activity: PadActivity, pathView: EditText?): String {
        // Without file permission the typed path is ignored and everything goes to the temp
        // folder.
        if (!activity.canReadWriteFile()) {
            return PanelManager.TEMP_DIR
        }
        val path = pathView!!.text.toString()
        val volumes = FunctionRegistry.getStorageVolumes(activity)
        // A path that already contains a storage volume root followed by "/" is returned
        // unchanged; a bare volume root gets a trailing slash. The check uses contains, so the
        // volume path may appear anywhere in the text.
        volumes.indices.forEach { i ->
            val volumePath = FunctionRegistry.getVolumePath(volumes[i])
            if (path.contains("$volumePath/")) {
                return path
            }

            if (path == volumePath) {
                return "$path/"
            }
        }
        var newPath: String
        //内置存储
        if (path.contains("${activity.resources.getString(R.string.inner_storage)}/")) {
            newPath = path.replace(activity.resources.getString(R.string.inner_storage), PadActivity.ROOT_DIR)
        } else if (path == activity.resources.getString(R.string.inner_storage)) {
            newPath = path.replace(activity.resources.getString(R.string.inner_storage), PadActivity.ROOT_DIR) + "/"
        } else {
            newPath = PadActivity.ROOT_DIR + "/" + path + "/"
        }
        return newPath
    }

    /**
     * 保存页面为pdf
     */
    @JvmStatic
    fun saveAllAsPdf(activity: PadActivity, savePaht: String?, pageIndexArray: List<Int>?, callback: Consumer<String?>?, asImage: Boolean = false, exportOrShare: String) {

        // The loading indicator stays up until the subscriber or the error branch dismisses it.
        activity.showLoading(900000)
        XLog.dbg("saveAllAsPdf")
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        // Unsaved edits are written first, on the calling thread, so the PDF reflects the latest
        // content.
        if (panelManager.isDirty) {
            activity.saveCurrentNote(panelManager)
        }
        // Runs on an io thread; the result is delivered on the main thread.
        Observable.create<String> {
            File(BaseActivity.MAIL_DIR).mkdirs()
            File(BaseActivity.PDF_DIR).mkdirs()
            val path: String
            // Share writes a filtered "name.pdf" into the temp folder; the export modes write to
            // the path from getPdfPath.
            if (exportOrShare == "share") {
                val fileName = Utils.filenameFilter(activity.mPdfName!!.text.toString())
                path = PanelManager.TEMP_DIR + "$fileName.pdf"
            } else {
                path = activity.getPdfPath()
            }

            var success = true
            try {
                // The catalog is created only after a successful save.
                success = panelManager.saveAllPageAsPdf(path, pageIndexArray, asImage)
                if (success) {
                    //在导出pdf的同时创建pdf的目录
                    CatalogManager.setCatalog(panelManager, path)
                }
            } catch (e: Exception) {
                XLog.error("save all as pdf", e)
                success = false
                activity.dismissLoading()
            }
            // If savePaht is given, that note is reloaded after saving.
            if (savePaht != null) {
                activity.restoreNote(panelManager, savePaht, null, true)
            }
            // The callback receives the path even when the save failed.
            callback?.accept(path)
            Utils.updateMediaContents(activity, path)

            // An empty string signals failure to the subscriber.
            val result = if (success) path else ""

            it.onNext(result)
            it.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            activity.dismissLoading()

            // The result toast appears only for export modes with file permission; sharing happens
            // only for a non-empty path.
            val permission = activity.canReadWriteFile()
            if (permission && (exportOrShare == "export_and_share" || exportOrShare == "export")) {
                val info = String.format(
                        "%s %s: %s",
                        activity.getString(R.string.save_board),
                        activity.getString(if (it != "") R.string.success else R.string.failed),
                        it
                )
                activity.showToast(info)
            }
            if ((exportOrShare == "export_and_share" || exportOrShare == "share") && it != "") {
                XLog.dbg("share")
                NoteBaseActivity.shareOriginalFile(activity, it)
            }
        }

    }

    /**
     * 导出jpg
     */
    @JvmStatic
    fun saveAsPicture(activity: PadActivity, restorePath: String?, pageIndexArray: List<Int>?, callback: Consumer<*>?, exportOrShare: String) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        activity.showLoading()
        val images = ArrayList<String>()
        Observable.create<String> {
            // The output is a folder named after the filtered image name, under the directory from
            // getDir, or under the temp folder when sharing.
            val mailPath = getDir(activity, activity.jpgPathView)
            // Returns without emitting anything if the name field is missing.
            val jpgName = activity.mJpgName?.text?.toString() ?: return@create
            var imagePath = "$mailPath/${Utils.filenameFilter(jpgName)}"
            if (exportOrShare == "share") {
                val fileName = Utils.filenameFilter(jpgName)
                imagePath = PanelManager.TEMP_DIR + fileName
            }

            val file = File(imagePath)
            // An existing folder is deleted first, so a repeat export replaces earlier images
            // rather than mixing with them.
            if (file.exists()) {
                FileUtils.deleteDirectory(file)
            }
            File(imagePath).mkdirs()

            val pageCount = panelManager.pageCount()

            // A null list expands to every page, 0 to pageCount - 1; with no pages the list is
            // empty and no files are written.
            val range = (if (pageIndexArray == null) {
                val pageList = mutableListOf<Int>()
                if (pageCount > 0) {
                    (0..pageCount - 1).forEach {
                        pageList.add(it)
                    }
                }
                pageList
            } else {
                pageIndexArray
            })
            var success = true
            var bitmap: Bitmap? = null
            for (index in range) {
                // Indices outside the note are skipped without failing, such as -1 from a typed
                // "0" or one past the last page.
                if (index !in 0 until pageCount) {
                    continue
                }
                bitmap = activity.getPageBitmap(index)
                // The first page that yields no bitmap stops the loop and marks failure; files
                // already written stay in the folder.
                if (bitmap == null) {
                    success = false
                    break
                }
                try {
                    // File names are 1-based page numbers plus a suffix from Utils.getUUID(3), so
                    // index 2 becomes "3_<suffix>.png".
                    val pathFile = "$imagePath/${index + 1}_${Utils.getUUID(3)}.png"
                    val fos = FileOutputStream(pathFile)
                    XLog.dbg("path=$pathFile")
                    images.add(pathFile)
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    bitmap = null
                    fos.close()
                } catch (e: FileNotFoundException) {
                    if (bitmap != null && !bitmap!!.isRecycled) {
                        bitmap!!.recycle()
                    }
                    XLog.error("save to jpg:" + Utils.getStackTrace(e))
                    success = false
                    break
                }
            }
            if (restorePath != null) {
                activity.restoreNote(panelManager, restorePath)
            }
            callback?.accept(null)
            Utils.updateMediaContents(activity, imagePath)
            // Emits the folder path on success or an empty string on failure; the share step below
            // lists that folder.
            it.onNext(if (success) imagePath else "")
            it.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            activity.dismissLoading()
            val permission = activity.canReadWriteFile()
            //如果不是外部分享调用
            if (permission && (exportOrShare == "export_and_share" || exportOrShare == "export")) {
                val info = String.format(
                        "%s %s: %s",
                        activity.getString(R.string.save_board),
                        activity.getString(if (it != "") R.string.success else R.string.failed),
                        it
                )
                activity.showToast(info)
            }
            // Shares every file in the folder, as absolute paths, for both share modes.
            if (exportOrShare == "export_and_share" || exportOrShare == "share") {
                val imgFile = File(it)
                val files = imgFile.listFiles()
                if (files != null) {
                    val paths = ArrayList<String>()
                    for (f in files) {
                        paths.add(f.absolutePath)
                    }
                    NoteBaseActivity.shareImages(activity, paths)
                }
            }
        }
    }

    /**
     * 邮件
     */
    @JvmStatic
    fun sendNoteByEmail(activity: PadActivity) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        activity.showLoading()
        // Pages are rendered and written on a separate thread while the loading indicator shows.
        Utils.runInNewThread {

            // Images go to a fixed folder as zero-based "0.jpg", "1.jpg" and so on, so each send
            // overwrites the previous files with the same names.
            val mailPath = PadActivity.ROOT_DIR + "/" + BaseActivity.MAIL_DIR
            val fileList = ArrayList<Uri>()
            val pageCount = panelManager.pageCount()
            if (pageCount > 0) {
                var i = 0
                // Walks i from 0 to pageCount - 1, stopping after the last page.
                while (true) {
                    try {
                        val pathFile = "$mailPath/$i.jpg"
                        File(pathFile).parentFile!!.mkdirs()
                        val fos = FileOutputStream(pathFile)
                        val bitmap = activity.getPageBitmap(i)
                        // A missing page bitmap aborts the whole send, and no email is started.
                        if (bitmap == null) {
                            fos.close()
                            activity.dismissLoading()
                            return@runInNewThread
                        }

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.close()
                        // The bitmap is recycled right after compressing because it is not used
                        // again.
                        bitmap.recycle()
                        val uri = Uri.parse("file://$pathFile")
                        if (Build.VERSION.SDK_INT >= 24) {
                            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
                        }
                        fileList.add(uri)
                    } catch (e: FileNotFoundException) {
                        XLog.error("send by email", e)
                        activity.dismissLoading()
                        activity.showToast(R.string.send_mail_fail)
                        return@runInNewThread
                    }
                    if (++i >= pageCount) {
                        break
                    }
                }
            }
            // The email receives the page URIs in page order and uses the note name.
            activity.sendByEmail(fileList, panelManager.noteName)
            activity.dismissLoading()
        }
    }

    @JvmStatic
    fun shareByWifiDirect(activity: PadActivity) {
        val controller = WifiDirectManager
        // The manager is initialized before the permission check.
        controller.init(activity)

        if (controller.hasPermission(activity)) {
            // The transfers dialog is created once and reused on later calls.
            if (activity.transfersDialog == null) {
                activity.transfersDialog = TransfersDialog[activity]
            }
            activity.transfersDialog?.show()
        } else {
            PopToast.showAuto(activity, R.string.trans_permission)
        }
    }

    /**
     * 显示导出为图片的弹窗
     */
    @SuppressLint("SimpleDateFormat", "InflateParams")
    @JvmStatic
    fun showExportImageDialog(activity: PadActivity) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return

        // An open popup is left as is; otherwise a fresh layout and window replace the activity
        // fields that exportAsImage reads.
        if (activity.exportImageButtonWindow != null) {
            if (activity.exportImageButtonWindow!!.isShowing) {
                return
            }
        }

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        activity.exportAsImageLayout = inflater.inflate(R.layout.export_as_image_layout, null) as ViewGroup

        activity.exportImageButtonWindow = XPopupWindow(activity.exportAsImageLayout!!, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false)
        activity.exportImageButtonWindow!!.isOutsideTouchable = true
        activity.exportImageButtonWindow!!.isFocusable = true
        activity.exportImageButtonWindow!!.isTouchable = true
        activity.exportImageButtonWindow!!.setBackgroundDrawable(ColorDrawable(0x0000))
        BaseActivity.setPopupWindowTouchModal(activity.exportImageButtonWindow, false)

        // Shown in a post so it runs after the root view is laid out.
        activity.rootView?.post {
            try {
                activity.exportImageButtonWindow!!.showAtLocation(activity.rootView!!, Gravity.CENTER, 0, 0)
            } catch (e: Exception) {
            }
        }

        // A later listener set on the same close view replaces this one, so closing also clears
        // exportImageButtonWindow.
        activity.mJpgCancel = activity.exportAsImageLayout!!.findViewById<SvgView>(R.id.close)
        activity.mJpgCancel?.setOnClickListener {
            activity.exportImageButtonWindow!!.dismiss()

        }
        activity.mJpgPath = activity.exportAsImageLayout!!.findViewById<View>(R.id.file_path) as EditText
        activity.mJpgName = activity.exportAsImageLayout!!.findViewById<View>(R.id.save_file_name) as EditText

        // The default path uses the inner-storage label, which getDir maps back to ROOT_DIR.
        activity.mJpgPath!!.setText(activity.resources.getString(R.string.inner_storage) + "/" + PanelManager.APP_NOTE_NAME + "/" + "picture")

        val exportImagePath = NoteBaseActivity.mUserData!!.lastExportImageDir
        val dir = File(exportImagePath)

        val datetime = System.currentTimeMillis()
        val date = Date(datetime)
        val format = SimpleDateFormat("k-mm_s")
        val dateNow = format.format(date)
        // Input filters restrict the characters in the name, which defaults to the note's name.
        activity.mJpgName?.filters = NoteBaseActivity.fileNameInputFilters
        activity.mJpgName!!.setText(panelManager.noteName)
        activity.exportAsImageLayout!!.findViewById<View>(R.id.close)?.setOnClickListener {
            activity.exportImageButtonWindow?.dismiss()
            activity.exportImageButtonWindow = null
        }
        // The folder picker is hidden without file permission because getDir then ignores the
        // path.
        if (!activity.canReadWriteFile()) {
            activity.exportAsImageLayout!!.findViewById<View>(R.id.file_path_select_layout).hide()
        }
        activity.exportAsImageLayout!!.findViewById<View>(R.id.file_path_select).setOnClickListener {
            val intent = Intent()
            intent.component = ComponentName(activity, DirectionSelectorActivity::class.java)
            intent.putExtra("dir", NoteBaseActivity.mUserData!!.lastExportImageDir)
            // Request code 5 marks the image folder choice; the PDF dialog uses 4.
            activity.startActivityForResult(intent, 5)

            activity.startActivityDialogTransition()
        }

        val rg = activity.exportAsImageLayout!!.findViewById<RadioGroup>(R.id.page_group)
        val pageTv = activity.exportAsImageLayout!!.findViewById<EditText>(R.id.page_range_tv)


        // Each button passes its mode string and logs an analytics event; export-and-share logs
        // both events.
        activity.exportAsImageLayout!!.findViewById<View>(R.id.bt_export).setOnClickListener {
            activity.exportAsImage("export", panelManager)
            SensorsCollection.exportNote("导出为图片")
        }
        activity.exportAsImageLayout!!.findViewById<View>(R.id.bt_share).setOnClickListener {
            activity.exportAsImage("share", panelManager)
            SensorsCollection.shareNote("以图片分享")
        }
        activity.exportAsImageLayout!!.findViewById<View>(R.id.bt_export_share).setOnClickListener {
            activity.exportAsImage("export_and_share", panelManager)
            SensorsCollection.exportNote("导出为图片")
            SensorsCollection.shareNote("以图片分享")
        }
        // The range field can be edited only for the custom choice, and it takes focus when that
        // choice is picked.
        rg?.setOnCheckedChangeListener { _, id ->
            if (id == R.id.all) {// 全部
                pageTv?.isEnabled = false
            } else if (id == R.id.current_page) {// 当前页
                pageTv?.isEnabled = false
            } else if (id == R.id.custom_page) {// 自定义
                pageTv?.let {
                    it.isEnabled = true
                    it.requestFocus()
                }
            }
        }

    }

    /**
     * 导出为PDF的弹窗
     */
    @SuppressLint("SimpleDateFormat", "InflateParams")
    @JvmStatic
    fun showExportPdfDialog(activity: PadActivity) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        // Reopening while visible does nothing; otherwise the layout and window are rebuilt, so
        // the PDF fields exportAsPdf reads are replaced.
        if (activity.exportPdfButtonWindow != null) {
            if (activity.exportPdfButtonWindow!!.isShowing) {
                return
            }
        }

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        activity.exportAsPdfLayout = inflater.inflate(R.layout.mobile_exprot_pdf_layout, null) as ViewGroup

        activity.exportPdfButtonWindow = XPopupWindow(activity.exportAsPdfLayout!!, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false)
        activity.exportPdfButtonWindow!!.isOutsideTouchable = true
        activity.exportPdfButtonWindow!!.isFocusable = true
        activity.exportPdfButtonWindow!!.isTouchable = true
        activity.exportPdfButtonWindow!!.setBackgroundDrawable(ColorDrawable(0x0000))
        BaseActivity.setPopupWindowTouchModal(activity.exportPdfButtonWindow, false)

        activity.rootView?.post {
            try {
                activity.exportPdfButtonWindow?.showAtLocation(activity.rootView!!, Gravity.CENTER, 0, 0)
            } catch (e: Exception) {
            }
        }

        activity.mPdfCancel = activity.exportAsPdfLayout!!.findViewById<SvgView>(R.id.close)
        // The close listener set further down on the same view replaces this one.
        activity.mPdfCancel?.setOnClickListener { activity.exportPdfButtonWindow!!.dismiss() }

        activity.mPdfPath = activity.exportAsPdfLayout!!.findViewById<View>(R.id.file_path) as EditText

        activity.mPdfName = activity.exportAsPdfLayout!!.findViewById<View>(R.id.save_file_name) as EditText

        activity.mPdfPath!!.setText(activity.resources.getText(R.string.inner_storage).toString() + "/" + PanelManager.APP_NOTE_NAME + "/" + "pdf")

        val datetime = System.currentTimeMillis()
        val date = Date(datetime)
        val format = SimpleDateFormat("yyyy-MM-dd_k-mm_s")

        val name = panelManager.noteName
        activity.mPdfName?.filters = NoteBaseActivity.fileNameInputFilters
        activity.mPdfName!!.setText(name)
        // The folder picker is hidden without file permission, as in the image dialog.
        if (!activity.canReadWriteFile()) {
            activity.exportAsPdfLayout!!.findViewById<View>(R.id.file_path_select_layout)?.hide()
        }
        activity.exportAsPdfLayout!!.findViewById<View>(R.id.close)?.setOnClickListener {
            activity.exportPdfButtonWindow?.dismiss()
            activity.exportPdfButtonWindow = null
        }

        activity.exportAsPdfLayout!!.findViewById<View>(R.id.file_path_select).setOnClickListener {
            val intent = Intent()
            intent.component = ComponentName(activity, DirectionSelectorActivity::class.java)
            intent.putExtra("dir", NoteBaseActivity.mUserData!!.lastExportPdfDir)
            // Request code 4 marks the PDF folder choice.
            activity.startActivityForResult(intent, 4)
        }

        val rg = activity.exportAsPdfLayout!!.findViewById<RadioGroup>(R.id.page_group)
        // Restores the last radio choice by matching ids; if none matches, the layout's default
        // stays checked.
        for (v in rg.children) {
            if (v is RadioButton) {
                if (v.id == activity.lastExportPdfCheckId) {
                    v.isChecked = true
                    break
                }
            }
        }
        val pageTv = activity.exportAsPdfLayout!!.findViewById<EditText>(R.id.page_range_tv)
        // Restores the last range text; the field is enabled here only when the last choice was
        // custom.
        pageTv.setText(activity.lastExportPdfRange)
        if (activity.lastExportPdfCheckId == R.id.custom_page) {
            pageTv.isEnabled = true
        }
        // The three buttons differ only in the mode string and the analytics events they log.
        activity.exportAsPdfLayout!!.findViewById<View>(R.id.bt_export).setOnClickListener {
            activity.exportAsPdf("export", panelManager)
            SensorsCollection.exportNote("导出为PDF")
        }
        activity.exportAsPdfLayout!!.findViewById<View>(R.id.bt_share).setOnClickListener {
            activity.exportAsPdf("share", panelManager)
            SensorsCollection.shareNote("以PDF分享")
        }
        activity.exportAsPdfLayout!!.findViewById<View>(R.id.bt_export_share).setOnClickListener {
            activity.exportAsPdf("export_and_share", panelManager)
            SensorsCollection.exportNote("导出为PDF")
            SensorsCollection.shareNote("以PDF分享")
        }

        // Same enabling rules for the range field as in the image dialog.
        rg.setOnCheckedChangeListener { _, id ->
            if (id == R.id.all) {// 全部
                pageTv?.isEnabled = false
            } else if (id == R.id.current_page) {// 当前页
                pageTv?.isEnabled = false
            } else if (id == R.id.custom_page) {// 自定义
                pageTv?.let {
                    it.isEnabled = true
                    it.requestFocus()
                }
            }
        }

    }

}
