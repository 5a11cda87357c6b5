/*
 * Shows a full-screen about dialog for a note activity, with actions for a version check,
 * feedback, privacy policy, user agreement, release notes and a hidden log export. onCreate wires
 * the click handlers and starts a background app update check through the activity. The feedback
 * action opens the nested FeedBackDialog, which gathers a description and device details into JSON
 * and uploads it on a worker thread. confirmUpdate asks the version service for the latest build
 * and compares it with the installed version code. It then either opens the market or offers an
 * APK download that is saved and handed to the package installer. The dialog keeps the activity
 * reference, one feedback dialog and one upgrade dialog, and background work posts its UI changes
 * back with Utils.runInUIThread.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.huawei.hms.jos.JosApps
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.DeviceInfoModel
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.savePackage
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.UpgradeVersionDialog
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.network.XService
import com.obtenor.paint.network.XServiceImpl
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import io.reactivex.Observer

import okhttp3.ResponseBody

import java.io.File

import org.json.JSONException
import org.json.JSONObject

/**
 * Takes a NoteBaseActivity because the privacy, agreement, release notes, market, loading and
 * update calls all go through it; the activity is kept in a nullable field, and several handlers
 * check it before use.
 */
class AboutMeDialog(activity: NoteBaseActivity) : AlertDialog(activity, R.style.XDialog) {
    /**
     * Service client shared by the version lookup and the APK download; the string passed in
     * carries the same version text shown in the dialog, plus the platform SDK level and the
     * device model.
     */
    private val mService: XService = XServiceImpl.getXService("Note/5.5.5.e8e99d Android/" +
            Build.VERSION.SDK_INT + " |" + Build.MODEL + "| pad")
    /**
     * Non-null only while a feedback dialog is open; showFeedbackDialog uses it to refuse to open
     * a second one.
     */
    private var feedBackDialog: FeedBackDialog? = null
    /**
     * Created on the UI thread by confirmUpdate and reused by later checks; the version callback
     * shows it and sets its action.
     */
    private var upgradeVersionDialog: UpgradeVersionDialog? = null
    /**
     * Number of quick icon taps so far; reset to zero after the log copy, or by the delayed check
     * when no tap came within 950 ms.
     */
    private var iconClickCount = 0
    /**
     * Time of the most recent icon tap, read by the delayed reset check.
     */
    private var lastClickTime: Long = 0
    private var activity: NoteBaseActivity? = activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        if (window != null) {
            // Clearing these flags lets the dialog window take focus and work with the input
            // method, which AlertDialog may otherwise block.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        setContentView(R.layout.note_aboutme)
        // Stretches the window to the display size reported by getSize; for example, a 1600 x 2560
        // report gives a 1600 x 2560 window.
        val win = window
        if (win != null) {
            val point = Point()
            win.windowManager.defaultDisplay.getSize(point)
            win.attributes.width = point.x
            win.attributes.height = point.y
        }
        setCanceledOnTouchOutside(true)

        val mAboutLayout: View = findViewById<View>(R.id.note_about_layout)!!
        val mNoteVersion = findViewById<View>(R.id.note_version) as TextView
        val mAboutBack: View? = findViewById(R.id.back)
        mAboutBack?.setOnClickListener {
            dismiss()
        }
        // A tap on the root layout itself, when no child consumes it, closes the dialog the same
        // way the back button does.
        mAboutLayout.setOnClickListener {
            dismiss()
        }
        // Hard-coded to match the version text in the service string and the suffix used in
        // confirmUpdate's flag.
        mNoteVersion.text = "5.5.5.e8e99d"
        val mCheckNewVersion: View? = findViewById(R.id.check_new_version)
        mCheckNewVersion?.setOnClickListener {
            confirmUpdate()
        }
        val mFeedBack: View? = findViewById(R.id.feedback)
        mFeedBack?.setOnClickListener {
            showFeedbackDialog()
        }
        val mPrivacy: View? = findViewById(R.id.tv_privacy_policy)
        mPrivacy?.setOnClickListener {
            // Passes twice the root layout's current width and height; the layout has been
            // measured by the time it can be clicked.
            NoteBaseActivity.showPrivacyPolicy(activity!!, mAboutLayout.width * 2, mAboutLayout.height * 2)
        }
        val mUserAgreement: View? = findViewById(R.id.tv_user_agreement)
        mUserAgreement?.setOnClickListener {
            NoteBaseActivity.showUserAgreement(activity!!, mAboutLayout.width * 2, mAboutLayout.height * 2)
        }
        val mReleaseNotes: View? = findViewById(R.id.release_notes)
        mReleaseNotes?.setOnClickListener {
            if (activity != null) {
                // Dismisses first, so the release notes shown by the activity are not covered by
                // this dialog.
                dismiss()
                activity!!.showUpdateContent(true)
            }
        }
        // After five quick taps on the icon, the next tap copies the log file into the note directory
        val mIcon: ImageView? = findViewById(R.id.title)
        // Each tap stamps lastClickTime. Unless the count has reached 5, the tap increments it and
        // schedules a check 1000 ms later, which clears the count if the last tap is more than 950
        // ms old. Taps at 0, 400, 800, 1200 and 1600 ms reach 5, and a tap at 2000 ms copies the
        // log. Taps at 0 and 400 ms followed by a pause are reset by the check at 1400 ms.
        mIcon?.setOnClickListener {
            lastClickTime = Utils.currentTime()
            if (iconClickCount == 5) {
                iconClickCount = 0
                // Parent directories are created before copying, so a missing data folder does not
                // stop the copy; any copy exception only shows the error toast.
                val targetFilePath = PanelManager.NOTE_DIR + "/data/note.log"
                val targetFile = File(targetFilePath)
                FileUtils.checkAndCreateParent(targetFile)
                try {
                    FileUtils.copyFile(XLog.getLogFile(), targetFile)
                    Toast.makeText(context, "Copy done", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "Copy error", Toast.LENGTH_SHORT).show()
                }
            } else {
                iconClickCount++
                Utils.runInUIThread(1000) {
                    if (Utils.currentTime() - lastClickTime > 950) {
                        iconClickCount = 0
                    }
                }
            }
        }
        // Runs on a new thread so the update request does not hold up the dialog, and is skipped
        // when no activity is held; the callback built around the activity receives the result.
        Utils.runInNewThread {
            if (activity != null) {
                val appUpdateClient = JosApps.getAppUpdateClient(activity!!)
                appUpdateClient.checkAppUpdate(activity!!, UpdateCallBack(activity!!))
            }
        }
    }

