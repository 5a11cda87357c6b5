/*
 * Provides the base activity that the note screens share, plus a companion object that holds
 * process-wide state and helpers usable without an activity instance. The companion keeps the
 * loaded NoteUserData, the news records and the shop info in static fields. Its helpers insert
 * dropped images, text and PDFs into a PanelManager, share files through other apps, unpack note
 * packages and show the agreement and privacy dialogs. On the instance side, onCreate sets the
 * static contexts, may prompt to migrate an old note folder, and then builds DNS resolution, the
 * note list and the upload manager on a worker thread. initNoteUserData must load mUserData before
 * the many methods that dereference it with !!, and most settings changes end in saveNoteUserData,
 * whose base version writes user.json on a new thread.
 */
package com.obtenor.draw.activity

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.InputFilter
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.drawerlayout.widget.DrawerLayout
import com.britefen.user.mobile.activity.MobileLoginActivity
import com.britefen.user.mobile.activity.UserInfoSettingActivity
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.BuildConfig
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.dialog.AboutMeDialog
import com.obtenor.draw.file.activity.SettingsActivity
import com.obtenor.draw.gson.ShopInfos
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.PadLoadingDialog
import com.obtenor.paint.gson.note.HistoryNote
import com.obtenor.paint.gson.note.NoteNewsRecord
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.network.XService
import com.obtenor.paint.network.XServiceImpl
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import io.reactivex.disposables.Disposable
import okhttp3.OkHttpClient
import com.qiniu.util.Auth
import java.util.regex.Pattern
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.widget.Button
import com.britefen.user.mobile.activity.MobileProDetailActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.file.activity.SkillsActivity
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.XPopupWindow
import com.obtenor.paint.account.GiftHelper
import com.obtenor.paint.io.StartupTasks
import com.obtenor.paint.core.FontSizeConverter
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.StorageManagerUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import android.app.Notification
import android.app.NotificationChannel
import android.graphics.Rect
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.view.ViewCompat
import com.obtenor.draw.file.reciever.NotificationReceiver
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.qiniu.android.storage.UploadManager
import android.content.res.Configuration
import android.os.Bundle
import android.widget.FrameLayout
import com.obtenor.draw.XApplication
import com.obtenor.draw.dialog.WindowDialog
import com.obtenor.draw.views.CopyNotesDialog
import com.obtenor.paint.PaintView
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import java.io.FileNotFoundException
import android.graphics.BitmapFactory
import android.os.StrictMode
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import com.britefen.net.NetClient
import com.obtenor.draw.dialog.GiftDialog
import com.obtenor.draw.isRunningTest
import com.obtenor.paint.core.NoteSyncHelper
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.FileOutputStream
import java.io.IOException
import android.content.ClipDescription
import android.view.DragEvent
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.DragPassData
import com.obtenor.paint.network.UserServiceImpl
import com.qiniu.android.dns.DnsManager
import com.qiniu.android.dns.Domain
import io.reactivex.schedulers.Schedulers
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Collections
import java.util.Locale
import android.Manifest
import android.app.Activity
import org.json.JSONObject
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.MediaMetadataRetriever
import androidx.core.content.ContextCompat
import com.obtenor.draw.PadWhiteBoard
import com.obtenor.draw.utils.FileUtil
import com.obtenor.paint.io.NoteFileHelper
import com.qiniu.android.dns.IResolver
import com.qiniu.android.dns.NetworkInfo
import com.qiniu.android.dns.local.AndroidDnsServer
import com.qiniu.android.dns.local.Resolver
import com.qiniu.android.http.Dns
import kr.co.namee.permissiongen.PermissionGen
import android.content.ActivityNotFoundException
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.webkit.WebView
import com.obtenor.paint.core.NoteListUtils
import com.obtenor.paint.gson.NoteInfo
import kotlin.system.exitProcess


/**
 * Subclasses get the side menu, settings persistence, the loading dialog, notifications and reboot
 * support. onCreate skips the note folder migration check when the instance is a SplashActivity,
 * and onUnlockAllClick reports a different page title for a PadActivity.
 */
open class NoteBaseActivity : BaseActivity() {
    /**
     * Everything in here is static, so every activity in the process shares these fields: a change
     * to mUserData or shopInfos made from one screen is seen by all the others.
     */
    companion object {
        /**
         * Request codes passed to startActivityForResult. The PDF selector uses 257 and the refind
         * selector uses 258, so onActivityResult has to tell the two apart by these values.
         */
        const val ACTIVITY_RESULT_PDF = 257
        const val ACTIVITY_RESULT_FIND_PDF = 258
        const val ACTIVITY_RESULT_FONT = 259
        var currentIsNoteActivity = false

        /**
         * Set on an IO thread by getShopInfosCallback and read on the UI thread by updateUserName,
         * onShopClick and the gift entry. It stays null until a reply parses, and a failed parse
         * leaves the earlier value in place.
         */
        var shopInfos: ShopInfos? = null

        /**
         * Keys into shared preferences. loadOldUserData, isReadMode, reboot and updateUserName
         * read or write the same keys as string literals rather than through these constants, so
         * changing a value here does not change those reads.
         */
        const val SETTINGS_AUTO_RECOGNITION = "auto_recognition"
        const val SETTINGS_READ_MODE = "settings_read_mode"
        const val SETTINGS_STYLUS = "stylus"
        const val SETTINGS_PRESSURE_ERASE = "pressure_erase"
        const val SETTINGS_PRESSURE_ERASE_THRESHOLD = "pressure_erase_threshold"
        const val SP_DEBUG = "debug"
        const val SETTINGS_XIAOMI_DARK_MODE = "xiaomi_dark_mode"
        const val SETTINGS_LAUNCH_FAILED_DELETE_USER_INFO_COUNT = "launch_failed"
        const val SETTINGS_LAST_SHOP = "guide_last_shop"

        /**
         * Request code of the storage and network permission request made by acceptUseHint; the
         * grant result comes back to the activity's permission callback under this code.
         */
        const val PERMISSION_CODE = 22
        // Request code of a login started from the gift entry of the side menu.
        const val LOGIN_FROM_GIFT = 260
        const val PERMISSION_RECORD_AUDIO = 23
        /**
         * Result code of the screen capture consent started by startColorSnap; the overlay
         * permission step that comes before it uses 1015 instead.
         */
        const val REQUEST_COLOR_SNAP = 1014

        const val SETTINGS_GUIDE_ADD_PAGE = "guide_add_page2"
        const val SETTINGS_GUIDE_TEXT_SELECTION = "guide_selection"
        const val SETTINGS_GUIDE_PEN_BOX = "guide_penbox"
        const val SETTINGS_GUIDE_PEN_BOX_EDIT = "guide_pen_box_edit"
        const val SETTINGS_GUIDE_EDIT_TEXT = "guide_edit_text"
        const val SETTINGS_GUIDE_LONG_PRESS = "guide_long_press"
        const val SETTINGS_GUIDE_SHAPE = "guide_shape"
        const val SETTINGS_GUIDE_VISITED_HISTORY = "guide_visited_history"
        const val SETTINGS_GUIDE_COPY_NOTE = "guide_copy_note"
        const val SETTINGS_GUIDE_NOTE_FILES = "guide_note_files_notice"
        const val SETTINGS_GUIDE_MORE_EDIT = "guide_more_edit"
        const val SETTINGS_GUIDE_ERASER = "guide_eraser"
        const val SETTINGS_GUIDE_LONG_PRESSED_DRAG = "guide_long_pressed_drag"
        const val SETTINGS_GUIDE_SHOW_PEN_COLOR = "guide_show_pen_color"
        const val SETTINGS_GUIDE_VIP = "guide_vip"
        const val SETTINGS_GUIDE_CLOUD = "guide_cloud"
        const val SETTINGS_GUIDE_CLOUD_COLOR = "guide_cloud_color2"
        const val SETTINGS_GUIDE_DRAG_FOR_SPLIT_NOTE = "guide_drag_for_split_note"
        const val SETTINGS_GUIDE_DRAG_PAGE_LIST = "guide_drag_page_list"
        const val SETTINGS_GUIDE_LONG_PRESSED_FOR_DELETE_COLOR = "guide_long_delete_color"
        const val SETTINGS_GUIDE_LONG_PRESSED_SELECTION = "guide_long_pressed_selection"
        const val SETTINGS_GUIDE_LOGIN_WECHAT ="guide_login_wechat"
        /**
         * Keys of the old "penInfo" preferences, with three colour slots and three size slots per
         * pen type. loadOldUserData and initDefaultNotePens spell the same keys out as literals,
         * so a renamed key has to be changed there too.
         */
        private const val NITE_WRITER_PEN_COLOR_VIEW1 = "niteWriterPenColorView1"
        private const val NITE_WRITER_PEN_COLOR_VIEW2 = "niteWriterPenColorView2"
        private const val NITE_WRITER_PEN_COLOR_VIEW3 = "niteWriterPenColorView3"
        private const val NITE_WRITER_PEN_SIZE_VIEW1 = "niteWriterPenSizeView1"
        private const val NITE_WRITER_PEN_SIZE_VIEW2 = "niteWriterPenSizeView2"
        private const val NITE_WRITER_PEN_SIZE_VIEW3 = "niteWriterPenSizeView3"
        private const val BRUSH_COLOR_VIEW1 = "brushColorView1"
        private const val BRUSH_COLOR_VIEW2 = "brushColorView2"
        private const val BRUSH_COLOR_VIEW3 = "brushColorView3"
        private const val BRUSH_SIZE_VIEW1 = "brushSizeView1"
        private const val BRUSH_SIZE_VIEW2 = "brushSizeView2"
        private const val BRUSH_SIZE_VIEW3 = "brushSizeView3"
        private const val PEN_COLOR_VIEW1 = "penColorView1"
        private const val PEN_COLOR_VIEW2 = "penColorView2"
        private const val PEN_COLOR_VIEW3 = "penColorView3"
        private const val PEN_SIZE_VIEW1 = "penSizeView1"
        private const val PEN_SIZE_VIEW2 = "penSizeView2"
        private const val PEN_SIZE_VIEW3 = "penSizeView3"
        private const val PEN_INFO = "penInfo"

        /**
         * Matches the channel id that sendUpgradeMSG writes as a literal.
         */
        private const val CHANNELID = "upgrade"

        var initPanelManager = false
        /**
         * Backing field of historyNote. Null means not loaded yet, and setting it back to null
         * makes the next historyNote read load the file again.
         */
        var _historyNote: HistoryNote? = null

        /**
         * Settings of the current user, shared by all activities. It is null until
         * initNoteUserData runs; handleSettingsIntent, loadOldUserData, initDefaultNotePens and
         * others use !! and throw if it is still null.
         */
        var mUserData: NoteUserData? = null

        // Strips characters that are not allowed in file names
        private val fileNameFilter = InputFilter { source, _, _, _, _, _ ->
            var temp: String? = null
            val pattern = Pattern.compile("[\\\\/:*?\"<>|\n]")
            val matcher = pattern.matcher(source.toString())
            // An InputFilter that returns null keeps the typed text as it is, so a replacement is
            // returned only when a forbidden character is present. Typing "a/b:c" inserts "abc",
            // while typing "abc" returns null and is kept.
            if (matcher.find()) {
                temp = source.toString().replace("[\\\\/:*?\"<>|\n]".toRegex(), "")
            }
            temp
        }
        /**
         * Exposed as a static field for Java callers. Because it is a var, assigning a new array
         * here also changes what getFileNameInputFilters returns.
         */
        @JvmField
        var fileNameInputFilters = arrayOf(fileNameFilter)

        // The same array for callers that read it through a getter.
        fun getFileNameInputFilters(): Array<InputFilter> = fileNameInputFilters

        /**
         * Can be written through setActivityStatus or directly; the companion holds one value for
         * the whole process.
         */
        @JvmField
        var activityStatus = 0

        fun setActivityStatus(status: Int) {
            activityStatus = status
        }
        var showMissNoteHint = false
        var hasCopy = false
        var launchDone = false
        /**
         * Set by both the success path and the error path of getShopInfosCallback; once it is
         * true, getShopInfos returns at once.
         */
        var getShopInfosDone = false
        var checkNew = true

        /**
         * Records of news ids. restoreNewsData replaces it with the contents of news.json when
         * that file parses, and addNewData appends to it and rewrites the whole file each time.
         */
        var newsIds: NoteNewsRecord = NoteNewsRecord()

        /**
         * Built once, when the companion is first initialised. The client string passed to it
         * carries the SDK level and the device model, and version checks, hwkt and APK downloads
         * all go through this one service.
         */
        internal val mService: XService = XServiceImpl.getXService(
                "Note/5.5.5.e8e99d Android/${Build.VERSION.SDK_INT} |${Build.MODEL}| pad")
        /**
         * File name of the user settings inside PanelManager.NOTE_DIR. onCreate also looks for
         * this name in the old note folder to tell whether old settings are still there.
         */
        val settingsFileName: String = "user.json"

        /**
         * The same strings appear as literals in loadOldUserData and initNoteUserData, which read
         * the last note path from the "lastNoteInfo" preferences.
         */
        const val LAST_NOTE_PATH = "lastNotePath"
        const val LAST_NOTE_INFO = "lastNoteInfo"

        @SuppressLint("CheckResult")
        private fun requestVersionCheck(activity: NoteBaseActivity, value: Any?) {
            // The flag sent to the version service gets a "free-" prefix in the free build. With
            // FREE true the server sees "free-pad-e8e99d"; otherwise it sees "pad-e8e99d".
            val flag = (if (BaseActivity.FREE) "free-" else "") + "pad-e8e99d"
            XLog.dbg("check flag = $flag")
            // The reply is handled by NewVersionCheckObserver for this activity.
            mService.versionInfo(activity.packageName, flag)
                    .subscribeOn(Schedulers.io())
                    .subscribe(NewVersionCheckObserver(activity))
        }

        private fun hideLoadingDialog(activity: NoteBaseActivity, value: Any?) {
            // Clearing requestShowLoading first matters. requestLoading shows the dialog only
            // after a 400 ms delay, and showLoadingIfRequested checks this flag, so a hide that
            // arrives before the delay ends stops the dialog from appearing at all.
            if (activity.requestShowLoading) {
                activity.requestShowLoading = false
            }
            val loading = activity.loading
            // The dialog is dismissed only while it shows and its activity is alive; dismissing a
            // dialog whose activity is finishing or destroyed can throw on Android because its
            // window is already detached.
            loading.takeIf { it.isShowing && !activity.isFinishing && !activity.isDestroyed }?.dismiss()
            // The disposable is disposed and then dropped, so a later hide does not dispose it
            // twice and a later show can store a new one.
            activity.mLoadingDisposable?.takeIf { !it.isDisposed }?.dispose()
            activity.mLoadingDisposable = null
        }

        private fun killProcess(value: Any?) {
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        private fun applyDarkThemeMode(mode: Int, activity: NoteBaseActivity, value: Any?) {
            // setDefaultNightMode affects every AppCompat activity in the process, not only this
            // one; the skin colours are set again afterwards.
            AppCompatDelegate.setDefaultNightMode(mode)
            SkinManager.setDarkThemeColor(activity)
        }

        /**
         * Redraws every panel manager known to BaseActivity, not just the activated one.
         */
        private fun reDrawAllPanels(value: Any?) {
            for (panelManager in BaseActivity.getPanelManagers()) {
                panelManager.reDraw()
            }
        }

        // background task of insertImageByDrag
        private fun insertImageTask(
            target: PanelManager,
            path: Ref.ObjectRef<String>,
            dragFromMySelf: Ref.BooleanRef,
            copy: Boolean,
            x: Float,
            y: Float,
            o: Any?
        ) {
            try {
                // The image is copied only when it comes from outside this panel and the caller
                // asked for a copy. Any exception is dropped, and the finally block clears busy
                // whether or not the insert worked.
                target.insertImage(path.element, !dragFromMySelf.element && copy, true, x, y)
            } catch (e: Exception) {
            } finally {
                target.busy = false
            }
        }

        // background task of insertPdfByDrag: copies the pdf into the note folder and optionally imports it
        private fun importPdfTask(
            target: PanelManager,
            dir: String?,
            path: Ref.ObjectRef<String>,
            importAfterCopy: Boolean,
            o: Any?
        ) {
            // The copy goes next to the current note file. When notePath has no parent folder,
            // NOTE_DIR is used instead, and a non-null dir overrides both.
            val parent = File(target.notePath).parent
                ?: PanelManager.NOTE_DIR
            val destDir = dir ?: parent
            val destPath = target.noteFileManager.copyToDir(
                path.element, destDir,
                false
            )
            // The import is attempted only when copyToDir produced a destination path and the
            // caller asked for the import.
            if (destPath != null && importAfterCopy) {
                target.noteFileManager.importFile(destPath)
            }
            target.busy = false
        }

        //layout listener for drag n drop
        private fun handleDragEvent(
            target: PanelManager,
            context: Context,
            view: View?,
            event: DragEvent
        ): Boolean {
            // Starts as "can this clip be handled": true when the description offers plain text,
            // HTML, PDF or an image type, or when its label contains the windowscast marker. For
            // events other than a drop, this is the listener's return value, and a drag listener
            // that returns false to ACTION_DRAG_STARTED gets no later events for that drag, the
            // drop included.
            var succ = false
            val action = event.action
            val sync_sign_string = "windowscast"
            val clipData = event.clipData
            val description = event.clipDescription
            if (description != null) {
                var label: String = "";
                val clipLabel = description.label
                if (clipLabel != null) label = clipLabel.toString()
                val contains_sync =
                    label.contains(sync_sign_string)
                succ = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) or
                        description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) or
                        description.hasMimeType("application/pdf") or
                        description.hasMimeType("image/*") or
                        contains_sync

                when (action) {
                    DragEvent.ACTION_DROP -> {
                        // A drag that started in a panel carries DragPassData as its local state.
                        // A valid one moves the selected materials to the drop point, and the clip
                        // data is not looked at.
                        var dragPassData = event.localState
                        if (dragPassData is DragPassData) {
                            val data = dragPassData
                            if (data.isValid) {
                                val srcPanel = data.panelManager
                                val selection = srcPanel.selectionManager
                                // A selection dropped back onto itself is ignored. The selection
                                // rectangle is converted to screen coordinates and passed with a
                                // 20 dp value to PanelUtils.rectAddWidth, and a drop inside it
                                // returns false, so nothing moves.
                                if (srcPanel == target) {
                                    val rect = selection.selectionRect()
                                    if (rect != null) {
                                        target.rectToScreenPos(rect)
                                        val addSize = Utils.dpiTopixel(context, 20)
                                        PanelUtils.rectAddWidth(rect, addSize)
                                        if (rect.contains(event.x.toInt(), event.y.toInt())) {
                                            return false
                                        }
                                    }
                                }
                                // The list is copied before it is handed over, so changes the
                                // source panel makes to its own selection afterwards do not alter
                                // what the target adds.
                                val list = ArrayList(srcPanel.selectedMaterials)
                                target.selectionManager.addMaterials(
                                    list,
                                    selection.selectionRect(),
                                    true,
                                    event.x,
                                    event.y
                                )
                                return true
                            }
                        }

                        // Clips labelled "windowscast" are handled as image uris whatever their
                        // mime type. The mime-based block below still runs afterwards for the same
                        // clip, but skips image types there.
                        if (contains_sync) {
                            // At most 8 items are inserted: with 10 uris, the first 8 go in and
                            // the hint at the end reports the limit. replaceExisting is true only
                            // when exactly one item is handled.
                            var count = clipData.itemCount
                            val max = 8
                            if (count >= max) {
                                count = max
                            }
                            if (count > 0) {
                                for (i in 0 until count) {
                                    val it = clipData.getItemAt(i)
                                    val uri = it.uri
                                    if (uri != null) {
                                        if (insertImageByDrag(
                                                target,
                                                uri,
                                                event,
                                                count == 1
                                            )
                                        ) {
                                            succ = true
                                        }
                                    }
                                }
                            }
                        }

                        // The first MIME type of the description decides how every item is read.
                        // In a clip whose first type is image/png, all items are treated as image
                        // uris, even items that carry text.
                        if (clipData != null) {
                            val desMimeType = description.getMimeType(0)

                            if (desMimeType != null) {
                                var count = clipData.itemCount
                                val max = 8
                                if (count >= max) {
                                    count = max
                                }
                                if (count > 0) {
                                    for (i in 0 until count) {
                                        val item = clipData.getItemAt(i)

                                        // Windowscast clips were already inserted by the block
                                        // above, so image types are skipped here and the same
                                        // images are not inserted twice.
                                        if (desMimeType.contains("image/") && !contains_sync) {
                                            val uri = item.uri
                                            if (uri != null) {
                                                if (insertImageByDrag(
                                                        target,
                                                        uri,
                                                        event,
                                                        count == 1
                                                    )
                                                ) {
                                                    succ = true
                                                }
                                            }
                                        } else if (desMimeType == ClipDescription.MIMETYPE_TEXT_PLAIN) {
                                            val text = item.text
                                            if (text != null && text.isNotEmpty()) {
                                                if (insertTextByDrag(
                                                        target,
                                                        text.toString(),
                                                        event
                                                    )
                                                ) {
                                                    succ = true
                                                }
                                            }
                                        } else if (desMimeType == ClipDescription.MIMETYPE_TEXT_HTML) {
                                            // For HTML items both the text and the uri are tried,
                                            // and either one succeeding marks the drop as handled.
                                            val text = item.text
                                            if (text != null && text.isNotEmpty()) {
                                                if (insertTextByDrag(
                                                        target,
                                                        text.toString(),
                                                        event
                                                    )
                                                ) {
                                                    succ = true
                                                }
                                            }
                                            val uri = item.uri
                                            if (uri != null) {
                                                if (insertImageByDrag(
                                                        target,
                                                        uri,
                                                        event,
                                                        count == 1
                                                    )
                                                ) {
                                                    succ = true
                                                }
                                            }
                                        } else if (desMimeType == "application/pdf") {
                                            // PDFs are imported with no target document and with
                                            // replaceExisting true.
                                            val uri = item.uri
                                            if (uri != null) {
                                                succ =
                                                    insertPdfByDrag(target, uri, event, null, true)
                                            }
                                        }
                                    }
                                }
                            }
                            // The hint uses the real item count, so it appears whenever the clip
                            // held more than the 8 items that were inserted.
                            if (clipData.itemCount > 8) {
                                PopToast.showAuto(
                                    context,
                                    R.string.hint_max_insert_image
                                )
                            }
                        }
                    }
                }
            }

            // Any drop that inserted nothing ends with the unsupported-item toast, including a
            // drop whose description was null.
            if (action == DragEvent.ACTION_DROP && !succ) {
                PopToast.showAuto(
                    target.getContext(),
                    R.string.unsupport_item
                )
            }

            return succ
        }

