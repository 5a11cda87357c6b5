/*
 * Routes each result that PadActivity gets back from activities it launched into the matching
 * panel, export-folder or account action, chosen by request code. handle is the entry point: codes
 * 1013 and 1902 go to handleHuaweiLogin, codes 6 and 14 to handleFileOrGif, code 1 to
 * handlePicture, and the rest are served inline from string extras such as file_path, currentDir
 * and dir. Many branches first fetch the activated PanelManager from BaseActivity and stop when
 * there is none. Slow imports run on Utils.runInNewThread between showLoading and dismissLoading,
 * posting list refreshes and toasts back through Utils.runInUIThread. Folders the user picks are
 * written into NoteBaseActivity.mUserData and saved with saveNoteUserData.
 */
package com.obtenor.draw.padActivityFeatures

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import com.britefen.net.CloudAuthProvider
import com.britefen.net.HuaweiAuthHelper
import com.huawei.hmf.tasks.Task
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.capture.Capturer
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.draw.file.fragment.MobilePictureFragment
import com.obtenor.draw.pdfmerge.PDFMergeManager
import com.obtenor.draw.restoreNote
import com.obtenor.draw.service.CaptureScreenService
import com.obtenor.draw.service.ColorSnapService
import com.obtenor.draw.setPanelMode
import com.obtenor.draw.sticker.StickerManager
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import java.util.Locale

/**
 * 处理 PadActivity 的 onActivityResult 业务逻辑。
 * 使用 activity. 前缀访问 PadActivity 的公有方法/字段。
 */
class ActivityResult(val activity: PadActivity) {