    /**
     * Opens at most one feedback dialog at a time. A click while one is showing is ignored, and
     * the dismiss listener clears the field, so the next click creates a fresh dialog with empty
     * fields.
     */
    private fun showFeedbackDialog() {
        if (feedBackDialog != null) {
            return
        }
        feedBackDialog = FeedBackDialog(activity!!)
        feedBackDialog!!.show()
        feedBackDialog!!.setOnDismissListener {
            feedBackDialog = null
        }
    }

    /**
     * Collects a feedback type, a description and contact details, then uploads them as one JSON
     * document. The commit layout stays visible until the upload returns status 200 or the 3
     * second wait ends; after that the successful layout replaces it.
     */
    class FeedBackDialog(activity: NoteBaseActivity) : AlertDialog(activity, R.style.XDialog) {
        private var mProblemDescription: EditText? = null
        private var mContactInformation: EditText? = null
        private var mCommitLayout: View? = null
        private var mSuccessfulLayout: View? = null
        private var mProblem: RadioButton? = null
        private var mProposal: RadioButton? = null
        /**
         * Either Problem or Proposal, set by the radio group; only Problem attaches the log file
         * to the upload.
         */
        private var feedbackType = "Problem"
        /**
         * Copy of the description text, refreshed on every edit and sent as the problem field.
         */
        private var problem = ""
        /**
         * False from a confirm click until either the upload returns or the 3 second timer fires;
         * whichever comes first sets it back to true, so the timer does not switch pages again.
         */
        private var mFeedbackStatus = true
        private var activity: NoteBaseActivity? = activity

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            setContentView(R.layout.note_feedback_layout)
            window?.setWindowAnimations(R.style.DialogShow)
            val win = window
            if (win != null) {
                val defaultDisplay = win.windowManager.defaultDisplay
                val dm = win.attributes
                val point = Point()
                defaultDisplay.getSize(point)
                // Window height is 80 percent of the display height, so 2000 px gives 1600 px; the
                // width is left unchanged.
                dm.height = (point.y * 0.8).toInt()
                win.attributes = dm
            }
            mProblem = findViewById(R.id.problem)
            mProposal = findViewById(R.id.proposal)
            mCommitLayout = findViewById(R.id.commit_layout)
            mSuccessfulLayout = findViewById(R.id.successful_layout)
            mContactInformation = findViewById(R.id.contact_information)
            val successfulBack: View? = findViewById(R.id.successful_back)
            successfulBack?.setOnClickListener {
                // Hides the success page before closing; on dismiss, showFeedbackDialog drops this
                // instance.
                mSuccessfulLayout?.hide()
                dismiss()
            }
            val mBackBtn: View? = findViewById(R.id.back)
            mBackBtn?.setOnClickListener {
                dismiss()
            }
            val confirm = findViewById<View>(R.id.confirm) as Button
            // Stays disabled until the description watcher sees non-empty text.
            confirm.isEnabled = false
            val includeDeviceNo = false
            confirm.setOnClickListener {
                // With no network, a toast is shown and nothing starts, so neither the loading
                // indicator nor the timer runs.
                if (!Utils.isNetworkAvailed(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)) {
                    if (activity != null) {
                        activity!!.showTostOnUi(R.string.network_unavailable)
                    }
                    return@setOnClickListener
                }
                if (activity != null) {
                    activity!!.showLoading()
                }
                mFeedbackStatus = false
                // If the upload has not finished after 3 seconds, show the success page anyway
                Utils.runInUIThread(3000) {
                    // If an upload returns after 1.2 s, it has already set the flag to true, so
                    // this block does nothing. If it takes 5 s, the flag is still false here, so
                    // the success page appears at 3 s, and the later result is still applied on
                    // the UI thread.
                    if (!mFeedbackStatus) {
                        if (activity != null) {
                            activity!!.dismissLoading()
                        }
                        if (mSuccessfulLayout != null) {
                            mSuccessfulLayout!!.visibility = View.VISIBLE
                        }
                        if (mCommitLayout != null) {
                            mCommitLayout!!.visibility = View.GONE
                        }
                        mFeedbackStatus = true
                    }
                }
                Utils.runInNewThread {
                    val activity = activity!!
                    // Needs the activity's upload auth and upload manager; the token is requested
                    // with the string draw, and the key is derived from the feedback type.
                    val auth = activity.uploadAuth!!
                    val token = auth.uploadToken("draw")
                    val key = activity.createFeedbackQiniuKey(feedbackType)
                    // Fields are added inside a try block; a JSONException is printed, and
                    // whatever was added before it is still uploaded.
                    val mJSONObject = JSONObject()
                    try {
                        mJSONObject.put("model", DeviceInfoModel.getPhoneModel())
                        mJSONObject.put("os", DeviceInfoModel.getOS())
                        mJSONObject.put("resolution", DeviceInfoModel.getResolution(activity))
                        if (includeDeviceNo) {
                            mJSONObject.put("deviceNo", DeviceInfoModel.getDeviceNo(activity))
                        }
                        mJSONObject.put("netOperator", DeviceInfoModel.getNetOperator(activity))
                        mJSONObject.put("netMode", DeviceInfoModel.getNetMode(activity))
                        mJSONObject.put("appVersionName", activity.versionName)
                        mJSONObject.put("problem", problem)
                        mJSONObject.put("contactInformation", mContactInformation!!.text)
                        if (feedbackType == "Problem") {
                            // Only for problem reports: the whole log file is read into the
                            // logInfo field.
                            mJSONObject.put("logInfo", Utils.readFromFile(XLog.getLogFile().absolutePath))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val uploadManager = activity.uploadManager!!
                    // syncPut blocks this worker thread until the upload finishes. The JSON text
                    // is encoded as UTF-16, which in Java writes a byte order mark followed by
                    // big-endian code units.
                    val result = uploadManager.syncPut(mJSONObject.toString().toByteArray(charset("UTF-16")), key, token, null)
                    // Set before switching threads, so a timer that has not fired yet sees the
                    // upload as done.
                    mFeedbackStatus = true
                    XLog.dbg("status=" + result.statusCode + "; error=" + result.error)
                    XLog.dbg("info: $result")
                    Utils.runInUIThread {
                        // Only status 200 shows the success page. Any other status hides the
                        // loading indicator and shows the send failed toast, leaving the form in
                        // place.
                        if (result.statusCode == 200) {
                            activity.dismissLoading()
                            if (mSuccessfulLayout != null) {
                                mSuccessfulLayout!!.visibility = View.VISIBLE
                            }
                            if (mCommitLayout != null) {
                                mCommitLayout!!.visibility = View.GONE
                            }
                        } else {
                            activity.dismissLoading()
                            activity.showToast(R.string.send_failed)
                        }
                    }
                }
            }
            val radioGroup: RadioGroup? = findViewById(R.id.radioGroup)
            radioGroup?.setOnCheckedChangeListener { mGroup, checkedId ->
                feedbackType = when (checkedId) {
                    R.id.problem -> "Problem"
                    else -> "Proposal"
                }
            }
            SkinManager.setRadioButtonTheme(context, radioGroup?.findViewById(R.id.problem))
            SkinManager.setRadioButtonTheme(context, radioGroup?.findViewById(R.id.proposal))
            mProblemDescription = findViewById<View>(R.id.problem_description) as EditText
            mProblemDescription!!.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    confirm.isEnabled = false
                    problem = mProblemDescription!!.text.toString()
                    if (problem != "" && problem.isNotEmpty()) {
                        confirm.isEnabled = true
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
            // Resets the form. setText fires the watcher, which leaves confirm disabled, and
            // checking the problem button fires the group listener, which sets Problem.
            mProblemDescription!!.setText("")
            mProblem!!.isChecked = true
            mProposal!!.isChecked = false
            mCommitLayout!!.visibility = View.VISIBLE
            mSuccessfulLayout!!.visibility = View.GONE
            findViewById<TextView>(R.id.tv_email)!!.let {
                // Appends a full-width colon to the label's existing text.
                it.text = it.text.toString() + "："
            }
        }
    }

    /**
     * Runs a manual version check. The upgrade dialog is created on the UI thread, the version
     * request runs on the io scheduler, and its result is handled back on the UI thread, where the
     * installed version decides between the market and the download offer.
     */
    private fun confirmUpdate() {
        Utils.runInUIThread {
            if (this.upgradeVersionDialog == null) {
                if (this.activity != null) {
                    this.upgradeVersionDialog = UpgradeVersionDialog(this.activity!!)
                }
            }
        }

        // With BaseActivity.FREE the flag is free-pad-e8e99d, otherwise pad-e8e99d; it is sent to
        // the version service together with the package name.
        val flag = (if (BaseActivity.FREE) "free-" else "") + "pad-e8e99d"
        XLog.dbg("check flag = $flag")
        val packageName = context.packageName
        mService.versionInfo(packageName, flag)
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApkVersionInfo> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(versionInfo: ApkVersionInfo) {
                    Utils.runInUIThread {
                        XLog.dbg("version info: " + versionInfo.latest)
                        val manager = context.packageManager
                        try {
                            val info = manager.getPackageInfo(packageName, 0)
                            // latest arrives as a string and is parsed to an Int, then compared
                            // with the installed version code. An installed 120 against a latest
                            // 121 shows the upgrade dialog, while an installed 121 or higher opens
                            // the market.
                            val latest = versionInfo.latest.toInt()
                            XLog.dbg("current version = " + info.longVersionCode)
                            if (info.longVersionCode >= latest) {
                                XLog.dbg("It is latest")
                                NoteBaseActivity.launchMarket(activity!!)
                            } else {
                                if (!upgradeVersionDialog!!.isShowing) {
                                    upgradeVersionDialog!!.show()
                                }
                                // The action receives true or false. True closes the dialog, shows
                                // loading and starts the download; false only closes the dialog.
                                upgradeVersionDialog!!.setAction { pass ->
                                    if (pass) {
                                        upgradeVersionDialog!!.dismiss()
                                        if (activity != null) {
                                            activity!!.showLoading()
                                        }
                                        // The download is subscribed on the computation scheduler
                                        // and observed on io, so onNext writes the file off the UI
                                        // thread.
                                        mService.downloadApk(versionInfo.url)
                                            .observeOn(Schedulers.io())
                                            .subscribeOn(Schedulers.computation())
                                            .doOnError {
                                                if (activity != null) {
                                                    activity!!.checkingVersion = false
                                                }
                                            }
                                            .subscribe(object : Observer<ResponseBody> {
                                                override fun onSubscribe(d: Disposable) {
                                                }

                                                override fun onNext(body: ResponseBody) {
                                                    XLog.dbg("start download apk")
                                                    // savePackage receives the url and md5 along with
                                                    // the temporary APK path, and its boolean result
                                                    // decides whether the installer is launched.
                                                    if (savePackage(
                                                            context,
                                                            body,
                                                            versionInfo.url,
                                                            versionInfo.md5,
                                                            BaseActivity.TMP_APK
                                                        )
                                                    ) {
                                                        if (activity != null) {
                                                            activity!!.dismissLoading()
                                                        }
                                                        XLog.dbg("save apk done")
                                                        val intent = Intent()
                                                        intent.action = Intent.ACTION_VIEW
                                                        val data: Uri
                                                        // From Android N, exposing a file URI in an intent
                                                        // can throw FileUriExposedException, so the APK is
                                                        // shared through the FileProvider authority instead;
                                                        // before N a plain file URI is used. setVmPolicy
                                                        // with an empty builder replaces the VM policy with
                                                        // one that enables no checks.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            val builder = StrictMode.VmPolicy.Builder()
                                                            StrictMode.setVmPolicy(builder.build())
                                                            data = FileProvider.getUriForFile(
                                                                activity!!,
                                                                "com.obtenor.draw.fileprovider",
                                                                File(BaseActivity.TMP_APK)
                                                            )
                                                            // Grants read access on the content URI to the
                                                            // package named by packageName, which is this app's
                                                            // own package.
                                                            activity!!.grantUriPermission(
                                                                packageName, data,
                                                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                            )
                                                        } else {
                                                            data = Uri.fromFile(File(BaseActivity.TMP_APK))
                                                        }
                                                        intent.setDataAndType(
                                                            data,
                                                            "application/vnd.android.package-archive"
                                                        )
                                                        // The second assignment ORs in the read grant, so
                                                        // both NEW_TASK and the read permission flag are
                                                        // set.
                                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                        intent.flags = intent.flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                        // Opens the system handler for the saved package,
                                                        // using the ACTION_VIEW intent and the APK mime
                                                        // type.
                                                        activity!!.startActivity(intent)
                                                    } else {
                                                        Utils.runInUIThread {
                                                            if (activity != null) {
                                                                activity!!.dismissLoading()
                                                            }
                                                        }
                                                    }
                                                    // checkingVersion is cleared whether or not the save
                                                    // succeeded.
                                                    if (activity != null) {
                                                        activity!!.checkingVersion = false
                                                    }
                                                }

                                                override fun onError(e: Throwable) {
                                                    XLog.error("download apk:" + e.localizedMessage)
                                                    if (activity != null) {
                                                        activity!!.checkingVersion = false
                                                    }
                                                    if (activity != null) {
                                                        activity!!.dismissLoading()
                                                    }
                                                }

                                                override fun onComplete() {
                                                    if (activity != null) {
                                                        activity!!.checkingVersion = false
                                                    }
                                                }
                                            })
                                    } else {
                                        upgradeVersionDialog!!.dismiss()
                                    }
                                }
                            }
                        } catch (e: PackageManager.NameNotFoundException) {
                            XLog.error("check version")
                        }
                    }
                }

                // When the version request fails, the market page is opened instead.
                override fun onError(e: Throwable) {
                    XLog.error("get version: " + e.localizedMessage)
                    NoteBaseActivity.launchMarket(activity!!)
                }

                override fun onComplete() {}
            })
    }
}