        @SensorsDataInstrumented
        private fun onPrivacyDialogCloseClick(dlg: AlertDialog, view: View?) {
            // The dialog is dismissed before the click is recorded for analytics.
            dlg.dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @SensorsDataInstrumented
        private fun onPrivacyDialogChoiceClick(choice: Boolean, dlg: AlertDialog, view: View?) {
            if (!choice) {
                dlg.dismiss()
            } else {
                dlg.dismiss()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }


        /**
         * Fetches the shop list on an IO thread and parses the reply body into shopInfos. Both the
         * reply and an error mark the fetch as done, and a failure to read the body is only
         * logged.
         */
        private fun getShopInfosCallback(context: Context, o: Any?) {
            UserServiceImpl.getUserService(context, "")
                .shopInfos().toObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(responseBody: ResponseBody) {
                        // The flag is set before parsing, so the fetch counts as done even when
                        // the body then fails to parse.
                        getShopInfosDone = true
                        try {
                            shopInfos = Utils.stringToGson(
                                responseBody.string(),
                                ShopInfos::class.java
                            ) as ShopInfos?
                        } catch (e: IOException) {
                            XLog.error("shop list", e)
                        }
                    }

                    override fun onError(e: Throwable) {
                        getShopInfosDone = true
                        XLog.error("shop list", e)
                    }

                    override fun onComplete() {
                    }
                })
        }

        /**
         * Adapts DnsManager to the Dns callback used by the upload configuration. An IOException
         * from the query and a null answer both become UnknownHostException, the exception that
         * callers of a DNS lookup treat as a failed resolution.
         */
        private fun lookupHost(
            dnsManager: DnsManager,
            hostname: String
        ): List<InetAddress> {
            val records: Array<InetAddress>?
            try {
                records = dnsManager.queryInetAdress(Domain(hostname))
            } catch (e: IOException) {
                e.printStackTrace()
                throw UnknownHostException(e.message)
            }
            if (records == null) {
                throw UnknownHostException("$hostname resolve failed.")
            }
            val ads = ArrayList<InetAddress>()
            // Copies the returned array into a new list, so the caller can change the list without
            // touching the resolver's result.
            Collections.addAll(ads, *records)
            return ads
        }

        /**
         * 检查是否拥有 vip功能,如果没有则显示升级提示.
         *
         * @param context
         * @param auto    是否显示为自动消失
         * @return 是否由 VIP功能
         */
        fun checkVipFeature(context: Context, infoId: Int, auto: Boolean): Boolean {
            val panelManager = BaseActivity.getActivatedPanelManager()
            // Without an activated panel manager the feature counts as unavailable, so the VIP
            // hint is shown even when no note is open.
            val canUse = panelManager?.canUseProFeature() ?: false
            if (!canUse) {
                // With auto false the VIP toast from BaseActivity is shown; with auto true a
                // PopToast is shown that disappears by itself.
                if (!auto) BaseActivity.showVipToast(context, infoId) else PopToast.showAuto(context, infoId)
            }
            return canUse
        }

        val chanel: String
            get() {
                // An empty preload channel falls back to a fixed channel name, so callers never
                // receive an empty string.
                var chanel = PanelUtils.getPreloadChannel()
                if (chanel.length == 0) {
                    chanel = "huawei"
                }
                return chanel
            }
        val noteUserDataFile: String
            get() = PanelManager.NOTE_DIR + "/" + settingsFileName

        /**
         * Serialises the data to JSON and overwrites the file at path. An IOException is logged
         * and not rethrown, so the caller cannot tell that a save failed.
         */
        fun saveUserDataTo(path: String, data: NoteUserData) {
            try {
                Utils.writeToFile(path, Utils.gsonToString(data))
            } catch (e: IOException) {
                XLog.error("save user data", e)
            }
        }

        /**
         * Writes on the calling thread, unlike the instance method saveNoteUserDataToFile, which
         * starts a new thread. Does nothing while mUserData is null.
         */
        fun saveUserData() {
            if (mUserData != null) {
                NoteBaseActivity.Companion.saveUserDataTo(noteUserDataFile, (mUserData)!!)
            }
        }

        /**
         * Builds a DNS lookup from up to two resolvers, in this order: the system resolver of
         * PaintView.context, then a resolver for the address in the dns.server system property, or
         * a fixed default address when the property is unset. A resolver that fails to build is
         * skipped; when both fail, null is returned and onCreate leaves PaintView.mDnsManager
         * unchanged.
         */
        fun buildDefaultDns(): Dns? {
            val dns = ArrayList<IResolver>(2)
            try {
                dns.add(AndroidDnsServer.defaultResolver(PaintView.context))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                dns.add(Resolver(InetAddress.getByName(System.getProperty("dns.server", "114.114.114.114"))))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (dns.size == 0) {
                return null
            }
            val happlyDns = DnsManager(NetworkInfo.normal, dns.toTypedArray())
            return Dns { domain -> lookupHost(happlyDns, domain) }
        }

        fun checkReadFilePermission(context: Context): Boolean {
            // Checks only the read permission. checkStorage and the folder migration in onCreate
            // both stop early when it is missing.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

        fun activedPenView(resources: Resources, view: SvgView, activedColor: Int) {
            val paths = view.findAllRichPaths()
            val normalColor: Int = resources.getColor(R.color.switch_bar_color)
            val activedButNearColor: Int = resources.getColor(R.color.app_color)
            // When Utils.HSV.nearColor reports the active colour near the normal bar colour, the
            // path named "activated" gets the app colour instead. The path named "path" always
            // takes the active colour, and every other path takes the normal colour.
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
                    val MIME_MapTable = arrayListOf("gif", "image/gif", "bmp", "image/bmp", "ico", "image/x-ico", "jpeg", "image/jpeg", "jpg", "image/jpeg", "png", "image/png", "zip", "application/zip", "rar", "application/x-rar", "jsp", "text/html", "pdf", "application/pdf", "png", "image/png", "jpg", "image/jpeg", "mp4", "video/mp4", "flv", "video/x-flv", "ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xls", "application/vnd.ms-excel", "doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "txt", "text/plain")

                    // get the mime
                    for (i in MIME_MapTable.indices) {
                        if (MIME_MapTable.getOrNull(i) == ext) {
                            val mime = MIME_MapTable.getOrNull(i + 1)
                            if (mime != null) {
                                return mime
                            }
                        }
                    }
                }
            }
            return "*/*"
            } finally {
                try {
                    // release runs in finally on every return path, including the early returns
                    // inside the try.
                    mmr.release()
                } catch (ignored: Exception) {
                }
            }
        }

