/*
 * Static helpers for the note activities: sharing images, raw files or packed notes through send
 * intents, and showing the user agreement, privacy and usage-hint dialogs. Every share helper
 * turns paths into content URIs through the FileProvider on API 24 and up (plain file URIs below),
 * sets a read grant flag and hands the intent to startActivityExcludingOwnApp, which drops this
 * app's own handlers before launching. Each dialog inflates a layout, shows a non-cancelable
 * AlertDialog, then swaps its window content for the inflated view. The hint dialog chains into
 * the user agreement when the shared hint field is true.
 */
package com.obtenor.draw.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.paint.core.NoteListUtils
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.data.NoteFileHelper
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import java.io.File
import kotlin.system.exitProcess

/**
 * All behavior of this open base activity lives in the companion, so callers use the helpers
 * without an instance.
 */
open class NoteBaseActivity : BaseActivity() {

    companion object {
        fun shareImage(context: Context, file: String): Boolean {
            val shareIntent = Intent(Intent.ACTION_SEND)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val u = FileProvider.getUriForFile(context, "com.obtenor.draw.fileprovider", File(file))
                // The grant targets this app's own package, while the receiving app gets read
                // access through FLAG_GRANT_READ_URI_PERMISSION on the started intent.
                context.grantUriPermission(context.packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                u
            } else {
                Uri.fromFile(File(file))
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = "image/*"
            // Assigning flags replaces any earlier ones; the NEW_TASK flag needed for a
            // non-activity context is added later, on the explicit copy or on the chooser.
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivityExcludingOwnApp(context, shareIntent, context.resources.getString(R.string.share))
            return true
        }

        /**
         * Uses ACTION_SEND for exactly one path and ACTION_SEND_MULTIPLE otherwise, an empty list
         * included; for example three paths give three URIs put as one parcelable list under
         * EXTRA_STREAM.
         */
        fun shareImages(context: Context, files: List<String>): Boolean {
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
                // With one path the URI goes in as a single extra, because ACTION_SEND receivers
                // read EXTRA_STREAM as one Uri rather than a list.
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.firstOrNull())
            } else {
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
            }

            shareIntent.type = "image/*"
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivityExcludingOwnApp(context, shareIntent, context.resources.getString(R.string.share))
            return true
        }

        /**
         * Same flow as shareImage, but the MIME type comes from getMimeType on the path, so
         * non-image files reach matching handlers; the path and resolved type are logged.
         */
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

        /**
         * Packs the given paths into one temporary .np file in PanelManager.TEMP_DIR and shares
         * that single file; returns false for an empty list, throws IllegalStateException when
         * packing fails, and returns true otherwise.
         */
        fun shareFile(context: Context, files: List<String>): Boolean {
            if (files.isEmpty()) {
                return false
            }
            val shareIntent = if (files.size == 1) {
                Intent(Intent.ACTION_SEND)
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE)
            }

            var name = ""