    /** 处理 Activity 返回结果 */
    fun handle(requestCode: Int, resultCode: Int, data: Intent?) {
        // Login results go to handleHuaweiLogin whatever their resultCode, but only while a panel
        // manager is active; they never reach the when below.
        if (requestCode == 1013 || requestCode == 1902) {
            if (BaseActivity.getActivatedPanelManager() == null) {
                return
            }
            handleHuaweiLogin(requestCode, resultCode, data)
            return
        }
        // Every other request except 1011 and 1014 is ignored unless the result is RESULT_OK.
        if (resultCode != Activity.RESULT_OK && requestCode != 1011 && requestCode != 1014) {
            return
        }
        XLog.dbg("request: $requestCode")
        when (requestCode) {
            5 -> {
                // A missing currentDir extra ends the branch before any field changes, so jpgPath
                // keeps its previous value.
                val saveFileName = data!!.getStringExtra("currentDir") ?: return
                activity.jpgPath = saveFileName
                // The remembered export folder is only updated and saved when user data is loaded
                // and the result carries a dir extra; the shown path is set either way.
                NoteBaseActivity.mUserData?.also {
                    data.getStringExtra("dir")?.let { v ->
                        it.lastExportImageDir = v
                        activity.saveNoteUserData()
                    }
                }
                // The label swaps ROOT_DIR for the localized inner-storage name, e.g. ROOT_DIR +
                // "/Pictures" shows as that name followed by "/Pictures"; replace is
                // case-sensitive and swaps every occurrence, not only the prefix.
                if (activity.jpgPath.startsWith(PadActivity.ROOT_DIR)) {
                    activity.mJpgPath!!.setText(
                        activity.jpgPath.replace(
                            PadActivity.ROOT_DIR,
                            activity.resources.getString(R.string.inner_storage),
                            false
                        )
                    )
                } else {
                    activity.mJpgPath!!.setText(activity.jpgPath)
                }
            }
            // Codes 6 and 14 share one handler; it works out from the file extension whether to
            // insert a GIF, an image or a document.
            6, 14 -> {
                val manager = BaseActivity.getActivatedPanelManager() ?: return
                handleFileOrGif(manager, requestCode, resultCode, data)
            }
            // Opens the chosen note file in the active panel; without a manager or a file_path
            // extra nothing happens.
            2 -> {
                val manager = BaseActivity.getActivatedPanelManager() ?: return
                val filePath = data!!.getStringExtra("file_path") ?: return
                restoreNote(activity, manager, filePath)
            }
            1 -> {
                val manager = BaseActivity.getActivatedPanelManager() ?: return
                handlePicture(manager, requestCode, resultCode, data)
            }
            // Same flow as code 5, but for the PDF export folder, the pdfPath field and the
            // lastExportPdfDir setting.
            4 -> {
                val currentPdfPath = data!!.getStringExtra("currentDir") ?: return
                activity.pdfPath = currentPdfPath
                NoteBaseActivity.mUserData?.also {
                    data.getStringExtra("dir")?.let { v ->
                        it.lastExportPdfDir = v
                        activity.saveNoteUserData()
                    }
                }
                if (activity.pdfPath.startsWith(PadActivity.ROOT_DIR)) {
                    activity.mPdfPath!!.setText(
                        activity.pdfPath.replace(
                            PadActivity.ROOT_DIR,
                            activity.resources.getString(R.string.inner_storage),
                            false
                        )
                    )
                } else {
                    activity.mPdfPath!!.setText(activity.pdfPath)
                }
            }
            // Same display rule for the general file folder; unlike codes 4 and 5 this choice is
            // not stored in user data.
            3 -> {
                val currentDir = data!!.getStringExtra("currentDir") ?: return
                activity.currentDir = currentDir
                if (activity.currentDir.startsWith(PadActivity.ROOT_DIR)) {
                    activity.mfileDir!!.setText(
                        activity.currentDir.replace(
                            PadActivity.ROOT_DIR,
                            activity.resources.getString(R.string.inner_storage),
                            false
                        )
                    )
                } else {
                    activity.mfileDir!!.setText(activity.currentDir)
                }
            }
            1011 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // When the activity is not showing, its task goes to the background before
                        // capture so it is not in the shot.
                        if (!activity.mShowing) {
                            activity.moveTaskToBack(true)
                        }
                        val manager = BaseActivity.getActivatedPanelManager() ?: return
                        XLog.dbg("capture rect: ${activity.mCaptureRect}")
                        // From Android O on, capture runs in a foreground service that gets the
                        // projection grant, the crop rect, the full size and the capture type as
                        // extras; older versions capture in-process.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val shotIntent = Intent(activity, CaptureScreenService::class.java)
                            shotIntent.putExtra("code", resultCode)
                            shotIntent.putExtra("data", data)
                            shotIntent.putExtra("running", activity.mShowing)
                            shotIntent.putExtra("rect", activity.mCaptureRect)
                            shotIntent.putExtra("width", activity.mCaptureFullWidth)
                            shotIntent.putExtra("height", activity.mCaptureFullHeight)
                            shotIntent.putExtra("type", activity.captureType)
                            activity.startForegroundService(shotIntent)
                        } else {
                            val capturer = Capturer(
                                activity, resultCode, data,
                                activity.mCaptureRect, activity.mCaptureFullWidth,
                                activity.mCaptureFullHeight, activity.captureType
                            )
                            // onStart drops the floating capture control on a worker thread;
                            // onFinish inserts the captured bitmap into the manager fetched above.
                            capturer.startScreenShot(object : Capturer.OnShotListener {
                                override fun onStart() {
                                    Utils.runInNewThread { activity.removeFloatCapture() }
                                }

                                override fun onFinish(bitmap: Bitmap) {
                                    manager.insertImage(bitmap, true, -1f, -1f)
                                }
                            })
                        }
                    }
                    // A refused projection request only removes the floating capture control; any
                    // other non-OK result does nothing.
                    Activity.RESULT_CANCELED -> {
                        activity.removeFloatCapture()
                    }
                }
            }
            1014 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        if (!activity.mShowing) {
                            activity.moveTaskToBack(true)
                        }
                        // The manager is only checked, not used: the colour picker starts only
                        // while a panel is active.
                        BaseActivity.getActivatedPanelManager() ?: return
                        XLog.dbg("capture rect: ${activity.mCaptureRect}")
                        // The colour picker gets the projection grant and full capture size but,
                        // unlike the screenshot path, no crop rect, running flag or type.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val colorSnapIntent = Intent(activity, ColorSnapService::class.java)
                            colorSnapIntent.putExtra("code", resultCode)
                            colorSnapIntent.putExtra("data", data)
                            colorSnapIntent.putExtra("width", activity.mCaptureFullWidth)
                            colorSnapIntent.putExtra("height", activity.mCaptureFullHeight)
                            activity.startForegroundService(colorSnapIntent)
                        } else {
                            XLog.dbg("start color spap")
                            val colorSnapIntent =
                                Intent(activity.applicationContext, ColorSnap::class.java)
                            colorSnapIntent.putExtra("data", data)
                            colorSnapIntent.putExtra("code", resultCode)
                            colorSnapIntent.putExtra("width", activity.mCaptureFullWidth)
                            colorSnapIntent.putExtra("height", activity.mCaptureFullHeight)
                            activity.startService(colorSnapIntent)
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        activity.removeFloatCapture()
                    }
                }
            }
            257 -> {
                // importPdfs handles the result first and returns true when it has dealt with it;
                // only otherwise is the single file_path imported below.
                if (activity.importPdfs(data)) {
                    return
                }
                val pdfPath = data?.getStringExtra("file_path") ?: return
                XLog.dbg("pdf path: $pdfPath")
                activity.showLoading()
                // Panel.importPDF runs off the UI thread and returns the new note path, or null,
                // in which case only the loading indicator is dismissed.
                Utils.runInNewThread {
                    val notePath = Panel.importPDF(activity, pdfPath, data)
                    if (notePath != null) {
                        Utils.runInUIThread { activity.notePageAdapater?.updateNoteFiles() }
                        // data is not null here, because the branch has already returned when
                        // file_path could not be read from it.
                        val isWidgetImport = data!!.getBooleanExtra("widget_import", false)
                        XLog.dbg("isWidgetImport = $isWidgetImport")
                        // For imports started with the widget_import flag, the imported note is
                        // opened straight away, unless the panel is busy or the path is not a note
                        // path.
                        if (isWidgetImport) {
                            if (BaseActivity.getActivatedPanelManager().isBusy()) {
                                activity.dismissLoading()
                                return@runInNewThread
                            }
                            if (PanelManager.isNotePath(notePath)) {
                                XLog.dbg("# restoreNote")
                                restoreNote(activity, BaseActivity.getActivatedPanelManager(), notePath)
                            }
                        }
                    }
                    activity.dismissLoading()
                }
            }
            12 -> {
                val notePackagePath = data?.getStringExtra("file_path") ?: return
                FileUtils.getFileNameWithoutSuffix(notePackagePath)
                // 以当前笔记列表所在目录作为导入目录，没有时使用默认笔记目录
                var rootPath: String? = activity.notePageAdapater?.currentPath
                // A current path that is not a directory is replaced by its parent, e.g.
                // "/notes/work/a.note" gives "/notes/work"; a null or empty result falls back to
                // NOTE_FILE_DIR.
                if (rootPath != null) {
                    val file = File(rootPath)
                    if (!file.isDirectory) {
                        rootPath = file.parent
                    }
                }
                val noteRoot = if (rootPath.isNullOrEmpty()) PanelManager.NOTE_FILE_DIR else rootPath
                activity.showLoading()
                Utils.runInNewThread {
                    try {
                        // The manager is read inside the worker thread; when none is active the
                        // import is skipped, and the finally block still dismisses loading.
                        val manager2 = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
                        val noteInfo = NoteBaseActivity.importNotePackage(manager2, notePackagePath, noteRoot)
                        if (noteInfo != null) {
                            Utils.runInUIThread { activity.notePageAdapater?.updateNoteFiles() }
                        }
                    } finally {
                        activity.dismissLoading()
                    }
                }
            }
            66 -> {
                // Stores the chosen audio export folder; a missing currentDir leaves the old
                // export path unchanged.
                data!!.getStringExtra("currentDir")?.also { activity.audioManager.setExportPath(it) }
            }
            // Adds the recording to the active note and then refreshes the audio list so it shows
            // the new entry.
            55 -> {
                val audioPath = data!!.getStringExtra("file_path") ?: return
                val manager2 = BaseActivity.getActivatedPanelManager() ?: return
                manager2.addAudio(audioPath)
                activity.audioManager.refreshAudioList(manager2, true)
            }
            258 -> {
                val pdfPath = data?.getStringExtra("file_path")
                // Only paths ending in "pdf" are imported; any other or missing path silently does
                // nothing, with no loading shown.
                if (pdfPath != null && pdfPath.endsWith("pdf")) {
                    activity.showLoading()
                    Utils.runInNewThread {
                        // On success the missing-PDF dialog, when open, is refreshed; on failure a
                        // toast is shown; loading is dismissed in both cases.
                        val manager2 = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
                        val success = manager2.noteFileManager.importPdf(pdfPath, manager2.noteInfo)
                        if (success) {
                            activity.missPdfDialog?.refresh()
                        } else {
                            activity.showToast(R.string.import_pdf_failed)
                        }
                        activity.dismissLoading()
                    }
                }
            }
            // Opens the pages of the chosen PDF in the merge screen; no panel manager is needed.
            99 -> {
                val pdfPath = data?.getStringExtra("file_path") ?: return
                PDFMergeManager.instance.showPDFPages(pdfPath)
            }
            // Imports the sticker package at file_path; code 33 instead sets the folder stickers
            // are exported to.
            44 -> {
                val packagePath = data!!.getStringExtra("file_path") ?: return
                StickerManager.instance.importStickers(packagePath)
            }
            33 -> {
                val exportPath = data!!.getStringExtra("currentDir") ?: return
                StickerManager.instance.setExportPath(exportPath)
            }
            // A font is imported only when data, file_path and an active text tool all exist; any
            // missing one ends the branch quietly.
            259 -> {
                if (data == null) return
                val ttfPath = data.getStringExtra("file_path")
                if (ttfPath == null) return
                XLog.dbg("font path: $ttfPath")
                val textMenuTool = activity.textMenuTool ?: return
                textMenuTool.importTTF(ttfPath)
            }
        }
    }

    /** 处理文件/GIF 导入结果。 */
    fun handleFileOrGif(
        manager: PanelManager, requestCode: Int, resultCode: Int, data: Intent?
    ) {
        try {
            activity.showLoading()
            // This try/catch only covers work on the calling thread; exceptions thrown inside the
            // worker thread below are not caught here.
            val msg = data!!.getStringExtra("file_path") ?: return
            val file = File(msg)
            val isImage = Utils.isImageFile(msg)
            // The suffix is lowercased, so "Clip.GIF" is routed as a GIF, while the Office and PDF
            // checks below use case-sensitive endsWith on the raw path.
            val suffix = file.extension.lowercase(Locale.getDefault())
            if (isImage) {
                // Image files switch the panel mode before insertion starts; the mode is not
                // changed for GIFs that are not image files, or for documents.
                setPanelMode(activity, 3, false)
            }
            Utils.runInNewThread {
                var success = true
                if (!file.exists()) {
                    success = false
                } else {
                    when {
                        "gif" == suffix -> {
                            success = manager.addGif(msg)
                            if (success) {
                                manager.drawScreen()
                            }
                        }
                        isImage -> {
                            if (!manager.insertImage(msg, true, true, -1f, -1f)) {
                                success = false
                            }
                        }
                        // Without the Office plug-in the file is skipped and only logged, yet
                        // success stays true, so no failure toast appears.
                        msg.endsWith("ppt") || msg.endsWith("pptx") -> {
                            if (manager.hasOfficePlug()) {
                                manager.insertPPT(activity, msg, true)
                            } else {
                                XLog.dbg("no office plug")
                            }
                        }
                        msg.endsWith("doc") || msg.endsWith("docx") || msg.endsWith("txt") -> {
                            if (manager.hasOfficePlug()) {
                                manager.insertWord(activity, msg, true)
                            } else {
                                XLog.dbg("no office plug")
                            }
                        }
                        // Any path ending in "pdf" matches, with or without a dot before it;
                        // unlike the Office types no plug-in check is made.
                        msg.endsWith("pdf") -> {
                            manager.insertPdf(activity, msg, true)
                        }
                        else -> {
                            success = false
                        }
                    }
                    // Clears the manager's operating flag once insertion has been tried; this step
                    // is skipped when the file does not exist.
                    manager.setOperating(false)
                }
                val finalSuccess = success
                // The failure toast and dismissLoading are posted to the UI thread, because this
                // code runs on the worker thread.
                Utils.runInUIThread {
                    if (!finalSuccess) {
                        activity.showToast(R.string.insert_file_failed)
                    }
                    activity.dismissLoading()
                }
            }
        } catch (e: Exception) {
            // A synchronous failure, e.g. data being null, dismisses loading and shows the same
            // failure toast as a failed insert.
            Utils.runInUIThread {
                activity.dismissLoading()
                activity.showToast(R.string.insert_file_failed)
            }
        }
    }

    /** 处理华为帐号登录回调。 */
    fun handleHuaweiLogin(requestCode: Int, resultCode: Int, data: Intent?) {
        // The logged-in flag is set before the provider and result are checked, so it is set even
        // when the sign-in failed.
        HuaweiAuthHelper.isLoggedIn = true
        val provider: CloudAuthProvider? = NoteSyncHelper.currentProvider()
        // Only acts when the current sync provider is the Huawei helper; results for any other
        // provider are ignored.
        if (provider != null && provider is HuaweiAuthHelper) {
            val authHuaweiIdTask: Task<AuthHuaweiId> =
                HuaweiIdAuthManager.parseAuthResultFromIntent(data)
            XLog.dbg("huawei: ${authHuaweiIdTask.isSuccessful}")
            // A failed sign-in task is only logged; the account data is read and stored only when
            // the task succeeded.
            if (authHuaweiIdTask.isSuccessful) {
                Utils.runInNewThread {
                    val account = authHuaweiIdTask.result
                    val helper = provider as HuaweiAuthHelper
                    NoteBaseActivity.mUserData?.let {
                        XLog.dbg("user: ${it.cloudUser}, ${helper.serverName()}")
                        // The server name and the account access token are stored in user data and
                        // saved, but only when user data is loaded.
                        it.cloudServer = "hwDrive"
                        it.cloudPwd = account.accessToken
                        activity.saveNoteUserData()
                    }
                    // Union ID and token are set before refreshLogin and bindAccount, so both of
                    // those calls see the new credentials.
                    helper.setUnionId(account.unionId)
                    helper.setAccessToken(account.accessToken)
                    helper.bindActivity(activity)
                    helper.refreshLogin(activity)
                    NoteSyncHelper.bindAccount(provider, activity)
                }
            }
        }
    }

    /** 处理图片/GIF 插入结果。 */
    fun handlePicture(
        manager: PanelManager, requestCode: Int, resultCode: Int, data: Intent?
    ) {
        if (data != null) {
            val msg = data.getStringExtra("file_path")
            // GIFs are matched case-insensitively and must exist on disk; other files skip
            // straight to the bitmap path below.
            if (msg != null && msg.lowercase(Locale.getDefault()).endsWith(".gif") &&
                File(msg).exists()
            ) {
                setPanelMode(activity, 3, false)
                // When addGif succeeds the screen is redrawn and the method returns, with finally
                // dismissing loading; a false result or an exception falls through to insert the
                // shared bitmap instead.
                try {
                    activity.showLoading()
                    if (!manager.addGif(msg)) {
                        // fallthrough to bitmap handling
                    } else {
                        manager.drawScreen()
                        return
                    }
                } catch (e: Exception) {
                    // 插入 GIF 失败时改为插入图片
                } finally {
                    activity.dismissLoading()
                }
            }
        }
        // The image to insert comes from MobilePictureFragment's shared result bitmap, not from
        // the Intent; a null or recycled bitmap ends the method.
        val bmp = MobilePictureFragment.resultBitmap
        XLog.dbg("### insrt ${bmp?.isRecycled}")
        if (bmp == null || bmp.isRecycled) {
            return
        }
        try {
            activity.showLoading()
            // The dir extra is needed before the folder is remembered; a folder marked lib, or one
            // that no longer exists, is not stored as lastImageDir.
            if (data!!.hasExtra("dir")) {
                val dir = data.getStringExtra("dir")
                val lib = data.getBooleanExtra("lib", false)
                if (File(dir!!).exists() && !lib) {
                    NoteBaseActivity.mUserData!!.lastImageDir = dir
                }
                // Whether the picture came from the library is saved whenever dir is present, even
                // when the folder itself was not stored.
                NoteBaseActivity.mUserData!!.isLastImageLib = lib
                activity.saveNoteUserData()
            }
            activity.dismissLoading()
            setPanelMode(activity, 3, false)
            // Insertion runs off the UI thread, and a null return from insertImage counts as
            // failure.
            Utils.runInNewThread {
                var success = true
                if (manager.insertImage(bmp, true, -1f, -1f) == null) {
                    success = false
                }
                // The shared bitmap is cleared after the insert attempt, so the same picture is
                // not inserted again by a later result.
                MobilePictureFragment.setResultBitmapNull()
                manager.setOperating(false)
                val finalSuccess = success
                Utils.runInUIThread {
                    if (!finalSuccess) {
                        activity.showToast(R.string.get_image_path_failed)
                    }
                    activity.dismissLoading()
                }
            }
        } catch (e: Exception) {
            // Errors on the calling thread, such as a null data when the bitmap exists, dismiss
            // loading and show the image-path failure toast.
            Utils.runInUIThread {
                activity.dismissLoading()
                activity.showToast(R.string.get_image_path_failed)
            }
        }
    }
}