        /**
         * Inserts a dropped image into manager at the drop point. Returns false when the drop
         * lands back on the panel's own selected area or the file is not an image. Returns true
         * once an image insert has been scheduled, before the worker thread has added it.
         */
        fun insertImageByDrag(manager: PanelManager, uri: Uri, event: DragEvent, replaceExisting: Boolean): Boolean {
            val localState = event.localState
            val posX = event.x
            // The drop coordinates are copied into locals, so the worker thread started below
            // reads these values rather than the event.
            val posY = event.y
            var dragFromMySelf = false

            // 检查选择区域
            if (localState != null) {
                if (localState is PanelManager) {
                    // A drag that began in this same panel counts as coming from itself, so it is
                    // not passed to handleDragInImage later. A drop inside the selected area,
                    // widened with the 20 dp value, releases that selection and returns false.
                    if (manager == localState as PanelManager) {
                        dragFromMySelf = true
                        if ((localState as PanelManager).hasSelectedArea()) {
                            val rect = (localState as PanelManager).selectedArea()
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
                } else if (localState is DragPassData) {
                    // The DragPassData branch checks the selected area without the 20 dp widening,
                    // so its margin around the selection is smaller than in the PanelManager
                    // branch.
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
            // Resolves the uri to a local file path; when that fails, a path carried in
            // DragPassData is used instead.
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
            if (path != null) {
                pathfile = File(path)
                if (pathfile.exists()) {
                    val suffix = pathfile.extension
                    // A GIF goes through addGif first; if addGif reports failure, it falls through
                    // and is inserted like any other image.
                    if ("gif" == suffix.lowercase(Locale.getDefault())) {
                        val res = manager.addGif(path)
                        if (res) {
                            return true
                        }
                    }
                }
            }
            if (Utils.isImageFile(path)) {
                // busy is set before the thread starts and cleared in finally, so it stays set for
                // the whole insertion, even if createImage or addImage throws.
                manager.setBusy(true)
                Utils.runInNewThread {
                    try {
                        val imagePath = path
                        if (imagePath != null) {
                            val pathfile2 = File(imagePath)
                            if (pathfile2.exists()) {
                                val image = manager.createImage(imagePath, posX, posY, false, true)
                                manager.addImage(image, replaceExisting)
                                if (!dragFromMySelf) {
                                    manager.handleDragInImage(image, posX, posY)
                                }
                            }
                        }
                    } finally {
                        manager.setBusy(false)
                    }
                }
                return true
            }
            return false
        }

        /**
         * Imports a dropped PDF. Returns false when the uri resolves to no existing file or when
         * the suffix, compared ignoring case, is not pdf. Returns true once the import has started
         * on a worker thread, with the panel marked busy until the import ends.
         */
        fun insertPdfByDrag(manager: PanelManager, uri: Uri, event: DragEvent, noteDoc: String?, replaceExisting: Boolean): Boolean {
            val path: String? = FileUtil.getFilePath(uri, manager.context, "application/pdf")
            XLog.dbg("##### : " + path)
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
                            val pathfile2 = File(path)
                            if (pathfile2.exists()) {
                                manager.noteFileManager.importPdf(path, noteDoc, replaceExisting)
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
            // A simpler listener than handleDragEvent. It accepts every drag at
            // ACTION_DRAG_STARTED, and on a drop it reports the drop as handled even when nothing
            // could be inserted, so no unsupported-item toast appears.
            board.setOnDragListener { _, event ->
                if (event.action == DragEvent.ACTION_DRAG_STARTED) {
                    return@setOnDragListener true
                }
                if (event.action == DragEvent.ACTION_DROP) {
                    val data = event.clipData
                    if (data != null) {
                        var i = 0
                        while (i < data.itemCount) {
                            val item = data.getItemAt(i)
                            val uri = item.uri
                            // Items with text go in as text. For uri items an image insert is
                            // tried first, and a PDF import only when that returns false. Every
                            // item of the clip is processed, with no limit of 8.
                            if (item.text != null) {
                                insertTextByDrag(manager, item.text.toString(), event, false)
                            } else if (uri != null) {
                                if (!insertImageByDrag(manager, uri, event, false)) {
                                    insertPdfByDrag(manager, uri, event, null, true)
                                }
                            }
                            i++
                        }
                    }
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
        fun insertTextByDrag(manager: PanelManager, text: String, event: DragEvent, replaceExisting: Boolean = false): Boolean {
            // Returns false without inserting when the drag started in this panel with document
            // text selected and the drop lands inside that text's rectangle after the 20 dp
            // widening; the selection is released instead. Otherwise the text goes in at the drop
            // point at a size of 30 dp in pixels, and true is returned.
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
            manager.insertText(text.toString(), Utils.dpiTopixel(manager.context, 30f), event.x, event.y, false, true)
            return true
        }
        /**
         * news.json inside NOTE_DIR, read by restoreNewsData and written by saveNewsData.
         */
        val newsIdsFile: String
            get() = PanelManager.NOTE_DIR + "/news.json"

        fun restoreNewsData() {
            try {
                // A missing file or unparsable JSON is ignored and newsIds keeps its current
                // value; only a parsed NoteNewsRecord replaces it.
                val records = Utils.stringToGson(Utils.readFromFile(newsIdsFile), NoteNewsRecord::class.java)
                if (records is NoteNewsRecord) {
                    newsIds = records
                }
            } catch (ignored: Exception) {
            }
        }

        fun saveNewsData() {
            try {
                Utils.writeToFile(newsIdsFile, Utils.gsonToString(newsIds))
            } catch (ignored: Exception) {
            }
        }

        /**
         * There is no check for an id already present, so adding the same id twice stores two
         * records. Each call rewrites news.json, and write errors are dropped.
         */
        fun addNewData(id: Int) {
            val record = NoteNewsRecord.Record()
            record.id = id
            newsIds.recores.add(record)
            saveNewsData()
        }

        private fun exitFromUseHint(context: Activity, v: View) {
            context.finish()
        }

        private fun acceptUseHint(context: Activity, dlg: AlertDialog, v: View) {
            // commit writes synchronously, so the privacy flag is on disk before the dialog closes
            // and the permission request starts.
            context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().let {
                it.putBoolean("privacy", true)
                it.commit()
            }
            dlg.dismiss()
            XApplication.checkDirName(context)
            // Requests storage and network permissions under PERMISSION_CODE; the result is
            // delivered to the activity passed in.
            PermissionGen.with(context).addRequestCode(PERMISSION_CODE).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET).request()
        }

        private fun dismissUserAgreement(dlg: AlertDialog, v: View) {
            dlg.dismiss()
        }

        private fun closeUserAgreement(dlg: AlertDialog, v: View) {
            dlg.dismiss()
        }
        /**
         * Loaded from file on the first read and then cached in _historyNote for the whole
         * process.
         */
        val historyNote: HistoryNote
            get() {
                if (_historyNote == null) {
                    _historyNote = HistoryNote.readFromFile()
                }
                return _historyNote!!
            }

        /**
         * Imports a note file, or unpacks a note package into noteDir, on the calling thread with
         * the panel marked busy throughout; finally clears busy on every exit, including the early
         * null return. Returns the imported document name, the first note of the unpacked folder,
         * or null on any failure.
         */
        fun importNotePackage(panelManager: PanelManager, notePath: String, noteDir: String, isOverWrite: Boolean = false): String? {
            try {
                val context = panelManager.context
                panelManager.setBusy(true)
                if (PanelManager.isNotePath(notePath)) {
                    val docName = panelManager.noteFileManager.importNote(notePath, noteDir)
                    if (context is Activity) {
                        BaseActivity.showToast(context, R.string.done)
                    }
                    return docName
                } else {
                    // A package is unpacked into a folder named after the file. Without
                    // isOverWrite, a taken name gets a number: if "trip" and "trip-2" already
                    // exist in noteDir, "trip.zip" unpacks into "trip-3".
                    val docName = FileUtils.getFileNameWithoutSuffix(notePath)
                    var fd = noteDir + "/" + docName
                    // The parent of fd is noteDir itself; it is created when missing, and null is
                    // returned if that fails.
                    if (!File(fd).parentFile!!.exists()) {
                        // make dir if not exist
                        if (!File(fd).parentFile!!.mkdirs()) {
                            return null
                        }
                    }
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
                    // Lists the notes of the unpacked folder and returns the first one, or null
                    // when the package held none.
                    val notes = NoteFileHelper.listNotes(fd)
                    // return the first note
                    return notes.firstOrNull()
                }
            } catch (e: Exception) {
                XLog.error("UnZipFolder error", e)
                return null
            } finally {
                panelManager.setBusy(false)
            }
        }

        fun launchMarket(context: Activity) {
            try {
                // The market: scheme opens the store page of this package; when no app handles it,
                // the exception becomes a no-store toast.
                val uri = Uri.parse("market://details?id=" + context.packageName)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                BaseActivity.showToast(context, R.string.no_app_store)
            }
        }
        fun shareImage(context: Context, file: String): Boolean {
            val shareIntent = Intent(Intent.ACTION_SEND)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val u = FileProvider.getUriForFile(context, "com.obtenor.draw.fileprovider", File(file))
                context.grantUriPermission(context.packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                u
            } else {
                Uri.fromFile(File(file))
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = "image/*"
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // startActivityExcludingOwnApp throws ActivityNotFoundException when no other app can
            // take the intent. That exception is not caught here; otherwise the method returns
            // true.
            startActivityExcludingOwnApp(context, shareIntent, context.resources.getString(R.string.share))
            return true
        }

        fun shareImages(context: Context, files: List<String>): Boolean {
            // A single file goes out as ACTION_SEND with one stream. Anything else, an empty list
            // included, goes out as ACTION_SEND_MULTIPLE with a list of uris.
            val shareIntent = if (files.size == 1) {
                Intent(Intent.ACTION_SEND)
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE)
            }

            val imageUris = ArrayList<Uri>()
            for (file in files) {
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val u = FileProvider.getUriForFile(context, "com.obtenor.draw.fileprovider", File(file))
                    context.grantUriPermission(context.packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    u
                } else {
                    Uri.fromFile(File(file))
                }
                imageUris.add(uri)
            }

            if (files.size == 1) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.firstOrNull())
            } else {
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
            }

            shareIntent.type = "image/*"
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivityExcludingOwnApp(context, shareIntent, context.resources.getString(R.string.share))
            return true
        }

        fun shareOriginalFile(context: Context, file: String): Boolean {
            val shareIntent = Intent(Intent.ACTION_SEND)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val u = FileProvider.getUriForFile(context, "com.obtenor.draw.fileprovider", File(file))
                context.grantUriPermission(context.packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                u
            } else {
                Uri.fromFile(File(file))
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = getMimeType(file)
            XLog.dbg("file: $file")
            XLog.dbg("type: ${shareIntent.type}")
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivityExcludingOwnApp(context, shareIntent, context.resources.getString(R.string.share))
            return true
        }

        fun shareFile(context: Context, files: List<String>): Boolean {
            // An empty list returns false before anything is packed.
            if (files.isEmpty()) {
                return false
            }
            // the files go out packed in one .np, so one stream: SEND even for several files
            val shareIntent = Intent(Intent.ACTION_SEND)

            var name = ""

            val file = files.firstOrNull() ?: return false
            // A single file is named after the title in its note info, or after its file name
            // without suffix when it is not a note or has no title. Several files take the name of
            // the first file's parent folder, so "/x/Work/a.ncc" and "/x/Work/b.ncc" become
            // "Work".
            name = if (files.size == 1) {
                val info: NoteInfo? = if (PanelManager.isNotePath(file)) NoteFileHelper.readNoteInfo(file) else null
                info?.name
                    ?: FileUtils.getFileNameWithoutSuffix(file)
            } else {
                XLog.dbg("parentFile: $file")
                val f = File(file)
                f.parentFile.name
            }

            // The files are packed into one temporary .np note which is then shared
            val tempNote = "${PanelManager.TEMP_DIR}/$name.np"
            XLog.dbg("tempNote: $tempNote")
            // A later share with the same name packs over the same temporary path. When packing
            // fails, the method throws IllegalStateException instead of returning false.
            if (NoteListUtils.packageNotes(files, tempNote)) {
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val u = FileProvider.getUriForFile(context, "com.obtenor.draw.fileprovider", File(tempNote))
                    context.grantUriPermission(context.packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    u
                } else {
                    Uri.fromFile(File(tempNote))
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.type = getMimeType(tempNote)
                XLog.dbg("type: ${shareIntent.type}")
                shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivityExcludingOwnApp(context, shareIntent, context.resources.getString(R.string.share))
            } else {
                throw IllegalStateException("package note error")
            }
            return true
        }

        // Starts the intent directly when the default handler is another app, otherwise shows a chooser
        fun startActivityExcludingOwnApp(context: Context, intent: Intent, title: String) {
            val packageManager = context.packageManager
            val filteredIntents = ArrayList<Intent>()
            val activies = HashSet<String>()
            val resInfoList = packageManager.queryIntentActivities(intent, 0)
            // Collects one explicit intent per activity of another app; activities of this package
            // are left out, and the packages found are kept in activies.
            for (resolveInfo in resInfoList) {
                if (resolveInfo.activityInfo.packageName != context.packageName) {
                    val filteredIntent = Intent(intent)
                    filteredIntent.setPackage(resolveInfo.activityInfo.packageName)
                    filteredIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
                    activies.add(resolveInfo.activityInfo.packageName)
                    filteredIntents.add(filteredIntent)
                }
            }

            val res = packageManager.resolveActivity(intent, 0)
            // There is nothing to launch when the intent resolves to no activity at all or when
            // only this app can handle it; ActivityNotFoundException is thrown in both cases.
            if (res == null || activies.isEmpty()) {
                throw ActivityNotFoundException()
            }
            // resolveActivity returns the system resolver when several apps match and no default
            // is set. Its package is not in activies, so that case and a default of this app both
            // lead to the chooser, which lists only other apps. A default set to another app is
            // launched directly.
            if (activies.contains(res.activityInfo.packageName)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                // The chooser needs one main intent. The first filtered intent is taken out of the
                // list for that role, and the rest are passed as extra initial intents, so no app
                // appears twice.
                val pickerIntent = Intent.createChooser(filteredIntents.removeAt(0), title)
                pickerIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, filteredIntents.toTypedArray())
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(pickerIntent)
            }
        }

        /**
         * Shows the user agreement in a dialog that cannot be cancelled. With flag true, it loads
         * the bundled page, Chinese or English by locale, and Cancel exits the process. With flag
         * false, it loads the online page (the English one only for a non-Chinese locale), hides
         * Cancel and relabels OK as confirm.
         */
        fun showUserAgreement(context: Activity, pos: Int, duration: Int, flag: Boolean = true) {
            val rootView = LayoutInflater.from(context).inflate(R.layout.privacy_policy_dialog, null)
            val res = context.resources
            val titleView = rootView.findViewById<TextView>(R.id.title)
            val title = "${res.getString(R.string.app_name)}${res.getString(R.string.user_agreement)}"
            val webView = rootView.findViewById<WebView>(R.id.webview)
            titleView.text = title
            val dialog = AlertDialog.Builder(context, R.style.XDialog).create()
            var url = "https://notes.example/user_agreement.html"
            if (flag) {
                url = "file:///android_asset/user_agreement.html"
                if (!Utils.isZh(context)) {
                    url = "file:///android_asset/user_agreement_en.html"
                }
            } else {
                if (!Utils.isZh(context)) {
                    url = "http://intl.notes.example/note/en_user_agreement.html"
                }
            }
            webView.loadUrl(url)
            webView.webViewClient = UserAgreementWebViewClient(url)
            dialog.setCancelable(false)
            // The window's content is replaced with rootView only after show(), because an
            // AlertDialog installs its own layout when it is first shown, and that would overwrite
            // content set earlier.
            dialog.show()
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(BitmapDrawable())
                window.setWindowAnimations(R.style.DialogShow)
                window.setContentView(rootView)
            }

            val ok = rootView.findViewById<Button>(R.id.ok)
            val cancel = rootView.findViewById<Button>(R.id.cancel)
            if (flag) {
                cancel.visibility = View.VISIBLE
                cancel.setOnClickListener {
                    dialog.dismiss()
                    // Declining the agreement ends the whole process, not just the dialog.
                    exitProcess(0)
                }
            } else {
                cancel.visibility = View.GONE
                ok.text = res.getString(R.string.confirm)
            }
            rootView.findViewById<View>(R.id.ok).setOnClickListener {
                dialog.dismiss()
            }
        }


        /**
         * Shows the first-use hint, whose message has two clickable titles: the user agreement and
         * the privacy policy. Cancel finishes the activity and exits the process. OK records
         * consent through acceptUseHint and, when hint is true, goes on to the user agreement.
         */
        fun showUseHint(context: Activity) {
            val rootView = LayoutInflater.from(context).inflate(R.layout.use_hint_layout, null)
            val res = context.resources
            val dialog = AlertDialog.Builder(context, R.style.XDialog).create()
            val str = res.getString(R.string.use_hint)

            val ssb = SpannableStringBuilder()
            ssb.append(str)

            // The two links are marked either by 《》 or by quotes
            var quoteMarked = false
            var hintStart = str.indexOf("《", 0)
            var hintEnd =  str.indexOf("》", 0)
            if (hintStart < 0) {
                // Without 《 the text falls back to straight quotes, where the closing quote is the
                // next quote after the opening one. quoteMarked records which mode is in use.
                hintStart = str.indexOf("\"", 0)
                // Precondition: the use_hint string must contain two titles marked in one of the
                // two ways. When a marker is missing, an index of -1 reaches setSpan, which
                // throws.
                hintEnd = str.indexOf("\"", hintStart + 1)
                quoteMarked = true
            }
            val userAgreementSpan = UseHintUserAgreementSpan(context)
            // The end + 1 makes each span include the closing mark. In "see 《A》 now", 《 is at 4
            // and 》 at 6, so the span runs from 4 to 7 and covers 《A》.
            ssb.setSpan(userAgreementSpan, hintStart, hintEnd + 1, 0)
            val linkColor = context.resources.getColor(R.color.app_color, null)
            ssb.setSpan(ForegroundColorSpan(linkColor), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            ssb.setSpan(StyleSpan(Typeface.BOLD), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(RelativeSizeSpan(1.3f), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            if (!quoteMarked) {
                // The second search starts after the first closing mark, so the second pair found
                // is the privacy policy title. In quote mode, the closing quote is again the next
                // quote after the opening one.
                hintStart = str.indexOf("《", hintEnd + 1)
                hintEnd =  str.indexOf("》", hintEnd + 1)
            } else {
                hintStart = str.indexOf("\"", hintEnd + 1)
                hintEnd = str.indexOf("\"", hintStart + 1)
            }
            val privacyPolicySpan = UseHintPrivacyPolicySpan(context)
            // The clickable spans are set with flags 0, while the colour, bold and 1.3× size spans
            // use SPAN_EXCLUSIVE_EXCLUSIVE. LinkMovementMethod on the message view is what makes
            // the clickable spans react to taps.
            ssb.setSpan(privacyPolicySpan, hintStart, hintEnd + 1, 0)
            ssb.setSpan(ForegroundColorSpan(linkColor), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(RelativeSizeSpan(1.3f), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            val message = rootView.findViewById<TextView>(R.id.message)
            message.movementMethod = LinkMovementMethod.getInstance()
            message.setText(ssb, TextView.BufferType.SPANNABLE)
            dialog.setCancelable(false)
            dialog.show()
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(BitmapDrawable())
                window.setWindowAnimations(R.style.DialogShow)
                window.setContentView(rootView)
            }

            val cancel = rootView.findViewById<View>(R.id.cancel)
            cancel?.setOnClickListener {
                context.finish()
                exitProcess(0)
            }

            val ok = rootView.findViewById<Button>(R.id.ok)
            ok.setOnClickListener {
                acceptUseHint(context, dialog, it)
                if (hint) {
                    showUserAgreement(context, -1, -1, true)
                }
            }
        }

        var hint = false
        /**
         * Shows the privacy policy in a dialog that cannot be cancelled. With flag false it
         * becomes the permission explanation: the title changes, the permission view is shown and
         * the bundled page is used.
         */
        fun showPrivacyPolicy(context: Activity, pos: Int, duration: Int, flag: Boolean = true) {
            val rootView = LayoutInflater.from(context).inflate(R.layout.privacy_policy_dialog, null)
            val res = context.resources
            val titleView = rootView.findViewById<TextView>(R.id.title)
            var title = "${res.getString(R.string.app_name)} ${res.getString(R.string.privacy_policy)}"
            var url = "https://notes.example/privacy.html"
            if (!flag) {
                title = res.getString(R.string.app_permission)
            }
            titleView.text = title
            val webView = rootView.findViewById<WebView>(R.id.webview)
            val dialog = AlertDialog.Builder(context, R.style.XDialog).create()
            val height = res.getDimensionPixelOffset(R.dimen.privacy_policy_height)
            val width = res.getDimensionPixelOffset(R.dimen.privacy_policy_width)

            val permission = rootView.findViewById<View>(R.id.permission)
            if (!flag) {
                permission.show()
            }

            // The bundled page is used for the permission dialog and when offline
            var localVersion = !flag
            // Without a network connection the bundled page is loaded too, whatever flag says, in
            // Chinese or English by locale. When online, the English page is chosen only for a
            // non-Chinese locale.
            if (localVersion || !Utils.isNetworkConnected(context)) {
                url = "file:///android_asset/privacy.html"
                localVersion = true
                if (!Utils.isZh(context)) {
                    url = "file:///android_asset/privacy_en.html"
                }
            } else {
                if (!Utils.isZh(context)) {
                    url = "http://intl.notes.example/note/en_privacy.html"
                }
            }
            dialog.setCancelable(false)
            dialog.show()
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(BitmapDrawable())
                window.setWindowAnimations(R.style.DialogShow)
                window.setContentView(rootView)
            }
            webView.loadUrl(url)
            webView.webViewClient = PrivacyPolicyWebViewClient(url)

            val ok = rootView.findViewById<Button>(R.id.ok)
            val cancel = rootView.findViewById<Button>(R.id.cancel)
            // Cancel is hidden here, so only OK is there to close the dialog.
            cancel.visibility = View.GONE
            ok.text = res.getString(R.string.confirm)
            ok.setOnClickListener {
                dialog.dismiss()
            }
            cancel.setOnClickListener {
                if (!flag) {
                    exitProcess(0)
                } else {
                    dialog.dismiss()
                }
            }
        }

        fun getShopInfos(context: Context) {
            // Once a shop info reply or error has been recorded, later calls return at once.
            if (getShopInfosDone) {
                return
            }
            Utils.runInNewThread {
            }
        }
    }

    /**
     * Created on first use by saveWebFile and reused for later downloads from this activity.
     */
    private var okHttpClient: OkHttpClient? = null

    /**
     * Disposed and cleared by hideLoadingDialog.
     */
    internal var mLoadingDisposable: Disposable? = null

    /**
     * Set just before reboot, after an old note folder was renamed or notes were moved.
     */
    internal var rebootForNewName = false
    /**
     * startColorSnap does nothing while this is non-null.
     */
    internal var viewCapture: View? = null
    /**
     * Used both as the notification id and as the PendingIntent request code of the capture
     * notification.
     */
    internal var captureNotificationId = 1
    internal var captureNotificationChannel = "capture"

    var mediaProjectionManager: MediaProjectionManager? = null
    val versionName by lazy { BuildConfig.VERSION_NAME }

    /**
     * The dialog currently asking for overlay permission. Its dismiss listener resets this to
     * null, and checkFloatViewPermission does not open a second one while it shows.
     */
    private var mOverlayPermissionDialog: MessageDialog? = null

    /**
     * True while the long-press guide feeds simulated touches; the last step of runLongPressGuide
     * sets it back to false on the UI thread.
     */
    var disableTouch = false


    /**
     * The last closed value applied by disableGestureRect; a call with the same value returns at
     * once.
     */
    internal var lastGuestureStatus: Boolean = false

    private var guideLongPress = 0
    var mDisplayMetrics: DisplayMetrics? = null

    val loading: PadLoadingDialog by lazy { PadLoadingDialog(this) }

    /**
     * Set by requestLoading and cleared by hideLoadingDialog; the delayed showLoadingIfRequested
     * shows the dialog only if it is still set.
     */
    private var requestShowLoading = false


    /**
     * Set to true by checkNewVersion once the random gate lets a check through. Nothing in this
     * class sets it back, so later checks return at once.
     */
    var checkingVersion = false
    var hasGms = false

    private var aboutMeDialog: AboutMeDialog? = null
    /**
     * The old "penInfo" preferences, loaded by loadOldUserData. initDefaultNotePens dereferences
     * this with !!, so loadOldUserData must have run first on this instance.
     */
    private var penSharedPreferences: SharedPreferences? = null
    /**
     * Both are set by initImageServer on the worker thread started in onCreate, so they are null
     * for a short time after the activity is created.
     */
    var mUploadManager: UploadManager? = null
    var mAuth: Auth? = null

    /**
     * True from onResume until onStop; checkFloatViewPermission uses it to decide whether to bring
     * the app forward first.
     */
    var mShowing = false

    /**
     * Created once by initLeftMenuView. closeSideMenu and isSideMenuOpen check drawerLayout for
     * null, but the menu click handlers use drawerLayout!!.
     */
    private var leftMenulayout: View? = null
    private var drawerLayout: DrawerLayout? = null
    private var tvUserName: TextView? = null
    var mToken: String? = null



    /**
     * Returns true at once when overlays are allowed. Otherwise, if the app is not in the
     * foreground, it brings the app forward through its custom DRAW action; it then shows at most
     * one dialog pointing to the overlay settings and returns false. The settings screen is
     * started for result with requestCode, so the caller learns the outcome in onActivityResult.
     */
    open fun checkFloatViewPermission(requestCode: Int): Boolean {
        if (Settings.canDrawOverlays(this)) {
            return true
        }
        if (!mShowing) {
            //请求权限时打开app
            val intent = Intent("obtenor.intent.action.DRAW")
            startActivity(intent)
        }



        // An open dialog from an earlier call is left as it is, and no second one is created.
        if(mOverlayPermissionDialog?.isShowing == true)
            return false

        val dialog = MessageDialog(this).apply {
            setMessage(R.string.goto_enable_overlay_permission)
            setButtonLeftOnClickListener(R.string.cancel) {
                dismiss()
            }
            setButtonRightOnClickListener(R.string.go_and_set) {
                dismiss()
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + this@NoteBaseActivity.packageName))
                    this@NoteBaseActivity.startActivityForResult(intent, requestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            setOnDismissListener{ mOverlayPermissionDialog = null }
        }
        mOverlayPermissionDialog = dialog
        dialog.show()
        return false
    }

    /**
     * 添加退出笔记功能
     */
    private fun initExitDialog() {
        // Leaving through the side menu first saves a note with unsaved changes, then sends the
        // user profile to analytics, and then finishes this activity.
        leftMenulayout?.findViewById<View>(R.id.logout_layout)?.setOnClickListener{
            SensorsCollection.eventViewClick(it,"退出笔记")
            BaseActivity.getActivatedPanelManager()?.let{ panelManager ->
                if(panelManager.isDirty)
                    panelManager.noteFileManager.saveFiles()
                //统计用户每次退出笔记时的个人信息
                SensorsCollection.profileSet(panelManager.noteUserData,this@NoteBaseActivity)
            }

            finish()
        }
    }

    @SensorsDataInstrumented
    private fun onNoteManagerClick(activity: NoteBaseActivity, view: View) {
        activity.closeSideMenu()
        activity.startNoteManagerActivity()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onVipClick(activity: NoteBaseActivity, view: View) {
        // A logged-in user who is not VIP gets the pay screen, a logged-in VIP user gets nothing,
        // and a user who is not logged in gets the VIP features page. The ?: true treats a missing
        // VIP state like VIP, and nothing opens without an activated panel manager.
        BaseActivity.getActivatedPanelManager()?.let {activatedPanelManager ->
            if(activatedPanelManager.panelUserManager?.isLogin ?:false){
                if (!(activatedPanelManager.isVipUser ?: true)){
                    activity.startPayProActivity()
                }
            }else{
                activity.startVipFeaturesActivity()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onUnlockAllClick(activity: NoteBaseActivity, view: View) {
        val title = "解锁全部功能"
        SensorsCollection.eventViewClick(view, title)
        // The analytics page name is the panel title for a PadActivity and the bookshelf title for
        // any other screen.
        if (activity is PadActivity) {
            activity.getString(R.string.panel_title)
        } else {
            activity.getString(R.string.bookshelf_title)
        }.let {
            SensorsCollection.unlockVIP(title, it)
        }
        BaseActivity.getActivatedPanelManager()?.let {activatedPanelManager ->
            if(activatedPanelManager.panelUserManager?.isLogin ?:false){
                if (!(activatedPanelManager.isVipUser ?: true)){
                    activity.startPayProActivity()
                }
            }else{
                activity.startVipFeaturesActivity()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onLeftMenuLoginClick(activity: NoteBaseActivity, view: View) {
        // Logged-in users go to their info settings; others go to the login screen with this
        // screen's title as page_from. The menu is closed in both cases, and nothing happens
        // without an activated panel manager.
        BaseActivity.getActivatedPanelManager()?.let {activatedPanelManager ->
            if(activatedPanelManager.panelUserManager?.isLogin ?:false){
                val intent = Intent()
                intent.component = ComponentName(activity, UserInfoSettingActivity::class.java)
                activity.startActivity(intent)
            }else{
                val intent = Intent()
                intent.putExtra("page_from", activity.title.toString())
                intent.component = ComponentName(activity, MobileLoginActivity::class.java)
                activity.startActivity(intent)
            }
            activity.closeSideMenu()
            activity.startActivityTransition()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onSettingsClick(activity: NoteBaseActivity, view: View) {
        val intent = Intent()
        intent.component = ComponentName(activity, SettingsActivity::class.java)
        try {
            // The settings screen receives the current user data as JSON in the "data" extra.
            // Exceptions are dropped, so if serialising fails, the menu stays open and nothing
            // starts.
            intent.putExtra("data", Utils.gsonToString(mUserData))
            activity.closeSideMenu()
            activity.startActivity(intent)
            activity.startActivityTransition()
        } catch (e: Exception) {
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onAboutMenuClick(view: View) {
        SensorsCollection.eventViewClick(view, "关于笔记")
        showAboutMeDialog()
    }

    private fun onMobileProMenuClick() {
        startActivity(Intent(this, MobileProDetailActivity::class.java))
        startActivityTransition()
    }

    private fun onCommonProblemMenuClick(view: View) {
        SensorsCollection.eventViewClick(view, "常见问题")
        drawerLayout!!.closeDrawers()
        startActivity(Intent(this, SkillsActivity::class.java))
        startActivityTransition()
    }

    private fun onRateMenuClick(view: View) {
        SensorsCollection.eventViewClick(view, "评分支持")
        launchMarket(this)
    }

    private fun onCloudSyncMenuClick(view: View) {
        SensorsCollection.eventViewClick(view, "网络同步")
        drawerLayout!!.closeDrawers()
        startActivity(Intent(this, CloudSyncSettingsActivity::class.java))
        startActivityTransition()
    }

    private fun onHuaweiGiftsClick() {
        showHuaweiGiftsDialog()
    }

    // Moves the pen and canvas settings from the old shared preferences into the user data
    private fun loadOldUserData() {
        // The last note path comes from the old "lastNoteInfo" preferences and may be null.
        val notePathSP = getSharedPreferences("lastNoteInfo", Context.MODE_PRIVATE)
        val lastNotePath = notePathSP.getString("lastNotePath", null)
        mUserData!!.path = lastNotePath
        if (penSharedPreferences == null) {
            penSharedPreferences = getSharedPreferences("penInfo", Context.MODE_PRIVATE)
        }
        val pens: MutableList<NoteUserData.Pen> = ArrayList()

        // Steel pen
        run {
            val pen = NoteUserData.Pen()
            val defaultPenColors = intArrayOf(
                resources.getColor(R.color.color15),
                resources.getColor(R.color.color4),
                resources.getColor(R.color.color9)
            )
            val defaultPenSizes = floatArrayOf(
                NoteConstants.PEN_SMALL,
                NoteConstants.PEN_MEDIUM,
                NoteConstants.PEN_LARGE
            )
            // Each pen has three slots, and a slot that was never stored keeps its default. With
            // empty preferences, the steel pen gets colours color15, color4 and color9 and the
            // sizes PEN_SMALL, PEN_MEDIUM and PEN_LARGE.
            val colors = intArrayOf(
                penSharedPreferences!!.getInt("penColorView1", defaultPenColors[0]),
                penSharedPreferences!!.getInt("penColorView2", defaultPenColors[1]),
                penSharedPreferences!!.getInt("penColorView3", defaultPenColors[2])
            )
            pen.type = PanelManager.PenType.TYPE_STEEL_PEN
            pen.setColors(colors)
            val sizes = floatArrayOf(
                penSharedPreferences!!.getFloat("penSizeView1", NoteConstants.PEN_SMALL),
                penSharedPreferences!!.getFloat("penSizeView2", NoteConstants.PEN_MEDIUM),
                penSharedPreferences!!.getFloat("penSizeView3", NoteConstants.PEN_LARGE)
            )
            pen.setWidths(sizes)
            pens.add(pen)
        }

        // nite
        run {
            val pen = NoteUserData.Pen()
            // The night writer slots and the brush slots default to white when nothing was stored.
            val colors = intArrayOf(
                penSharedPreferences!!.getInt("niteWriterPenColorView1", Color.WHITE),
                penSharedPreferences!!.getInt("niteWriterPenColorView2", Color.WHITE),
                penSharedPreferences!!.getInt("niteWriterPenColorView3", Color.WHITE)
            )
            pen.type = PanelManager.PenType.TYPE_NITE_WRITER
            pen.setColors(colors)
            val sizes = floatArrayOf(
                penSharedPreferences!!.getFloat("niteWriterPenSizeView1", NoteConstants.PEN_SMALL),
                penSharedPreferences!!.getFloat("niteWriterPenSizeView2", NoteConstants.PEN_MEDIUM),
                penSharedPreferences!!.getFloat("niteWriterPenSizeView3", NoteConstants.PEN_LARGE)
            )
            pen.setWidths(sizes)
            pens.add(pen)
        }

        // Brush
        run {
            val pen = NoteUserData.Pen()
            val colors = intArrayOf(
                penSharedPreferences!!.getInt("brushColorView1", Color.WHITE),
                penSharedPreferences!!.getInt("brushColorView2", Color.WHITE),
                penSharedPreferences!!.getInt("brushColorView3", Color.WHITE)
            )
            pen.type = PanelManager.PenType.TYPE_BRUSH
            pen.setColors(colors)
            val sizes = floatArrayOf(
                penSharedPreferences!!.getFloat("brushSizeView1", NoteConstants.PEN_SMALL),
                penSharedPreferences!!.getFloat("brushSizeView2", NoteConstants.PEN_MEDIUM),
                penSharedPreferences!!.getFloat("brushSizeView3", NoteConstants.PEN_LARGE)
            )
            pen.setWidths(sizes)
            pens.add(pen)
        }

        val msp = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Pressure erase comes from the main preferences, with defaults false and 0.45. Stylus
        // mode and auto recognition below come from the "lastNoteInfo" preferences instead, with
        // defaults false and true.
        val pressureErase = msp.getBoolean("pressure_erase", false)
        val eraseThreshold = msp.getFloat("pressure_erase_threshold", 0.45f)
        mUserData!!.setPressureErase(pressureErase)
        mUserData!!.pressureEraseThreshold = eraseThreshold

        val stylusMode = notePathSP.getBoolean("stylus", false)
        val autoRecognition = notePathSP.getBoolean("auto_recognition", true)
        mUserData!!.setAutoShape(autoRecognition)
        mUserData!!.setStylusMode(stylusMode)

        // 把以前保存的数据都更新到新的用户数据类型
        mUserData!!.setPens(pens)

        // 保存一下
        saveNoteUserDataToFile()
    }

    private fun deleteOldSettingsFile(oldPath: String) {
        // Deletes user.json in oldPath and logs whether the delete worked; a missing file only
        // logs false.
        XLog.dbg("copy done: " + File("$oldPath/$settingsFileName").delete())
    }

    // Runs on a worker thread: counts the button text down from 5, then enables the button again
    private fun countDownButton(button: Button) {
        // Sleeps between steps, so it has to run off the UI thread; onCreate starts it in a new
        // thread. The label is captured first and each step is posted to the UI thread. After 1 s
        // it shows "(5)", the loop then shows (5), (4), (3), (2) and (1) a second apart, and about
        // 6 s after the start the original label returns and the button is enabled.
        Utils.sleep(1000L)
        val text = button.text
        Utils.runInUIThread { _ -> showCountdownStart(button, text) }
        for (i in 0..4) {
            Utils.runInUIThread { _ -> showCountdown(button, text, i) }
            Utils.sleep(1000L)
        }
        Utils.runInUIThread { _ -> restoreButton(button, text) }
    }

    private fun showCountdownStart(button: Button, text: CharSequence) {
        button.text = text.toString() + "(5)"
    }

    private fun showCountdown(button: Button, text: CharSequence, i: Int) {
        button.text = "$text(${5 - i})"
    }

    private fun restoreButton(button: Button, text: CharSequence) {
        button.text = text
        button.isEnabled = true
    }

    private fun renameOldNoteDir(newDirName: String) {
        // The rename runs on a worker thread while the loading dialog shows. On success, logging
        // stops writing and the app reboots; a failed rename does not reboot.
        showLoading()
        Utils.runInNewThread { _ -> renameOldNoteDirAndReboot(newDirName) }
    }

    private fun renameOldNoteDirAndReboot(newDirName: String) {
        val oldPath = PanelManager.getStorageDirectory() + "/" + PanelManager.OLD_APP_NOTE_NAME
        val newPath = PanelManager.getStorageDirectory() + "/" + newDirName
        if (File(oldPath).renameTo(File(newPath))) {
            XLog.noWrite()
            rebootForNewName = true
            reboot()
        }
    }

    private fun moveNotes(oldPath: String, newPath: String) {
        // Follows the same pattern for moving notes: the work runs on a worker thread, and the
        // reboot comes only after renameTo succeeds. renameTo does not copy across file systems,
        // so paths on different volumes make it return false.
        showLoading()
        Utils.runInNewThread { _ -> moveNotesAndReboot(oldPath, newPath) }
    }

    private fun moveNotesAndReboot(oldPath: String, newPath: String) {
        if (File(oldPath).renameTo(File(newPath))) {
            XLog.noWrite()
            rebootForNewName = true
            reboot()
        }
    }

    private fun startImageServer() {
        initImageServer()
    }

    private fun killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun writeUserDataToFile() {
        // Reads mUserData once into a local, so a concurrent change to null between the check and
        // the save does not matter.
        val data = mUserData
        if (data != null) {
            saveUserDataTo(noteUserDataFile, data)
        }
    }

    // 关于
    private fun showAboutMeDialog() {
        // Only one about dialog exists at a time. While it shows, the ll_left view is hidden; the
        // dismiss listener shows the view again and clears the reference.
        if (aboutMeDialog != null) return
        val dialog = AboutMeDialog(this)
        dialog.show()

        findViewById<View>(R.id.ll_left)?.hide()

        dialog.setOnDismissListener {
            aboutMeDialog = null
            findViewById<View>(R.id.ll_left)?.show()
        }
        aboutMeDialog = dialog
    }

    /**
     * ms: 最长显示多少 ms
     */
    private fun requestLoading(ms: Int) {
        requestShowLoading = true
        // 0.4 秒之后没被通知取消，就显示加载提示
        Utils.runInUIThread(400) { _ -> showLoadingIfRequested(ms) }
    }

    private fun showLoadingIfRequested(ms: Int) {
        if (!requestShowLoading)
            return

        // The dialog is shown only if it is not already showing, and an Rx timer on the main
        // thread dismisses it after ms milliseconds whether or not the work has finished. With
        // showLoading's default of 300000, that is 5 minutes.
        if (loading != null && !loading!!.isShowing) {
            loading!!.show()
            Observable.timer(ms.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onNext(t: Long) {}

                    override fun onError(e: Throwable) {}

                    override fun onComplete() {
                        if (loading != null && loading!!.isShowing) {
                            loading!!.dismiss()
                        }
                    }
                })
        }
    }

    // Presses a simulated finger on the active panel to show where the long-press area is
    private fun startLongPressedAreaGuide() {
        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager != null) {
            disableTouch = true
            val startX = Ref.FloatRef()
            // The simulated finger starts a third of the way across and a third of the way down
            // the panel. In fixed page mode it starts 30 px right of where the page's left edge is
            // on screen.
            startX.element = panelManager.width / 3.0f
            if (panelManager.isFixedPageMode) {
                startX.element = panelManager.toScreenPosX(0.0f) + 30.0f
            }
            val startY = Ref.FloatRef()
            startY.element = panelManager.height / 3.0f
            val step = Ref.FloatRef()
            step.element = 3.0f
            val x = Ref.FloatRef()
            x.element = startX.element
            val y = Ref.FloatRef()
            y.element = startY.element
            panelManager.isEnableFingerPen
            panelManager.showFinger = true
            val event = Ref.ObjectRef<MotionEvent>()
            // The first ACTION_DOWN is delivered right here, on the calling thread. The moves and
            // the release follow from runLongPressGuide on a worker thread, which shares the Ref
            // holders with this method.
            event.element = MotionEvent.obtain(Utils.currentTime(), Utils.currentTime(),
                MotionEvent.ACTION_DOWN, x.element, y.element, 0)
            panelManager.view.onTouch(panelManager.view, event.element)
            Utils.runInNewThread { _ ->
                runLongPressGuide(event, x, y, startX, step, startY, panelManager, this@NoteBaseActivity, null)
            }
        }
    }

    fun checkProFeature(msgResId: Int, silent: Boolean = false): Boolean {
        // False when no panel manager is activated. With silent set, a plain toast is shown;
        // otherwise showProToast is used.
        val panelManager = getActivatedPanelManager()
        val enableFeature = panelManager?.canUseProFeature() ?: false
        if (!enableFeature) {
            if (!silent) {
                showProToast(this@NoteBaseActivity, msgResId)
            } else {
                showToast(msgResId)
            }
        }
        return enableFeature
    }

    fun checkStorage() {
        // Decides whether the notes should move to another storage volume. Needs the read
        // permission and returns at once without it.
        if (!NoteBaseActivity.checkReadFilePermission(this)) {
            XLog.dbg("has no permission")
            return
        }

        val currentDir = File(PanelManager.getStorageDirectory()).absolutePath
        XLog.dbg("notePath: ${File(PanelManager.NOTE_DIR).absolutePath}")
        val allAvailableDirs = arrayListOf<String>()
        var primaryPath = ""
        val svs = StorageManagerUtils.getVolumeList(this)
        var latestTimestamp = 0L
        for (sv in svs) {
            val path = StorageManagerUtils.getPath(sv)
            XLog.dbg("storage: $path, ${sv.isPrimary}, ${sv.isRemovable}")
            // The first primary volume is remembered. A volume counts as available when it is the
            // current storage or holds APP_NOTE_NAME/user.json, and the newest user.json time is
            // tracked along the way.
            if (primaryPath.isEmpty() && sv.isPrimary) {
                primaryPath = path
            }
            if (currentDir == path) {

                allAvailableDirs.add(path)
            } else {
                val userData = File(path + "/" + PanelManager.APP_NOTE_NAME + "/user.json")
                if (userData.exists()) {
                    allAvailableDirs.add(path)
                    if (userData.lastModified() > latestTimestamp) {
                        latestTimestamp = userData.lastModified()
                    }
                }
            }
        }

        val fontPathFile = File(FontSizeConverter.getStoragePathFile())
        // The switch happens only with exactly two volumes and no stored storage path file yet,
        // and only when there is no user data on the current storage and the primary volume
        // differs from it. The primary path is then written to that file, and the app restarts on
        // it.
        val usePrimaryPath = svs.size == 2 && !fontPathFile.exists()
        if (usePrimaryPath) {
            val userDataFile = File(noteUserDataFile)
            XLog.dbg("userDataFile: $noteUserDataFile")
            XLog.dbg("primaryStorage: $primaryPath")
            XLog.dbg("storageDir: ${PanelManager.getStorageDirectory()}")
            if (!userDataFile.exists() && (primaryPath != PanelManager.getStorageDirectory())) {
                try {
                    fontPathFile.parentFile?.mkdirs()
                    Utils.writeToFile(FontSizeConverter.getStoragePathFile(), primaryPath)
                    XLog.dbg("reboot")
                    // Schedule a relaunch, then exit so the app restarts on the primary storage
                    val mStartActivity = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)!!
                    mStartActivity.putExtra("REBOOT", "reboot")
                    val mPendingIntentId = 0
                    val mPendingIntent = PendingIntent.getActivity(applicationContext, mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT)
                    val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // The relaunch alarm fires 1.6 s from now, while the process exits after 100
                    // ms, so the app is already gone when the launch intent with the REBOOT extra
                    // starts it again.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1600, mPendingIntent)
                    Utils.runInNewThread(100) {
                        System.exit(0)
                    }
                } catch (e: Exception) {
                    XLog.errorCurrent(e)
                }
            }
        }
        XLog.dbg("storage size: ${allAvailableDirs.size}")
    }

    fun bringToFont() {
        try {
            XLog.dbg("bringToFont")
            // Brings the pad screen forward by starting PadActivity; any failure is only logged.
            val intent = Intent()
            val comp = ComponentName(this@NoteBaseActivity, PadActivity::class.java)
            intent.component = comp
            startActivity(intent)
        } catch (e: Exception) {
            XLog.errorCurrent(e)
        }
    }

    fun cancelCaptureNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        notificationManager.cancel(captureNotificationId)
    }

    fun closeSideMenu(): Boolean {
        if (drawerLayout != null) {
            // Returns true only when the drawer was open and this call closed it; also returns
            // false when the side menu was never built.
            if (drawerLayout!!.isDrawerOpen(Gravity.START)) {
                drawerLayout!!.closeDrawers()
                return true
            }
        }
        return false
    }

    fun checkReceived() {
        val panelManager = getActivatedPanelManager() ?: return
        val giftReceive = leftMenulayout?.findViewById<View>(R.id.gift_receive_layout)
        // For VIP users the gift entry is hidden and nothing else changes. For other users the
        // entry follows GiftHelper.canReceiveGift, and when pro features are usable the trial line
        // shows the remaining days, or the expired text at zero or below.
        if (panelManager.isVipUser) {
            giftReceive?.hide()
            return
        }

        if (GiftHelper.canReceiveGift(this)) {
            giftReceive?.show()
        } else {
            giftReceive?.hide()
        }

        if (panelManager.canUseProFeature()) {
            val trialView = leftMenulayout?.findViewById<TextView>(R.id.trial_textview)
            trialView ?: return

            val remainTrialDays = StartupTasks.getRemainingTrialDays(this@NoteBaseActivity)
            if (remainTrialDays > 0) {
                trialView.text = String.format(
                    resources.getString(R.string.trial_hint),
                    remainTrialDays
                )
            } else {
                trialView.setText(R.string.trial_expired)
            }
        }
    }

    fun checkNewVersion() {
        val rand = Random(System.currentTimeMillis())
        // rand.nextInt() % 2 is -1, 0 or 1, and abs turns that into 0 or 1, so about half of the
        // calls go on to check. The seed is the current time.
        var num = Math.abs(rand.nextInt() % 2)
        XLog.dbg("check: $checkingVersion, $num")
        if (checkingVersion) {
            return
        }

        if (num != 1) {
            return
        }

        // getVersionNameFromApk returns the version code of the downloaded APK at TMP_APK, or -1
        // when the file is missing, unreadable or from another package. Above 9063 the upgrade
        // notification goes out at once; otherwise the check runs once more after 5 s on a worker
        // thread.
        val filePath = TMP_APK
        var newVersionCode = getVersionNameFromApk(this, filePath)
        checkingVersion = true
        if (newVersionCode > 9063) {
            sendUpgradeMSG()
        } else {
            Utils.runInNewThread(5000) {
                try {
                    val versionNameFromApk = getVersionNameFromApk(
                        this@NoteBaseActivity, filePath
                    )

                    if (versionNameFromApk > 9063) {
                        sendUpgradeMSG()
                    }
                } catch (e: Exception) {
                    XLog.error("Upgrade", e)
                }
            }
        }
    }

    fun checkHwModel() {
        XLog.dbg("check model")
        // Runs only for a Chinese locale, and only when e.c.a.b.b_2.i returns false for this
        // activity.
        if (!Utils.isZh(this)) {
            return
        }

        if (e.c.a.b.b_2.i(this)) {
        } else {
            val subscribe = mService.hwkt().observeOn(Schedulers.io())
            subscribe.subscribe(object : Observer<ApkVersionInfo> {
                override fun onSubscribe(d: Disposable) {
                }

                // Callbacks run on an IO thread. The same check is made again on the application
                // context before downloading, so a reply that arrives after the condition became
                // true downloads nothing. Otherwise the APK at the reply's url goes to
                // HwModelDownloadObserver, together with the reply.
                override fun onNext(it: ApkVersionInfo) {
                    try {
                        val url = it.url
                        XLog.dbg("url: $url < ${it.md5}")

                        if (e.c.a.b.b_2.i(applicationContext)) {
                            XLog.dbg("plug ok")
                            return
                        }
                        mService
                            .downloadApk(url)
                            .subscribe(HwModelDownloadObserver(it, this@NoteBaseActivity))
                    } catch (e: Exception) {
                        XLog.error("RES", e)
                    }
                }

                override fun onError(e: Throwable) {
                    XLog.error("hwkt", e)
                }

                override fun onComplete() {
                }
            })
        }
    }

    // Simulates a long press followed by a diagonal drag on the panel, then releases it
    private fun runLongPressGuide(
        e: Ref.ObjectRef<MotionEvent>,
        x: Ref.FloatRef,
        y: Ref.FloatRef,
        startX: Ref.FloatRef,
        gap: Ref.FloatRef,
        startY: Ref.FloatRef,
        m: PanelManager,
        activity: NoteBaseActivity,
        dump: Any?
    ) {
        // First phase: 101 moves at the start point, 10 ms apart, which is about a second of
        // holding still. After a 1 s pause, 101 more moves step gap pixels on both axes; with gap
        // 3, the finger ends 300 px right of and below the start.
        for (i in 0..100) {
            e.element = MotionEvent.obtain(
                Utils.currentTime(), Utils.currentTime(),
                MotionEvent.ACTION_MOVE, x.element, y.element, 0
            )
            // Each event is taken into a local before posting, so the UI thread delivers that
            // event and not a later one that e.element holds by then.
            val event = e.element!!
            Utils.runInUIThread {
                m.view.onTouch(m.view, event)
            }
            Utils.sleep(10)
        }

        Utils.sleep(1000)
        for (i in 0..100) {
            x.element = startX.element + i * gap.element
            y.element = startY.element + i * gap.element
            e.element = MotionEvent.obtain(
                Utils.currentTime(), Utils.currentTime(),
                MotionEvent.ACTION_MOVE, x.element, y.element, 0
            )
            val event = e.element!!
            Utils.runInUIThread {
                m.view.onTouch(m.view, event)
            }

            Utils.sleep(10)
        }

        // The final ACTION_UP at the end point is delivered on the UI thread after 300 ms,
        // together with hiding the finger and allowing touches again.
        e.element = MotionEvent.obtain(
            Utils.currentTime(), Utils.currentTime(),
            MotionEvent.ACTION_UP, x.element, y.element, 0
        )
        Utils.sleep(300)
        Utils.runInUIThread {
            m.view.onTouch(m.view, e.element!!)
            m.showFinger = false
            activity.disableTouch = false
        }
    }

    private fun dismissGuideDialog(d: Dialog, dump: Any?) {
        // Makes a guide dialog closable by the back key and by a touch outside it.
        d.setCancelable(true)
        d.setCanceledOnTouchOutside(true)
    }

    private fun openVipFeatures(view: View) {
        startVipFeaturesActivity()
    }

    private fun onShopClick(
        viewGroup: ViewGroup,
        shopLink: String,
        shopLayout: ViewGroup,
        shopTextView: TextView,
        clicked: View
    ) {
        val infos = shopInfos
        // A lastShop above 0 means there is a shop entry to mark as seen. The label loses its
        // "New" mark, and lastShop is saved under guide_last_shop, the value updateUserName
        // compares against to decide on the mark.
        if (infos != null && infos.lastShop > 0) {
            shopTextView.setText(R.string.xshop)
            shopTextView.setTextColor(resources.getColor(R.color.text_color, null))
            val editor = sharedPreferences.edit()
            editor.putInt("guide_last_shop", infos.lastShop)
            editor.commit()
        }
        showShopQr(viewGroup, shopLink, shopLayout)
    }

    private fun showShopQr(guideDialogLayout: ViewGroup, qrURL: String, shopQrAnchor: View) {
        val qrView = guideDialogLayout.findViewById<ImageView>(R.id.qr)
        val uri = Uri.parse(qrURL)
        // Glide loads the QR code on a worker thread as a 200 dp square bitmap, which is set on
        // the UI thread when it arrives. The dialog is shown right away, so the image can appear
        // after the dialog does.
        val size = Utils.dpiTopixel(this, 200)

        Utils.runInNewThread {
            com.bumptech.glide.Glide.with(this@NoteBaseActivity)
                .load(uri)
                .asBitmap()
                .into(size, size)
                .get() as Bitmap
        }

        Utils.runInNewThread {
            val bitmap = com.bumptech.glide.Glide.with(this@NoteBaseActivity)
                .load(uri)
                .asBitmap()
                .into(size, size)
                .get() as Bitmap

            Utils.runInUIThread {
                qrView.setImageBitmap(bitmap)
            }

        }

        DialogUtils.showDialog(this@NoteBaseActivity, guideDialogLayout, shopQrAnchor, true)
        { dialog -> showShopQrDialogCallback(dialog) }
    }

    private fun showShopQrDialogCallback(it: DialogInterface) {
        (it as Dialog).setCanceledOnTouchOutside(false)
    }

    private fun showUpdateContentPopup(activity: NoteBaseActivity, dump: Any?) {
        val inflater = activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        val layout = inflater.inflate(R.layout.update_content_layout, null) as ViewGroup


        val window = XPopupWindow(
            layout, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        )

        // Outside touches neither dismiss the popup nor take focus from the activity; only the
        // confirm button closes it.
        window.isOutsideTouchable = false
        window.isFocusable = false
        window.isTouchable = true
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val confirm = layout.findViewById<View>(R.id.confirm)
        confirm?.setOnClickListener { window.dismiss() }

        // Stores 9063 as the shown version, so showUpdateContent no longer shows the popup by
        // itself until the gap to the stored value exceeds 10.
        activity.sharedPreferences.edit().putInt("version_code", 9063)
            .apply()

        try {
            val decorView = activity.window?.decorView
            if (decorView != null) {
                // Shown in the centre of the activity's decor view. A missing decor view, or an
                // exception while showing, leaves the popup unshown.
                window.showAtLocation(decorView, Gravity.CENTER, 0, 0)
            }
        } catch (e: Exception) {
        }
    }

    fun createFeedbackQiniuKey(what: String): String {
        val curTime = System.currentTimeMillis()
        val date = Date(curTime)
        // In this pattern "k" is the hour from 1 to 24, and "m" and "s" are minutes and seconds
        // without zero padding, using the default locale and time zone. Two keys made in the same
        // second are equal, and the key has the form what/versionName/time.html.
        val formatter = SimpleDateFormat("yyyy-MM-dd-k-mm-s")
        val time = formatter.format(date)
        val afKey = what
        return "$afKey/$versionName/$time.html"
    }
    val uploadAuth: Auth?
        get() {
            return mAuth
        }

    val uploadManager: UploadManager?
        get() {
            return mUploadManager
        }
    private val loadingDelegate = lazy {
        PadLoadingDialog(this)
    }

    val density: Float
        get() {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            val mDensity = dm.density
            // The system density divided by 1.7; a density of 3.4 gives 2.0. penWidthToPixel and
            // pixelToPenWidth scale by this value.
            return (mDensity / 1.7f)
        }

    val sharedPreferences: SharedPreferences
        get() {
            // Fetched from the context on each access; the system returns the same preferences
            // object for the same name.
            return this.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        }

    fun disableGestureRect(v: View?, closed: Boolean) {
        // The value is stored before the null checks. A call that returns early because the user
        // data or the view is missing still makes the next call with the same value a no-op.
        if (lastGuestureStatus == closed) {
            return
        }
        lastGuestureStatus = closed
        val rects: MutableList<Rect> = ArrayList()
        val disable_mode: Int? = mUserData?.getDisableGuestureMode()
        if (disable_mode == null) {
            return
        }
        val mode: Int = disable_mode
        if (v == null) {
            return
        }
        // When closed, the whole view is excluded from system gestures. Otherwise the user's mode
        // picks the area: 0 none, 1 left half, 2 right half, 3 whole view. Mode 2 on a view 1000
        // px wide excludes Rect(500, 0, 1000, height), and an empty list replaces earlier
        // exclusions with none.
        if (closed) {
            rects.add(Rect(0, 0, v.width, v.height))
        } else {
            when (mode) {
                0 -> {}
                1 -> rects.add(Rect(0, 0, v.width / 2, v.height))
                2 -> rects.add(Rect(v.width / 2, 0, v.width, v.height))
                3 -> rects.add(Rect(0, 0, v.width, v.height))
            }
        }
        ViewCompat.setSystemGestureExclusionRects(v, rects)
    }

    /**
     * Let the screen turn off again
     */
    fun disableKeepScreenOn() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun dismissLoading() {
        try {
            // Posts the hide to the UI thread, so this can be called from any thread.
            Utils.runInUIThread { hideLoadingDialog(this, it) }
        } catch (e: Exception) {
            XLog.dbg("loading dialog exception")
        }
    }

    fun getNotification(mManager: NotificationManager): Notification {
        var pendingIntent: PendingIntent? = null
        val intent = Intent(this, NotificationReceiver::class.java)
        // The broadcast goes to NotificationReceiver with captureNotificationId as the request
        // code. FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates its extras, and
        // from M on FLAG_IMMUTABLE is added; the analytics helper calls wrap the creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            pendingIntent =
                PendingIntent.getBroadcast(this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(pendingIntent, this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            pendingIntent = PendingIntent.getBroadcast(this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(pendingIntent, this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId: String = captureNotificationChannel
            val mChannel: NotificationChannel = NotificationChannel(
                channelId, resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT
            )
            mChannel.description = resources.getString(R.string.capture_note)
            // From O on, the channel is created on every call, and creating a channel that already
            // exists does not add a second one. The notification is ongoing, so the user cannot
            // swipe it away, and tapping it fires the broadcast.
            mManager.createNotificationChannel(mChannel)
            val notification: Notification = NotificationCompat.Builder(this, channelId)
                .setContentText(mChannel.description)
                .setOngoing(true).setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.note_icon).build()
            return notification
        } else {
            val channelId: String = captureNotificationChannel
            val builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.note_icon)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContentText(resources.getString(R.string.capture_note))
            return builder.build()
        }
    }

    fun getVersionNameFromApk(context: Context, archiveFilePath: String): Int {
        val pm = context.packageManager
        // Reads the package info of an APK file and returns its Int versionCode only when the file
        // is readable and belongs to this package; otherwise returns -1.
        val packInfo = pm.getPackageArchiveInfo(archiveFilePath, 1)
        XLog.dbg("packInfo =  $packInfo")
        if (packInfo != null) {
            XLog.dbg("name: " + packInfo.packageName + ",  " + context.packageName)
            XLog.dbg("version : " + packInfo.versionCode + ", 9063")
        }
        return if (packInfo != null && packInfo.packageName == context.packageName) {
            packInfo.versionCode
        } else {
            -1
        }
    }

    fun handleSettingsIntent(data: Intent) {
        // Applies one setting sent back by the settings screen: the "key" extra names it and the
        // "value" extra carries it. Most branches only store the value in mUserData and save. An
        // unknown key changes nothing, and mUserData must be loaded, since every branch uses !!.
        val key = data.getStringExtra("key")
        if ("key_autoshape" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setAutoShape(value)
            saveNoteUserData()
        } else if ("key_eraser" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setPressureErase(value)
            saveNoteUserData()
        } else if ("key_pressure_erase_value" == key) {
            val value = data.getFloatExtra("value", 0.45f)
            mUserData!!.setPressureEraseThreshold(value)
            saveNoteUserData()
        } else if ("key_page_buttons" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowPageButtons(value)
            saveNoteUserData()
        } else if ("key_page_preview_right" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowPreviewOnRight(value)
            saveNoteUserData()
        } else if ("key_launch_bookshelf" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setLaunchBookshelf(value)
            saveNoteUserData()
        } else if ("key_dark_mode" == key) {
            // Dark mode is saved through saveNoteUserDataToFile rather than the open
            // saveNoteUserData, and is applied 100 ms later on the UI thread.
            val value = data.getIntExtra("value", -1)
            mUserData!!.setDarkMode(value)
            saveNoteUserDataToFile()
            Utils.runInUIThread(100) {
                Utils.setDarkMode(this@NoteBaseActivity, value)
            }
        } else if ("key_pen_curve" == key) {
            val value = data.getIntExtra("value", FontSizeConverter.DEFAULT_PEN_CURVE_LEVEL)
            mUserData!!.setPenCurveLevel(value)
            saveNoteUserData()
        } else if ("key_erase_back" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setEraseBack(value)
            saveNoteUserData()
        } else if ("key_show_visited_history" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowVisitedHistory(value)
            XLog.dbg("show history: $value")
            saveNoteUserData()
            // Showing visited history changes what each panel displays, so every panel updates its
            // note location right away.
            for (p in BaseActivity.getPanelManagers()) {
                p.updateNoteLocation()
            }
        } else if ("key_auto_sync_note_latest" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setAutoSyncNote(value)
            saveNoteUserData()
        } else if ("key_beyond_the_paper" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setBeyondPaper(value)
            saveNoteUserData()
            // Redraws every panel on a worker thread after the paper bounds setting changes.
            Utils.runInNewThread {
                for (p in BaseActivity.getPanelManagers()) {
                    p.reDraw()
                }
            }
        } else if ("key_click_for_jump" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setClick4Jump(value)
            XLog.dbg("click jump: $value")
            saveNoteUserData()
        } else if ("key_double_click_for_undo" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setDoubleClickForUndo(value)
            saveNoteUserData()
        } else if ("key_add_page_and_set" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setAddPageAndSet(value)
            saveNoteUserData()
        } else if ("key_auto_center" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setAutoCenter(value)
            saveNoteUserData()
        } else if ("key_pen_box_stroke" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowPenBoxWidth(value)
            saveNoteUserData()
        } else if ("key_double_click_zoom" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setEnableDoubleClickZoom(value)
            saveNoteUserData()
        } else if ("pen_button_mode" == key) {
            val value = data.getIntExtra("value", PanelManager.SmartMode.size.ordinal)
            mUserData!!.setPenButtonEraseMode(value)
            saveNoteUserData()
        } else if ("pen_pressure_mode" == key) {
            val value = data.getIntExtra("value", PanelManager.SmartMode.size.ordinal)
            mUserData!!.setPenPressureEraseMode(value)
            saveNoteUserData()
        } else if ("hand_write_mode" == key) {
            val value = data.getIntExtra("value", PanelManager.HandWriteMode.RIGHT_HAND.ordinal)
            mUserData!!.setHandWriteMode(value)
            saveNoteUserData()
        } else if ("key_capture_notification" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setCaptureNotification(value)
            // The notification follows the setting at once: it is shown when the setting is turned
            // on and cancelled when it is turned off.
            if (value) {
                showCaptureNotification()
            } else {
                cancelCaptureNotification()
            }
            saveNoteUserData()
        } else if ("key_pressure_size" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setPressureSize(value)
            saveNoteUserData()
        } else if ("key_pen_float_menu" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowPenMenu(value)
            saveNoteUserData()
        } else if ("key_disable_guesture" == key) {
            val value = data.getIntExtra("value", 0)
            mUserData!!.setDisableGuestureMode(value)
            saveNoteUserData()
        } else if ("key_continous_pages" == key) {
            val value = data.getBooleanExtra("value", false)
            mUserData!!.setContinousPages(value)
            saveNoteUserData()
            // Each panel switches mode and redraws, then goes to page 0 and back to pos, the page
            // it was on, so it ends on the same page.
            for (p in BaseActivity.getPanelManagers()) {
                p.setContinuousPages(value)
                p.reDrawBackground()
                p.reDraw()
                val pos = p.currentPageIndex
                p.pageManager.switchToPage(0)
                p.pageManager.switchToPage(pos)
            }
        } else if ("key_panel_swipe_orientation" == key) {
            val value = data.getIntExtra("value", PanelManager.SwipeOrientation.VERTICAL.ordinal)
            mUserData!!.setPanelSwipeOrientation(value)
            saveNoteUserData()
        } else if ("key_switch_page_on_edge" == key) {
            val value = data.getBooleanExtra("value", true)
            // Stored inverted: turning on page switching at the edge turns moving anywhere off, so
            // a value of true stores false.
            mUserData!!.setMoveAnyWhere(!value)
            saveNoteUserData()
        }
    }

    fun generalNewNotePath(flag: Boolean = false): String {
        val title = resources.getString(R.string.no_title_note)
        // The note goes into NOTE_FILE_DIR under the storage directory, with the untitled title
        // and .ncc. When that file exists, an underscore and a "yyyyMMddkmms" timestamp are added,
        // in which hour, minute and second are not zero padded.
        var path = PanelManager.getStorageDirectory() + "/" + PanelManager.NOTE_FILE_DIR + title + ".ncc"
        val notePath = File(path)
        if (notePath.exists()) {
            val millis = System.currentTimeMillis()
            var date = Date(millis)
            val noteTime = SimpleDateFormat("yyyyMMddkmms").format(date)
            path = notePath.parent + "/" + title + "_" + noteTime + ".ncc"
        }
        return path
    }

    fun inflaterLayout(res: Int): View {
        // Inflated with a null parent, so the root's layout parameters from XML are not applied
        // until the view is added to a parent.
        return (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(res, null)
    }
    
    val isSideMenuOpen: Boolean
        get() = if (drawerLayout != null) {
            drawerLayout!!.isDrawerOpen(Gravity.START)
        } else false
    
    val isLandscape: Boolean
        get() = this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    
    val isFullScreen: Boolean
        get() {
            val window = this.window
            // True only when FLAG_FULLSCREEN is set in the window's attributes; false when there
            // is no window.
            return if (window != null) window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == WindowManager.LayoutParams.FLAG_FULLSCREEN else false
        }
    
    // read mode
    fun isReadMode(): Boolean {
        val sharedPreferences = this.sharedPreferences
        // Uses the same key as SETTINGS_READ_MODE, written by saveReadMode, with a default of
        // false.
        return sharedPreferences.getBoolean("settings_read_mode", false)
    }
    
    /**
     * Builds the three default pens (steel pen, night writer and brush) from the old pen
     * preferences, with the same defaults as loadOldUserData, and replaces mUserData's pens
     * without saving. Needs penSharedPreferences and mUserData to be set.
     */
    fun initDefaultNotePens() {
        val pens = ArrayList<NoteUserData.Pen>()
        var pen = NoteUserData.Pen()
        val colors = intArrayOf(resources.getColor(R.color.color15), resources.getColor(R.color.color4), resources.getColor(R.color.color9))
        val sizes = floatArrayOf(NoteConstants.PEN_SMALL, NoteConstants.PEN_MEDIUM, NoteConstants.PEN_LARGE)
        val colorsStored = intArrayOf(penSharedPreferences!!.getInt("penColorView1", colors[0]), penSharedPreferences!!.getInt("penColorView2", colors[1]), penSharedPreferences!!.getInt("penColorView3", colors[2]))
        pen.type = PanelManager.PenType.TYPE_STEEL_PEN
        pen.colors = colorsStored
        val widthsStored = floatArrayOf(penSharedPreferences!!.getFloat("penSizeView1", NoteConstants.PEN_SMALL), penSharedPreferences!!.getFloat("penSizeView2", NoteConstants.PEN_MEDIUM), penSharedPreferences!!.getFloat("penSizeView3", NoteConstants.PEN_LARGE))
        pen.widths = widthsStored
        pens.add(pen)
        
        pen = NoteUserData.Pen()
        val colors2 = intArrayOf(Color.WHITE, Color.WHITE, Color.WHITE)
        val colorsStored2 = intArrayOf(penSharedPreferences!!.getInt("niteWriterPenColorView1", colors2[0]), penSharedPreferences!!.getInt("niteWriterPenColorView2", colors2[1]), penSharedPreferences!!.getInt("niteWriterPenColorView3", colors2[2]))
        pen.type = PanelManager.PenType.TYPE_NITE_WRITER
        pen.colors = colorsStored2
        val widthsStored2 = floatArrayOf(penSharedPreferences!!.getFloat("niteWriterPenSizeView1", NoteConstants.PEN_SMALL), penSharedPreferences!!.getFloat("niteWriterPenSizeView2", NoteConstants.PEN_MEDIUM), penSharedPreferences!!.getFloat("niteWriterPenSizeView3", NoteConstants.PEN_LARGE))
        pen.widths = widthsStored2
        pens.add(pen)
        
        pen = NoteUserData.Pen()
        val colors3 = intArrayOf(Color.WHITE, Color.WHITE, Color.WHITE)
        val colorsStored3 = intArrayOf(penSharedPreferences!!.getInt("brushColorView1", colors3[0]), penSharedPreferences!!.getInt("brushColorView2", colors3[1]), penSharedPreferences!!.getInt("brushColorView3", colors3[2]))
        pen.type = PanelManager.PenType.TYPE_BRUSH
        pen.colors = colorsStored3
        val widthsStored3 = floatArrayOf(penSharedPreferences!!.getFloat("brushSizeView1", NoteConstants.PEN_SMALL), penSharedPreferences!!.getFloat("brushSizeView2", NoteConstants.PEN_MEDIUM), penSharedPreferences!!.getFloat("brushSizeView3", NoteConstants.PEN_LARGE))
        pen.widths = widthsStored3
        pens.add(pen)
        
        mUserData!!.pens = pens
    }
    
    fun initImageServer() {
        // Creates the upload credentials and the upload manager. Uploads use 262144-byte chunks
        // (256 KiB) and a threshold of 524288 bytes (512 KiB) for chunked upload. Connect and
        // response timeouts are 10 and 60, and DNS comes from buildDefaultDns, which may be null.
        mAuth = Auth.create(PaintView.getQiniuAccessKey(), PaintView.getQiniuSecretKey())
        val config = com.qiniu.android.storage.Configuration.Builder().chunkSize(262144).putThreshhold(524288).connectTimeout(10).responseTimeout(60).dns(buildDefaultDns()).build()
        mUploadManager = UploadManager(config)
    }
    
    /**
     * 初始化左侧边栏
     */
    protected fun initLeftMenuView() {
        // Builds the side menu view once per activity, but sets every click handler again on each
        // call.
        getShopInfos(this)
        if (leftMenulayout == null) {
            val layoutInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            leftMenulayout = layoutInflater.inflate(R.layout.side_menu, null) as ViewGroup
            val leftMenuContent = findViewById<View>(R.id.left_menu_content) as FrameLayout
            leftMenuContent.addView(leftMenulayout)
            SensorsCollection.ignoreView(leftMenuContent)
            tvUserName = leftMenulayout!!.findViewById<View>(R.id.user_name) as TextView
            drawerLayout = findViewById<View>(R.id.drawerLayout) as DrawerLayout
            // The drawer is locked closed, so a swipe cannot open it; openDrawer in showSideMenu
            // still can.
            drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            drawerLayout!!.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {}
                
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                
                override fun onDrawerOpened(drawerView: View) {
                    // Opening refreshes the user name and VIP state, and brings the drawer view to
                    // the front so it draws above the content.
                    updateUserName()
                    (drawerLayout as ViewGroup).bringChildToFront(drawerView)
                    drawerLayout!!.requestLayout()
                    SensorsDataAutoTrackHelper.trackDrawerOpened(drawerView)
                }
                
                override fun onDrawerClosed(drawerView: View) {
                    SensorsDataAutoTrackHelper.trackDrawerClosed(drawerView)
                }
            })
        }
        leftMenulayout!!.findViewById<View>(R.id.user_info).setOnClickListener {
            val view = firstScenePanelManager
            // Without VIP, the user info entry opens login. VIP users, and screens with no panel
            // manager at all, go through onLeftMenuLoginClick.
            if (view != null && !view.isVipUser) {
                startLoginActivity(false)
            } else {
                onLeftMenuLoginClick(this@NoteBaseActivity, it)
            }
        }
        leftMenulayout!!.findViewById<View>(R.id.vip_layout).setOnClickListener {
            val sensorsProperties = getSensorsProperties(this@NoteBaseActivity)
            sensorsProperties.put("module_name", "VIP")
            SensorsDataAPI.sharedInstance().track("center_event", sensorsProperties)
            onUnlockAllClick(this@NoteBaseActivity, it)
        }
        leftMenulayout!!.findViewById<View>(R.id.vip_introduction).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "VIP介绍")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            startVipFeaturesActivity()
        }
        leftMenulayout!!.findViewById<View>(R.id.open_note_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "打开本地笔记")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            onNoteManagerClick(this@NoteBaseActivity, it)
        }
        leftMenulayout!!.findViewById<View>(R.id.settings_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "设置")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            onSettingsClick(this@NoteBaseActivity, it)
        }
        leftMenulayout!!.findViewById<View>(R.id.about_note_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "关于笔记")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            onAboutMenuClick(it)
        }
        leftMenulayout!!.findViewById<View>(R.id.version_upgrade_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "版本升级")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            // Each entry sends a center_event with its module name before acting. This one starts
            // a version check, whose reply goes to NewVersionCheckObserver.
            requestVersionCheck(this@NoteBaseActivity, null)
        }
        leftMenulayout!!.findViewById<View>(R.id.skills_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "使用技巧")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            onCommonProblemMenuClick(it)
        }
        leftMenulayout!!.findViewById<View>(R.id.rating_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "给个好评")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            XApplication.mIsRating = true
            var packageName = this@NoteBaseActivity.packageName
            // Store builds rate a different package name, made of this package name plus a fixed
            // suffix.
            if (XApplication.appStoreMarket) {
                packageName += ".huawei"
            }
            val intent = Utils.getStoreDetailIntentBy(this@NoteBaseActivity, packageName)
            if (intent != null) {
                this@NoteBaseActivity.startActivity(intent)
            }
        }
        leftMenulayout!!.findViewById<View>(R.id.network_disk_sync_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "网盘同步")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            onCloudSyncMenuClick(it)
        }
        
        initExitDialog()
        
        val giftReceiveLayout = leftMenulayout!!.findViewById<View>(R.id.gift_receive_layout)
        val panelManager = BaseActivity.getActivatedPanelManager()
        // The gift entry is shown only to non-VIP users when a gift is available. Receiving the
        // gift needs a login and loaded shop info; otherwise the login screen opens for result
        // under LOGIN_FROM_GIFT.
        if (panelManager != null && !panelManager.isVipUser && GiftHelper.isGiftAvailable(this)) {
            giftReceiveLayout.show()
            giftReceiveLayout.setOnClickListener {
                if (shopInfos != null && panelManager.panelUserManager.isLogin) {
                    GiftHelper.receiveGift(this@NoteBaseActivity)
                } else {
                    startActivityForResult(Intent(this@NoteBaseActivity, MobileLoginActivity::class.java), LOGIN_FROM_GIFT)
                }
            }
        }
    }
    
    fun initNoteUserData(isMigratedLimitMode: Boolean = false): Boolean {
        // Loads the user data once per process: unless isMigratedLimitMode forces a reload, an
        // existing mUserData makes this return true at once. The return value tells whether this
        // looks like a first run.
        if (!isMigratedLimitMode && mUserData != null) {
            return true
        }
        mUserData = NoteUserData()
        var str: String? = ""
        val localSharedPreferences = this.sharedPreferences
        var isFirst = true
        try {
            XLog.dbg("read user data: " + noteUserDataFile)
            str = Utils.readFromFile(noteUserDataFile)
            // After installing, the first time to open.
            if (localSharedPreferences.getLong("firstInstalledTime", 0) == 0L) {
                val editor = localSharedPreferences.edit()
                editor.putLong("firstInstalledTime", Utils.currentTime())
                editor.commit()
            }
        } catch (t: Exception) {
            // Without user.json, the run counts as a first one when no install time is stored or
            // the note folder is missing. Otherwise, a folder with at most two files counts as not
            // first, and isFirst stays true in every other case, a successful read included.
            if (t is FileNotFoundException) {
                XLog.error("has no user data")
                val firstInstalledTime = localSharedPreferences.getLong("firstInstalledTime", 0)
                if (firstInstalledTime == 0L || !File(PanelManager.NOTE_FILE_DIR).exists()) {
                    isFirst = true
                } else {
                    val files = FileUtils.listFiles(File(PanelManager.NOTE_FILE_DIR))
                    isFirst = if (files != null && files.size <= 2) {
                        false
                    } else {
                        true
                    }
                }
            } else {
                XLog.error("get user data", t)
            }
        }
        val sharedPreferences = this.getSharedPreferences("lastNoteInfo", Context.MODE_PRIVATE)
        sharedPreferences.getString("lastNotePath", null)
        try {
            // An unreadable or unparsable file keeps the fresh NoteUserData and gives it a new
            // untitled note path.
            val data = Utils.stringToGson(str, NoteUserData::class.java)
            if (data != null && data is NoteUserData) {
                mUserData = data
            } else {
                mUserData!!.path = this.generalNewNotePath()
            }
        } catch (t: Exception) {
            mUserData!!.path = this.generalNewNotePath()
        }
        
        var size = mUserData!!.pens.size
        val defaultToolColors = intArrayOf(resources.getColor(R.color.color15), resources.getColor(R.color.color4), resources.getColor(R.color.color9))
        val defaultToolWriterColors = intArrayOf(-5317, -43230, -14575885)
        val defaultToolSizes = floatArrayOf(NoteConstants.PEN_SMALL, NoteConstants.PEN_MEDIUM, NoteConstants.PEN_LARGE)
        // fill in the default pens the user data is missing
        if (size < 3 && size <= 2) {
            while (true) {
                val pen = NoteUserData.Pen()
                pen.type = PanelManager.PenType.get(size)
                for (j in 0..2) {
                    if (size == 1) {
                        pen.colors = defaultToolWriterColors
                    } else {
                        pen.colors = defaultToolColors
                    }
                    pen.widths = defaultToolSizes
                }
                mUserData!!.pens.add(pen)
                size += 1
                if (size <= 2) continue
                break
            }
        }
        
        // open notification bar
        if (mUserData!!.isCaptureNotification) {
            // Showing the capture notification here restores it on each load when the setting is
            // on.
            showCaptureNotification()
        }
        // set default select type
        mUserData!!.selectType = 0
        // The selection type and the cover mark are reset on every load, so neither carries over
        // from the saved file.
        mUserData!!.isCoverMark = false
        return isFirst
    }
    
    /**
     * Keeps the screen always on.
     */
    fun keepScreenOn() {
        val window = this.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The static contexts are set before anything else, because buildDefaultDns and other
        // companion helpers read PaintView.context.
        PanelUtils.context = this
        PaintView.context = this
        XApplication.init(this, this.application, false)
        SkinManager.setDarkThemeColor(this)
        // The note folder migration check runs only outside SplashActivity and only with the read
        // permission; checkDirName returns a new folder name when a rename is due.
        if (this !is SplashActivity && checkReadFilePermission(this)) {
            val newDirName = XApplication.checkDirName(this)
            if (newDirName != null) {
                val oldDirPath = File(PanelManager.getStorageDirectory()).absolutePath + "/" + PanelManager.OLD_APP_NOTE_NAME
                val preferencesFile = File(oldDirPath + "/" + settingsFileName)
                val newDirPath = PanelManager.getStorageDirectory() + "/" + newDirName
                val newDirFile = File(newDirPath)
                // When both the old settings and the new folder exist, the notes are offered for
                // copying. After that dialog closes, the old folder gets a _backup suffix if its
                // settings file is still there.
                if (preferencesFile.exists() && newDirFile.exists()) {
                    XLog.dbg("has old and new")
                    val oldPath = oldDirPath + "/note"
                    val newPath = newDirPath + "/note"
                    val dialog = CopyNotesDialog(this, BaseActivity.getActivatedPanelManager(), oldPath, newPath)
                    dialog.copyAllSettings = true
                    dialog.setCopyMessage(R.string.found_old_note)
                    dialog.show()
                    dialog.setOnDismissListener {
                        val preferencesOldFile = File(oldDirPath + "/" + settingsFileName)
                        if (preferencesOldFile.exists()) {
                            Utils.rename(oldDirPath, oldDirPath + "_backup")
                        }
                    }
                } else {
                    // Otherwise the user is asked to rename the old folder. The confirm button
                    // starts disabled and counts down for about 6 s on a worker thread before it
                    // can be pressed.
                    val listener = View.OnClickListener {
                        XApplication.rename(oldDirPath, newDirPath)
                    }
                    val dialog = DialogUtils.showMessageDialog(this, null, R.string.dir_rename_to_touchnotes, null, false, false, null, null, true,
                            null, listener, false, DialogInterface.OnDismissListener { })
                    dialog.setCancelable(false)
                    if (dialog is WindowDialog) {
                        val dialogView = dialog.layoutView
                        if (dialogView != null) {
                            val btnRight = dialogView.findViewById<Button>(R.id.button_right)
                            if (btnRight != null) {
                                btnRight.isEnabled = false
                                Utils.runInNewThread {
                                    countDownButton(btnRight)
                                }
                            }
                        }
                    }
                    
                    dialog.setOnDismissListener {
                        XLog.dbg("rename over")
                        // After the dialog closes, an existing new folder clears
                        // PaintView.isLogoutStorage.
                        val newFile = File(PanelManager.getStorageDirectory() + "/" + newDirName)
                        if (newFile.exists()) {
                            PaintView.isLogoutStorage = false
                        }
                    }
                }
            }
        }
        // Network and disk work starts 200 ms later on a worker thread. It clears outdated notes,
        // stores the display metrics, sets up the DNS resolver and shop info, reads the note list
        // when online and not yet loaded, and builds the upload manager.
        Utils.runInNewThread(200, {
            NoteInfo.clearOutdateNote(this@NoteBaseActivity)
            setUnitConverGlobalData(this)
            val dnsManager = buildDefaultDns()
            if (dnsManager != null) {
                PaintView.mDnsManager = dnsManager
            }
            getShopInfos(this)
            if (isNetDiskSupported() && noteInfoList == null) {
                initNoteList()
            }
            startImageServer()
        })
    }


    override fun onResume() {
        super.onResume()

        // A NetClient session is refreshed each time a screen returns to the foreground.
        val session = NoteSyncHelper.getSession()
        if (session != null && session is NetClient) {
            session.refresh()
        }

        if (mUserData != null) {
            // Reapplies the saved night mode on every resume, so a change made in another activity
            // takes effect here too.
            AppCompatDelegate.setDefaultNightMode(mUserData!!.darkMode)
        }
        mShowing = true
    }

    override fun onStop() {
        super.onStop()
        mShowing = false
    }

    /**
     * 笔触宽度——>像素单位
     */
    fun penWidthToPixel(penWidth: Float): Float {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = resources.displayMetrics
        }
        // Multiplies by density. With a system density of 3.4, density is 2.0 and a pen width of 2
        // becomes 4 px; pixelToPenWidth divides by the same value, so the two undo each other.
        return penWidth * density
    }

    /**
     * 像素单位——>笔触宽度
     */
    fun pixelToPenWidth(pixel: Float): Float {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = resources.displayMetrics
        }
        return pixel / density
    }

    /**
     * 重启应用
     */
    fun reboot() {
        var spEditor = sharedPreferences.edit()
        // launch_failed is reset and committed synchronously, so the count is on disk before the
        // process is killed.
        spEditor.putInt("launch_failed", 0)
        spEditor.commit()

        val intent = baseContext.packageManager.getLaunchIntentForPackage(
            baseContext.packageName
        )!!

        intent.putExtra("REBOOT", "reboot")

        PushAutoTrackHelper.hookIntentGetActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val restartPendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        PushAutoTrackHelper.hookPendingIntentGetActivity(restartPendingIntent, applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm at 1.6 s fires after the process is killed at 1.5 s and starts the launch
        // intent with the REBOOT extra; FLAG_ONE_SHOT lets the pending intent be used only once.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1600, restartPendingIntent)

        Utils.runInNewThread(1500) { killProcess() }
    }


    /**
     * Open so that subclasses can add their own steps; the base version only writes the file.
     */
    open fun saveNoteUserData() {
        saveNoteUserDataToFile()
    }

    /**
     * 保存用户信息。
     */
    open fun saveNoteUserDataToFile() {
        // Does nothing while mUserData is null.
        if (mUserData != null) {
            saveNoteUserDataToFile(mUserData!!)
        }
    }

    fun saveReadMode(readMode: Boolean) {
        val spEditor = sharedPreferences.edit()
        spEditor.putBoolean("settings_read_mode", readMode)
        spEditor.commit()
    }


    /**
     * Downloads url into toFile, resuming a partial file, and checks the MD5 afterwards. body is
     * used only for its content length; the data itself comes from a new request. Returns true
     * when the file is complete and false on an IOException, while an MD5 mismatch throws
     * IllegalStateException instead.
     */
    open fun saveWebFile(body: ResponseBody, url: String, md5: String, toFile: String): Boolean {
        val f = File(toFile)
        f.parentFile.mkdirs()

        XLog.dbg("save file to " + f.absolutePath)


        val contentLength = body.contentLength()
        var downloadProgress: Long = 0

        // A missing file counts as length 0, and with a content length of 0 as well, the method
        // returns true without making any request.
        val fileLength = if (f.exists()) f.length() else 0L

        // A file already as long as the body is taken as complete only when its MD5 matches.
        if (contentLength == fileLength && (fileLength == 0L || Utils.getFileMD5(f) == md5)) {
            XLog.dbg("download done")
            return true
        }
        // A file as long as or longer than the body that was not accepted above is deleted and
        // the download starts again from byte 0.
        downloadProgress = if (fileLength >= contentLength) {
            f.delete()
            0
        } else {
            fileLength
        }

        // Asks only for the rest of the file: with a content length of 1000 and 400 bytes on disk,
        // it requests bytes=400-1000, and the reply is appended to the existing file.
        val request = Request.Builder().
            addHeader("RANGE", "bytes=$downloadProgress-$contentLength").
            url(url).
            build()

        if (okHttpClient == null) {
            okHttpClient = OkHttpClient.Builder().build()
        }

        val client = okHttpClient ?: return false
        val call = client.newCall(request)

        try {
            call.execute().use { response ->
                val ins = response.body?.byteStream() ?: return false
                FileOutputStream(f, true).use { fo ->
                    val buf = ByteArray(8192)
                    var len = 0
                    var progress = downloadProgress * 100 / contentLength
                    XLog.dbg("download %d%%, %d/%d", progress, downloadProgress, contentLength)
                    XLog.dbg("download %d%%".format(progress))

                    while (true) {
                        val len2 = contentLength - downloadProgress
                        // Reads at most the bytes still missing, in chunks of up to 8192. When
                        // none are missing, the read of 0 bytes returns 0 and ends the loop, so
                        // extra bytes in the reply are not written.
                        len = ins.read(buf, 0, if (len2 < 8192) len2.toInt() else 8192)
                        if (len <= 0) {
                            break
                        }
                        fo.write(buf, 0, len)
                        downloadProgress += len.toLong()
                        // Progress is a whole percent, logged only when it changes; 400 of 1000
                        // bytes gives 40.
                        val newProgress = downloadProgress * 100 / contentLength
                        if (progress != newProgress) {
                            XLog.dbg("download %d%%, %d/%d", newProgress, downloadProgress, contentLength)
                            progress = newProgress
                        }
                        if (len == -1) {
                            break
                        }
                    }
                    fo.flush()

                    XLog.dbg("write done = $downloadProgress")
                    fo.close()
                    ins.close()
                }
            }

            /**
             * 校验文件完整性.
             */
            val md5File = Utils.getFileMD5(f)

            XLog.dbg("File md5: $md5File")
            XLog.dbg("serv md5: $md5")

            // A null MD5, or one that differs from md5, throws IllegalStateException. The
            // IOException handler below does not catch it, so it reaches the caller.
            if (md5File != null && md5File == md5) {
                XLog.dbg("file good")
            } else {
                throw IllegalStateException(
                    "download file error. (%d, %d)".format(
                        f.length(),
                        contentLength
                    ).toString()
                )
            }

            return true
        } catch (e: IOException) {
            XLog.error("save web file", e)
            return false
        }
    }


    fun sendUpgradeMSG() {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        var data: Uri? = null
        //判读版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //provider authorities 应和清单文中配置节点内容一致
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            data = FileProvider.getUriForFile(this, "com.obtenor.draw.fileprovider", File(BaseActivity.TMP_APK))
            //给目标应用一个临时的授权
            grantUriPermission(packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            data = Uri.fromFile(File(BaseActivity.TMP_APK))
        }
        // Tapping the notification opens the APK with the package installer MIME type, in a new
        // task with read access granted.
        intent.setDataAndType(data, "application/vnd.android.package-archive")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val pending: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PushAutoTrackHelper.hookIntentGetActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            pending = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            PushAutoTrackHelper.hookPendingIntentGetActivity(pending, this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PushAutoTrackHelper.hookIntentGetActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            pending = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            PushAutoTrackHelper.hookPendingIntentGetActivity(pending, this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notifyID = 1
        val channelID = "upgrade"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName: CharSequence = resources.getString(R.string.upgrade)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelID, channelName, importance)
            manager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, channelID).setContentTitle(resources.getString(R.string.message_update))
            .setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.note_icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.note_icon)).setAutoCancel(true).setContentIntent(pending).build()
        // Posted under id 1 on the "upgrade" channel. Auto-cancel removes it once tapped, and a
        // later upgrade notice replaces it.
        manager.notify(notifyID, notification)
        PushAutoTrackHelper.onNotify(manager, notifyID, notification)
    }

    fun showCaptureNotification() {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under the same id replaces an existing capture notification instead of adding
        // another one.
        val notificationId = captureNotificationId
        val mNotification = getNotification(mNotificationManager)
        mNotificationManager.notify(notificationId, mNotification)
        PushAutoTrackHelper.onNotify(mNotificationManager, notificationId, mNotification)
    }

    fun showHuaweiGiftsDialog(force: Boolean = false) {
        val pm = getActivatedPanelManager()
        // VIP users see no gift dialog unless force is set. The dialog opens when a gift is
        // waiting or when forced, and without a gift its receive button is disabled and shows the
        // received state.
        if (pm != null && pm.isVipUser() && !force) {
            return
        }

        val hasGift = GiftHelper.hasGift(this)
        XLog.dbg("hasGift:" + hasGift + ", " + force)
        if (hasGift || force) {
            val giftDialog = GiftDialog(this)
            giftDialog.ioReceiveListener = object : GiftDialog.IOReceiveListener {
                override fun onReceiveGift(dialog: com.obtenor.draw.dialog.GiftDialog) {
                    val pm = getActivatedPanelManager()
                    // After a successful receipt the button is disabled. When the side menu
                    // exists, the trial line shows the new remaining days and the gift entry is
                    // hidden.
                    val gift = GiftHelper.receiveGift(pm)
                    XLog.dbg("gift:$gift")
                    if (gift) {
                        dialog.receive?.setEnabled(false)
                        dialog.receive?.setText(resources.getString(R.string.gift_state))

                        if (leftMenulayout != null) {
                            val days = leftMenulayout?.findViewById<TextView>(R.id.trial_textview)
                            if (days != null) {
                                 days.text = String.format(resources.getString(R.string.trial_hint),
                                     StartupTasks.remainingDays(this@NoteBaseActivity))
                                leftMenulayout!!.findViewById<View>(R.id.gift_receive_layout).visibility = View.GONE
                            }
                        }
                    }


                }
            }
            giftDialog.show()

            if (!hasGift) {
                giftDialog.receive?.setEnabled(false)
                giftDialog.receive?.setText(resources.getString(R.string.gift_state))
            }

        }


    }

    fun showImportPdfSelector() {
        try {
            val intent1 = Intent()
            intent1.component = ComponentName(this, com.obtenor.draw.file.activity.MobileFileSelectActivity::class.java)
            intent1.putExtra("select_items", com.obtenor.draw.file.activity.MobileFileSelectActivity.SELECT_ITEM_PDF)
            // The selector starts in the folder of the last imported PDF, and its result comes
            // back under ACTIVITY_RESULT_PDF; mUserData must be loaded.
            intent1.putExtra("dir", mUserData!!.lastPdfDir)
            startActivityForResult(intent1, ACTIVITY_RESULT_PDF)
            startActivityDialogTransition()
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e))
        }
    }