            val file = files.firstOrNull() ?: return false
            // For one path the name is the note's stored name when the path is a note and its info
            // reads, else the file name without suffix; for several paths it is the first path's
            // parent folder, e.g. /a/book/p1 and /a/book/p2 give TEMP_DIR/book.np.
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
            // packageNotes reports success as a boolean, and only on true is the temp file shared,
            // with its MIME type taken from the .np path.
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
            // Builds one explicit copy of the intent per resolved activity outside this app and
            // records its package, so sharing never lands back in this app.
            val resInfoList = packageManager.queryIntentActivities(intent, 0)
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
            // Throws ActivityNotFoundException when nothing resolves or when every handler belongs
            // to this app.
            if (res == null || activies.isEmpty()) {
                throw ActivityNotFoundException()
            }
            // When the default handler's package is among the kept ones, its copy starts directly;
            // first picks the earliest kept copy from that package in query order.
            if (activies.contains(res.activityInfo.packageName)) {
                val direct = filteredIntents.first { it.`package` == res.activityInfo.packageName }
                direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(direct)
            } else {
                // Otherwise the first kept copy becomes the chooser target and the rest go in as
                // initial intents, so each kept handler appears once; e.g. three kept copies give
                // one target plus two extras, and NEW_TASK is added because the context may not be
                // an activity.
                val pickerIntent = Intent.createChooser(filteredIntents.removeAt(0), title)
                pickerIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, filteredIntents.toTypedArray())
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(pickerIntent)
            }
        }

        /**
         * Shows the agreement in a WebView inside a non-cancelable dialog. With flag true a
         * bundled page picked by Utils.isZh is loaded and a visible cancel dismisses and ends the
         * process; with flag false a remote page is loaded and only the confirm button shows.
         */
        fun showUserAgreement(context: Activity, pos: Int, duration: Int, flag: Boolean) {
            val rootView = LayoutInflater.from(context).inflate(R.layout.privacy_policy_dialog, null)
            val res = context.resources
            val titleView = rootView.findViewById<TextView>(R.id.title)
            val title = "${res.getString(R.string.app_name)}${res.getString(R.string.user_agreement)}"
            val webView = rootView.findViewById<WebView>(R.id.webview)
            titleView.text = title
            val dialog = AlertDialog.Builder(context, R.style.XDialog).create()
            // Remote page for flag false when Utils.isZh is true; when it is false, a separate
            // remote English page replaces it.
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
            webView.webViewClient = UserAgreementWebClient(url)
            dialog.setCancelable(false)
            dialog.show()
            // Setting the window content after show replaces the AlertDialog's default content
            // with the inflated view, and the empty BitmapDrawable background leaves only the
            // layout's own background drawn.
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
                    exitProcess(0)
                }
            } else {
                cancel.visibility = View.GONE
                ok.text = res.getString(R.string.confirm)
            }
            // The ok button only dismisses, so with flag true it is the only choice that keeps the
            // process running.
            rootView.findViewById<View>(R.id.ok).setOnClickListener {
                dialog.dismiss()
            }
        }


        /**
         * Shows the usage hint with two marked passages, each given a click span plus app_color,
         * bold and 1.3 times size, in a non-cancelable dialog. Cancel finishes the activity and
         * ends the process; ok dismisses and, when hint is true, opens the bundled user agreement.
         */
        fun showUseHint(context: Activity) {
            val rootView = LayoutInflater.from(context).inflate(R.layout.use_hint_layout, null)
            val res = context.resources
            val dialog = AlertDialog.Builder(context, R.style.XDialog).create()
            val str = res.getString(R.string.use_hint)

            val ssb = SpannableStringBuilder()
            ssb.append(str)

            // The two links are marked either by 《》 or by quotes
            var flag = false
            var hintStart = str.indexOf("《", 0)
            var hintEnd =  str.indexOf("》", 0)
            // Without a 《 the quote mode is used: the first passage spans the first pair of quote
            // characters, e.g. quotes at indexes 4 and 10 give a span from 4 to 11, since the end
            // is exclusive and both markers are included. The string must hold two marked pairs,
            // otherwise indexOf gives -1 and setSpan fails.
            if (hintStart < 0) {
                hintStart = str.indexOf("\"", 0)
                hintEnd = str.indexOf("\"", hintStart + 1)
                flag = true
            }
            val spannable1 = UseHintFirstSpan(context)
            // The click span uses flag 0, while the style spans use EXCLUSIVE_EXCLUSIVE so text
            // inserted at either edge stays unstyled.
            ssb.setSpan(spannable1, hintStart, hintEnd + 1, 0)
            val c = context.resources.getColor(R.color.app_color, null)
            ssb.setSpan(ForegroundColorSpan(c), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            ssb.setSpan(StyleSpan(Typeface.BOLD), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(RelativeSizeSpan(1.3f), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // The second pair is searched after the first closing marker; in quote mode the next
            // quote opens it and the quote after that closes it.
            if (!flag) {
                hintStart = str.indexOf("《", hintEnd + 1)
                hintEnd =  str.indexOf("》", hintEnd + 1)
            } else {
                hintStart = str.indexOf("\"", hintEnd + 1)
                hintEnd = str.indexOf("\"", hintStart + 1)
            }
            val spannable2 = UseHintSecondSpan(context)
            ssb.setSpan(spannable2, hintStart, hintEnd + 1, 0)
            ssb.setSpan(ForegroundColorSpan(c), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(RelativeSizeSpan(1.3f), hintStart, hintEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            val message = rootView.findViewById<TextView>(R.id.message)
            // The link movement method lets the TextView dispatch taps to clickable spans in its
            // text.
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
            // cancel is looked up and used with a safe call, so a layout without it leaves ok as
            // the only button.
            cancel?.setOnClickListener {
                context.finish()
                exitProcess(0)
            }

            val ok = rootView.findViewById<Button>(R.id.ok)
            ok.setOnClickListener {
                dialog.dismiss()
                if (hint) {
                    showUserAgreement(context, -1, -1, true)
                }
            }
        }

        /**
         * Shared flag read when the hint dialog's ok is tapped; true chains into showUserAgreement
         * with flag true and -1 for pos and duration.
         */
        var hint = false
        /**
         * flag true titles the dialog with the app name and privacy policy; flag false retitles it
         * with app_permission and reveals the permission view. The remote page loads only with
         * flag true and a network connection, in an English variant when Utils.isZh is false.
         */
        fun showPrivacyPolicy(context: Activity, pos: Int, duration: Int, flag: Boolean) {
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
            // Example: flag true, offline, Utils.isZh false loads the bundled English page.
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
            // The page load starts only after the dialog is shown and its window content replaced,
            // whereas showUserAgreement loads before showing.
            webView.loadUrl(url)
            webView.webViewClient = PrivacyPolicyWebClient(url)

            val ok = rootView.findViewById<Button>(R.id.ok)
            val cancel = rootView.findViewById<Button>(R.id.cancel)
            // Cancel is hidden, leaving ok as the visible control; the cancel listener still ends
            // the process for flag false and only dismisses for flag true.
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

        /**
         * Returns at once when getShopInfosDone is true; otherwise hands a block to
         * Utils.runInNewThread.
         */
        fun getShopInfos(context: Context) {
            if (getShopInfosDone) {
                return
            }
            Utils.runInNewThread {
            }
        }

        /**
         * Guard flag for getShopInfos, held in the companion so it is shared by every activity
         * instance for the life of the process.
         */
        var getShopInfosDone = false
    }

}