    /**
     * 显示loading的话，在非UI线程中调用会出现异常。
     */
    fun showLoading(type: Int = 300000) {
        // type is how long, in ms, the dialog may stay up; the default of 300000 is 5 minutes.
        try {
            // Runs requestLoading on the UI thread, so this may be called from any thread.
            Utils.runInUIThread { requestLoading(type) }
        } catch (e: Exception) {
            XLog.dbg("show loading exception")
        }
    }

    fun showRefindPdfSelector() {
        try {
            val intent1 = Intent()
            intent1.component = ComponentName(this, com.obtenor.draw.file.activity.MobileFileSelectActivity::class.java)
            intent1.putExtra("select_items", com.obtenor.draw.file.activity.MobileFileSelectActivity.SELECT_ITEM_PDF)
            // Opens the same selector with no start folder; its result comes back under
            // ACTIVITY_RESULT_FIND_PDF.
            startActivityForResult(intent1, ACTIVITY_RESULT_FIND_PDF)
            startActivityDialogTransition()
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e))
        }
    }

    protected fun showSideMenu() {
        if (drawerLayout != null) {
            drawerLayout?.openDrawer(GravityCompat.START)
        }
        // updateUserName returns early while the drawer is not yet open; the drawer listener calls
        // it again from onDrawerOpened.
        updateUserName()
    }

    /**
     * 显示版本更新日志。
     *
     * @param forceShow:是否强制刷新。<br></br>
     * false: 根据应用程序的版本号决定是否刷新<br></br>
     * true: 强制刷新。
     */
    fun showUpdateContent(forceShow: Boolean = false) {
        // 被安装时的版本号
        val installed = sharedPreferences.getInt("version_code", 0)
        // Nothing is shown while tests run. Otherwise the popup appears when forced or when the
        // stored code is more than 10 below 9063: with nothing stored the gap is 9063, so it
        // shows, and after the popup stores 9063 the gap is 0 and it stays hidden.
        if (isRunningTest) {
            return
        }
        // 只有（版本发生了变化，或者 主动强制要求更新）才显示更新内容
        if (forceShow || 9063 - installed > 10) {
            Utils.runInUIThread { showUpdateContentPopup(this, it) }
        }
    }

    fun startColorSnap() {
        // Needs Android M or later and no capture view yet. Overlay permission comes first,
        // requested under code 1015, and only once it is granted is the screen capture consent
        // started under REQUEST_COLOR_SNAP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && viewCapture == null) {
            if (!checkFloatViewPermission(1015)) {
                return
            }
            mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(mediaProjectionManager!!.createScreenCaptureIntent(), REQUEST_COLOR_SNAP)
        }
    }

    fun startLoginActivity(isFromReLogin: Boolean) {
        try {
            val intent = Intent()
            intent.component = ComponentName(this, MobileLoginActivity::class.java)
            // The "vip" extra carries isFromReLogin to the login screen; if the start fails, a
            // toast shows the exception class.
            intent.putExtra("vip", isFromReLogin)
            startActivity(intent)
            startActivityTransition()
        } catch (e: Exception) {
            showToast(resources.getString(R.string.failed) + ". " + e.javaClass!!)
        }
    }

    fun startNoteManagerActivity() {
        val intent = Intent()
        intent.component = ComponentName(this, com.obtenor.draw.file.activity.BookshelfActivity::class.java)
        // The "main" extra tells the bookshelf whether it is the launch screen. The transition
        // follows the same setting: the outgoing one when it is, the normal one otherwise.
        val launchBookshelf = mUserData!!.isLaunchBookshelf
        intent.putExtra("main", launchBookshelf)
        startActivity(intent)
        if (launchBookshelf) {
            outActivityTransition()
        } else {
            startActivityTransition()
        }
    }

    fun startPadActivity() {
        try {
            val intent = Intent()
            intent.component = ComponentName(this, PadActivity::class.java)
            startActivity(intent)
            startActivityTransition()
        } catch (e: Exception) {
            showToast(resources.getString(R.string.failed) + ". " + e.javaClass!!)
        }
    }

    /**
     * 升级
     */
    fun startPayProActivity() {
        try {
            val intent = Intent()
            intent.component = ComponentName(this, PayProActivity::class.java)
            // The screen title is passed as page_from.
            intent.putExtra("page_from", title.toString())
            startActivity(intent)
            startActivityTransition()
        } catch (e: Exception) {
            showToast(resources.getString(R.string.failed) + ". " + e.javaClass!!)
        }
    }

    fun startVipFeaturesActivity() {
        try {
            val intent = Intent()
            intent.component = ComponentName(this, VipInformationActivity::class.java)
            startActivity(intent)
            startActivityTransition()
        } catch (e: Exception) {
            showToast(resources.getString(R.string.failed) + ". " + e.javaClass!!)
        }
    }

    @SuppressLint("ResourceAsColor")
    protected fun updateUserName() {
        // Refreshes the side menu only while it is open, and needs both the menu layout and an
        // activated panel manager.
        if (!isSideMenuOpen) {
            return
        }

        val nonNullLayout = leftMenulayout ?: return
        val panelManager = getActivatedPanelManager() ?: return
        val layout1 = nonNullLayout.findViewById<View>(R.id.vip_introduction)
        val un = nonNullLayout.findViewById<SvgView>(R.id.vip_un)
        val logo = nonNullLayout.findViewById<SvgView>(R.id.vip_logo)
        val text1 = nonNullLayout.findViewById<TextView>(R.id.vip_info)
        val upgradeVip = nonNullLayout.findViewById<View>(R.id.vip_layout)
        val trialInfo = nonNullLayout.findViewById<View>(R.id.trial_layout)
        val isLogin = panelManager.panelUserManager.isLogin

        tvUserName?.let {
            if (isLogin) {
                // The shown name falls back from user name to mobile number to email, each one
                // tried only when the one before is null or empty.
                var userName = panelManager.panelUserManager.userName

                // when userName is empty, try to use mobile
                if (userName == null || userName.isEmpty()) {
                    userName = panelManager.panelUserManager.mobile
                }

                // when userName and mobile are empty, try to use email
                if (userName == null || userName.isEmpty()) {
                    userName = panelManager.panelUserManager.email
                }

                it.text = userName
            } else {
                it.text = getString(R.string.login_or_register)
            }
        }

        // VIP users get the VIP mark, and their click goes to onVipClick. Other users see the
        // upgrade entry and the trial line, which shows the trial days (prefixed by the gift hint
        // when a gift is available) or the expired text.
        if (panelManager.isVipUser) {
            upgradeVip.hide()
            logo.setVectorDrawable(R.drawable.ic_vip_mark)
            text1.setText(R.string.signature_vip_or_not)
            text1.setTextColor(SkinManager.getThemeColor(this))
            un.setVectorDrawable(R.drawable.ic_vip_detail_info)
            trialInfo.hide()
            layout1.setOnClickListener { v -> this.onVipClick(this, v) }
        } else {
            upgradeVip.show()
            logo.setVectorDrawable(R.drawable.ic_not_vip)
            un.setVectorDrawable(R.drawable.ic_next_step)
            text1.setText(R.string.not_vip)
            text1.setTextColor(resources.getColor(R.color.bind_text))

            trialInfo.show()
            val width = nonNullLayout.findViewById<TextView>(R.id.trial_textview) ?: return
            val trialDays = StartupTasks.getTrialDays(this)
            if (panelManager.canUseProFeature() && trialDays > 0) {
                var value: String = resources.getString(R.string.trial_hint)
                value = java.lang.String.format(value, trialDays);
                text1.text = value

                un.setVectorDrawable(R.drawable.ic_next_step)
                logo.setVectorDrawable(R.drawable.ic_vip_mark)

                if (GiftHelper.isGiftAvailable(this)) {
                    value = resources.getString(R.string.in_huawei_gift) + "\n" + value
                }

                width.text = value
            } else {
                width.setText(R.string.trial_expired);
            }
        }

        checkReceived()

        val shopLayout = nonNullLayout.findViewById<ViewGroup>(R.id.shop_layout)
        val shopLink: String = if (shopInfos?.qrImage != null) shopInfos!!.qrImage else ""
        // The shop entry appears only when the shop info says show, a random draw hits and the
        // device brand is listed, compared ignoring case. nextInt() % showDer is 0 for about one
        // in showDer values, negative ones included, so with showDer 3 roughly one opening in
        // three shows the entry; showDer must not be 0, since % 0 throws.
        var brand: Boolean = shopInfos != null && shopInfos!!.show
                && Random().nextInt() % shopInfos!!.showDer == 0
                && shopInfos!!.brands.any { it.lowercase(Locale.getDefault()) == Build.BRAND.lowercase(Locale.getDefault()) }
        if (brand && shopInfos != null) {
            // The entry also needs a QR link and a Chinese UI.
            if (shopLink.isNotEmpty() && PanelUtils.isChinese) {
                val qrLayout = layoutInflater.inflate(R.layout.shop_qr, null) as ViewGroup
                shopLayout.show()
                val shopText = nonNullLayout.findViewById<TextView>(R.id.shop_text)
                shopInfos?.let {
                    // "New" is added while the newest shop number is above the one saved by
                    // onShopClick; a missing saved value counts as 0.
                    if (it.lastShop > sharedPreferences.getInt("guide_last_shop", 0)) {
                        shopText.text = "${resources.getString(R.string.xshop)} New"
                        val color = resources.getColor(R.color.app_color, null)
                        shopText.setTextColor(color)
                    } else {
                        shopText.setText(R.string.xshop)
                        val color = resources.getColor(R.color.text_color, null)
                        shopText.setTextColor(color)
                    }
                } ?: run {
                    shopText.setText(R.string.xshop)
                    val color = resources.getColor(R.color.text_color, null)
                    shopText.setTextColor(color)
                }
                shopLayout.setOnClickListener {
                    this.onShopClick(
                        qrLayout,
                        shopLink,
                        shopLayout,
                        shopText,
                        it
                    )
                }
            } else {
                shopLayout.hide()
            }
        } else {
            shopLayout.hide()
        }
    }

    /**
     * Writes on a new thread through writeUserDataToFile, which saves whatever mUserData holds
     * when the thread runs.
     */
    open fun saveNoteUserDataToFile(data: NoteUserData) {
        Utils.runInNewThread { o: Any? ->
            this.writeUserDataToFile()
        }
    }

    private fun onCreateDismiss(di: DialogInterface?) {
    }

    private fun onShopQrDismiss(di: DialogInterface?) {

    }

    fun canReadWriteFile(): Boolean {
        return true
    }

    fun showLongPressedAreaGuide(
        view: View,
        watch: Boolean
    ) {
    }




    /**
     * The activated panel manager, or the first one when none is activated.
     */
    private val firstScenePanelManager: PanelManager?
        get() = BaseActivity.getActivatedPanelManager() ?: BaseActivity.getPanelManagers().firstOrNull()

    /**
     * Note infos of the note files in the note directory, read by initNoteList.
     */
    var noteInfoList: MutableList<NoteInfo>? = null

    /**
     * A new property set for one side menu event, naming the screen it came from; callers add the
     * module name.
     */
    fun getSensorsProperties(context: Context): JSONObject {
        val properties = JSONObject()
        // A context that is not an Activity, or an Activity without a title, gives an empty page
        // title.
        properties.put("page_title", (context as? Activity)?.title?.toString() ?: "")
        return properties
    }

    /**
     * Keeps the display metrics that sizes are converted with.
     */
    private fun setUnitConverGlobalData(context: Context) {
        mDisplayMetrics = context.resources.displayMetrics
    }

    /**
     * Net disk sync needs a network connection.
     */
    fun isNetDiskSupported(): Boolean {
        return Utils.isNetworkConnected(this)
    }

    /**
     * Reads the info of every note file in the note directory into noteInfoList.
     */
    fun initNoteList() {
        val list = ArrayList<NoteInfo>()
        // A missing folder makes listFiles return null and leaves the list empty, and notes whose
        // info cannot be read are left out. The list is built in full before it replaces
        // noteInfoList.
        File(PanelManager.NOTE_FILE_DIR).listFiles()?.filter { PanelManager.isNoteFile(it) }?.forEach { file ->
            NoteFileHelper.readNoteInfo(file.absolutePath)?.let { list.add(it) }
        }
        noteInfoList = list
    }
}

private lateinit var settingsFileName: String
private var mUserData: NoteUserData? = null
