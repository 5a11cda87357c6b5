/*
 * Shows a bubble popup, anchored to a view, that reports note sync progress and offers actions for
 * it. Two ring icons spin while note or list sync runs, and buttons upload all notes, sync the
 * shelf list, upload or download the user config, toggle auto-sync and open sync settings. All
 * state lives in companion-object fields, so only one popup is tracked at a time. showCloudInfo
 * fills those fields and registers a note-change listener, and the closing lambda given to
 * DialogUtils.showDialog unregisters the listener and nulls every field. The listener moves the
 * progress bar and starts or cancels the animations as sync events arrive.
 */
package com.obtenor.draw.file.net

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.britefen.net.DropboxNetDisk
import com.britefen.net.WebDavServers
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.CloudSyncSettingsActivity
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.service.UploadNotesService
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.xujiaji.happybubble.BubbleDialog
import com.richpath.richpathanimator.AnimationBuilder
import com.richpath.richpathanimator.RichPathAnimator
import java.io.File

class CloudSync {
  companion object {

    // cloud sync animation
    private var cloudView: SvgView? = null
    /**
     * Each view field is filled by showCloudInfo and set back to null by the popup's closing
     * lambda, so callbacks that arrive with no popup open touch nothing.
     */
    private var cloudListView: SvgView? = null
    /**
     * Each path is the part named "circle" inside its SVG, and it is the part that rotates; while
     * it is null, the start methods return without animating.
     */
    private var cloudSyncRichPath: RichPath? = null
    private var cloudListSyncRichPath: RichPath? = null
    /**
     * A non-null animator marks a running spin, and the start methods check it so they do not
     * start a second one on the same path.
     */
    private var cloudSyncAnimator: RichPathAnimator? = null
    private var cloudListSyncAnimator: RichPathAnimator? = null
    private var progressBar: ProgressBar? = null
    private var progressInfo: TextView? = null
    private var noteNameView: TextView? = null

    /**
     * Builders are created once per popup and reused by later starts until the closing lambda
     * clears them.
     */
    private var cloudAnimationBuilder: AnimationBuilder? = null
    private var cloudListAnimationBuilder: AnimationBuilder? = null

    /**
     * Non-null from showDialog until the popup closes; showCloudInfo checks it to avoid opening a
     * second popup.
     */
    private var dialog: Dialog? = null

    /**
     * Cancels and clears the field inside a Utils.runInUIThread block, so a later
     * startCloudListSyncAnimation passes its null check and starts a fresh spin.
     */
    fun cancelCloudSListyncAnmation() {
      Utils.runInUIThread(100) {
              cloudListSyncAnimator?.cancel()
              cloudListSyncAnimator = null
      }
    }

    fun cancelCloudSyncAnmation() {
      Utils.runInUIThread(100) {
        cloudSyncAnimator?.cancel()
        cloudSyncAnimator = null
      }
    }

    /**
     * A no-op when no popup is open, because the field is null then.
     */
    fun dismiss() {
      dialog?.dismiss()
    }

    /** Whether notes are being backed up to the cloud (a sync is running). */
    val isInBackup: Boolean
      get() = NoteSyncHelper.isSyncing()

    /** The backup state of the bookshelf: the cloud sync dialog. */
    fun show(activity: NoteBaseActivity) {
      // Anchors the popup to the window's decor view.
      showCloudInfo(activity, activity.window.decorView)
    }

    fun showCloudInfo(activity: NoteBaseActivity, view: View) {
      // Leaving early keeps a second call from inflating another layout and registering the
      // listener twice.
      if (dialog != null && dialog!!.isShowing) {
        return
      }

      val inflater = LayoutInflater.from(activity)
      val dialogView = inflater.inflate(R.layout.cloud_info, null) as ViewGroup
      // The listener is registered before the views are looked up, and its callbacks reach the
      // views only through null-safe calls.
      PanelManager.addOnNoteChangedListener(onNoteChangedListener)

      progressBar = dialogView.findViewById(R.id.progress)
      progressInfo = dialogView.findViewById(R.id.progress_info)
      cloudView = dialogView.findViewById(R.id.cloud)
      cloudSyncRichPath = cloudView?.findRichPathByName("circle")
      cloudListView = dialogView.findViewById(R.id.cloud_list)
      noteNameView = dialogView.findViewById(R.id.current_note)
      cloudListSyncRichPath = cloudListView?.findRichPathByName("circle")

      XLog.dbg("cloud: ${NoteSyncHelper.isNoteSyncing()}, ${NoteSyncHelper.isNoteListSyncing()}")
      // Brings both rings into line with the current sync state before any listener event arrives.
      if (NoteSyncHelper.isNoteSyncing()) {
        startCloudSyncAnimation()
      } else {
        cancelCloudSyncAnmation()
      }
      if (NoteSyncHelper.isNoteListSyncing()) {
        startCloudListSyncAnimation()
      } else {
        cancelCloudSListyncAnmation()
      }

      // Shows one less than the current sync index: an index of 3 with a total of 10 reads "2/10",
      // and an index of 0 would give -1, which is clamped to 0.
      var progress = NoteSyncHelper.getCurrentSyncIndex() - 1
      if (progress < 0) {
        progress = 0
      }

      val max = NoteSyncHelper.getSyncTotal()
      progressBar?.progress = progress
      progressBar?.max = max
      progressInfo?.text = "$progress/$max"

      dialogView.findViewById<View>(R.id.cloud_note)?.let {
        it.setOnClickListener { view ->
          SensorsCollection.eventViewClick(view, "上传全部笔记")
          UploadNotesService.startService(activity)
          SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
      }

      dialogView.findViewById<View>(R.id.cloud_note_list)?.let {
        // Shelf-list sync needs an active panel manager; without one, the click is only tracked.
        it.setOnClickListener {view ->
          val panelManager = BaseActivity.getActivatedPanelManager()
          if (panelManager == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return@setOnClickListener
          }

          SensorsCollection.eventViewClick(view, "同步书架列表")
          // Runs the network work off the UI thread and passes the activity to the net disk before
          // syncing the list with the activity's conflict handler.
          Utils.runInNewThread {
            NoteSyncHelper.getNetDisk()?.setContext(activity)
            NoteSyncHelper.syncNoteList(panelManager, activity.syncNoteConflictHandle, true)
          }
          SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
      }

      val autoSyncChkbox = dialogView.findViewById<CheckBox>(R.id.auto_sync)
      val onlyWifiAutoSyncChkbox = dialogView.findViewById<CheckBox>(R.id.only_wifi_auto_sync)
      SkinManager.setCheckBoxTheme(activity, autoSyncChkbox)
      SkinManager.setCheckBoxTheme(activity, onlyWifiAutoSyncChkbox)

      // The checkboxes show the saved settings only when user data exists; otherwise they keep
      // their layout state.
      val userData = NoteBaseActivity.mUserData
      if (userData != null) {
        autoSyncChkbox?.isChecked = userData.isAutoSyncNote
        onlyWifiAutoSyncChkbox?.isChecked = userData.isOnlyAutoSyncWithWifi
      }

      // Each toggle is written into the user data and saved at once, and it does nothing but track
      // the click when there is no user data.
      autoSyncChkbox?.setOnCheckedChangeListener { btn, isChecked ->
        NoteBaseActivity.mUserData?.let {
          it.isAutoSyncNote = isChecked
          NoteBaseActivity.saveUserData()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(btn)
      }

      onlyWifiAutoSyncChkbox?.setOnCheckedChangeListener { btn, isChecked ->
        NoteBaseActivity.mUserData?.let {
          it.isOnlyAutoSyncWithWifi = isChecked
          NoteBaseActivity.saveUserData()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(btn)
      }

      val res = activity.resources
      // ORing in 0xFF000000 forces full alpha, so a color such as 0x80333333 is formatted as
      // "#ff333333".
      var textColor = "#%x".format(res.getColor(R.color.text_color, null) or 0xFF000000.toInt())
      val lineColor = "#%x".format(res.getColor(R.color.line_color, null) or 0xFF000000.toInt())
      val url = "https://www.bilibili.com/video/BV1vY4y1p7xR?spm_id_from=333.999.0.0"
      val str = "<font color='$textColor'><a href='$url' style='text-decoration:none; color:$lineColor'>" +
          "${res.getString(R.string.convert_text_demo)}</a>"

      val linkToDemoTv = dialogView.findViewById<TextView>(R.id.link_to_demo)
      // The anchor markup only styles the text, and the click listener below opens the same
      // address with an ACTION_VIEW intent.
      linkToDemoTv.setText(Html.fromHtml(str));
      linkToDemoTv.setOnClickListener { view ->
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val content_url = Uri.parse(url)
        intent.data = content_url
        activity.startActivity(intent)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
      }

      val uploadConfigView = dialogView.findViewById<View>(R.id.cloud_upload_config)
      val downloadConfigView = dialogView.findViewById<View>(R.id.cloud_download_config)

      val uploadCfgPb = dialogView.findViewById<ProgressBar>(R.id.upload_config_pb)
      val downloadCfgPb = dialogView.findViewById<ProgressBar>(R.id.download_config_pb)

      // During upload the spinner is indeterminate. On failure it is hidden and a toast is shown;
      // on success it is switched to determinate and stays visible.
      uploadConfigView?.setOnClickListener { view ->
        SensorsCollection.eventViewClick(view, "上传设置")

        uploadCfgPb?.show()
        uploadCfgPb?.isIndeterminate = true
        Utils.runInNewThread {
          val ret = NoteSyncHelper.uploadUserConfig(NoteBaseActivity.noteUserDataFile)
          Utils.runInUIThread {
            if (!ret) {
              uploadCfgPb?.hide()
              activity.showToast(R.string.failed_to_upload)
            } else {
              uploadCfgPb?.isIndeterminate = false
            }
          }
          XLog.dbg("upload user config: $ret")
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
      }

      downloadConfigView?.setOnClickListener { view ->
        SensorsCollection.eventViewClick(view, "下载设置")

        downloadCfgPb?.show()
        Utils.runInNewThread {
          // The config is first downloaded to a temporary file and is copied over the live user
          // data file only after the user confirms, after which the activity reboots to load it.
          val yourFile = File(PanelManager.TEMP_DIR + "/user.json")
          val ret = NoteSyncHelper.downloadUserConfig(yourFile)
          Utils.runInUIThread {
            downloadCfgPb?.hide()
            if (ret) {
              DialogUtils.showMessageDialog(activity, null, R.string.load_config_and_restart,
                  null, false, true, null, null, true, null, { view ->
                    FileUtils.copyFile(yourFile, File(NoteBaseActivity.noteUserDataFile))
                    activity.reboot()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                  }) {
              }
            }
          }
          XLog.dbg("downlaod user config: $ret")
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
      }

      // The first matching state wins, so a disabled bar uses progress_hint and an enabled bar
      // uses the theme color, for the progress, background and indeterminate tints alike.
      val states = arrayOf(intArrayOf(-android.R.attr.state_enabled),
          intArrayOf(android.R.attr.state_enabled))
      val colors = intArrayOf(activity.getColor(R.color.progress_hint), SkinManager.getThemeColor(activity))

      // Any of these bars may be null if the layout lacks it, hence the safe calls.
      for (pb in arrayOf(downloadCfgPb, uploadCfgPb, progressBar)) {
        pb?.progressTintList = ColorStateList(states, colors)
        pb?.progressBackgroundTintList = ColorStateList(states, colors)
        pb?.indeterminateTintList = ColorStateList(states, colors)
      }

      val tvCloudType = dialogView.findViewById<TextView>(R.id.tv_cloud_type)
      val cloudType = NoteBaseActivity.mUserData?.cloudServer
      var cloudTypeTxt: String = activity.getString(R.string.already_logged_net)

      // Maps the stored cloud key to a label; a null or unknown key yields -1, and then only the
      // logged-in prefix is shown.
      val cloudTypeResId = when (cloudType) {
        "baidu" -> {
          R.string.cloud_baidu
        }
        "hwDrive" -> {
          R.string.net_disk_huawei
        }
        DropboxNetDisk.serverName() -> {
          R.string.net_disk_dropbox
        }
        WebDavServers.paperFeeling().serverName() -> {
          R.string.net_disk_pf
        }
        WebDavServers.jianguoyun().serverName() -> {
          R.string.net_disk_jianguoyun
        }
        WebDavServers.webDav().serverName() ->
          R.string.use_webdav
        else -> {
          -1
        }
      }
      if (cloudTypeResId != -1) {
        cloudTypeTxt += activity.getString(cloudTypeResId)
      }
      tvCloudType.text = cloudTypeTxt

      val cloudSelect = dialogView.findViewById<LinearLayout>(R.id.ll_cloud_select)
      // Opens the sync settings screen and closes this popup, so the new screen does not open with
      // the popup still up.
      cloudSelect?.setOnClickListener {view ->
        val i = Intent()
        i.setClass(activity, CloudSyncSettingsActivity::class.java)
        activity.startActivity(i)
        dialog?.dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
      }

      // Shows a bubble to the right of the anchor. The trailing lambda unregisters the listener
      // and nulls every static field, so no views of this activity are held after close and the
      // start methods see null paths and return.
      dialog = DialogUtils.showDialog(
        activity, dialogView, view, BubbleDialog.Position.RIGHT, null, true, false,
        {
          PanelManager.removeOnNoteChangedListener(onNoteChangedListener)

          dialog = null
          cloudView = null
          cloudListView = null
          progressBar = null
          progressInfo = null
          noteNameView = null
          // Each animator is cancelled before its reference is dropped, so no spin keeps running
          // on a detached view.
          cloudSyncAnimator?.cancel()
          cloudSyncRichPath = null
          cloudSyncAnimator = null
          cloudAnimationBuilder = null

          cloudListSyncAnimator?.cancel()
          cloudListSyncRichPath = null
          cloudListSyncAnimator = null
          cloudListAnimationBuilder = null
        },
      )
    }

    /**
     * Returns when no popup is open (null path) or a spin is already running. Otherwise it posts
     * to the UI thread, building a linear 360-degree rotation of 1000 per turn, repeated 100000
     * times, and the spin runs until a cancel call.
     */
    fun startCloudListSyncAnimation() {
      if (cloudListSyncRichPath == null) {
        return
      }

      if (cloudListSyncAnimator != null) {
        return
      }

      cloudListSyncRichPath?.let {
        Utils.runInUIThread { _ ->
          if (cloudListAnimationBuilder == null) {
            cloudListAnimationBuilder = RichPathAnimator.animate(it)
              .rotation(360f).duration(1000).interpolator(LinearInterpolator()).repeatCount(100000)
          }
          cloudListSyncAnimator = cloudListAnimationBuilder?.start()
        }
      }
    }

    /**
     * Same guards and rotation as the list ring, but for the note ring and its own builder and
     * animator.
     */
    fun startCloudSyncAnimation() {
      if (cloudSyncRichPath == null) {
        return
      }

      if (cloudSyncAnimator != null) {
        return
      }

      cloudSyncRichPath?.let {
        Utils.runInUIThread { _ ->
          if (cloudAnimationBuilder == null) {
            cloudAnimationBuilder = RichPathAnimator.animate(it)
              .rotation(360f).duration(1000).interpolator(LinearInterpolator()).repeatCount(100000)
          }
          cloudSyncAnimator = cloudAnimationBuilder?.start()
        }
      }
    }

    private val onNoteChangedListener = object: NoteChangeListeners.OnNoteChangedListener {
      // Rechecks both sync flags so each ring starts or stops on its own.
      override fun onCloudSyncStart() {
        if (NoteSyncHelper.isNoteSyncing()) {
          startCloudSyncAnimation()
        } else {
          cancelCloudSyncAnmation()
        }
        if (NoteSyncHelper.isNoteListSyncing()) {
          startCloudListSyncAnimation()
        } else {
          cancelCloudSListyncAnmation()
        }
      }

      // Uses the animated setProgress overload on API 24 and up. The text update is posted to the
      // UI thread, and reaching the maximum (for example 10 of 10) or a stopped note sync cancels
      // both rings; otherwise the note ring keeps spinning.
      override fun onCloudProgress(progress: Int, max: Int, noteName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          progressBar?.setProgress(progress, true)
        } else {
          progressBar?.progress = progress
        }

        progressBar?.max = max
        Utils.runInUIThread {
          noteNameView?.text = noteName
          progressInfo?.text = "$progress/$max"
        }

        if ((progress == max) || !NoteSyncHelper.isNoteSyncing()) {
          cancelCloudSyncAnmation()
          cancelCloudSListyncAnmation()
        } else {
          startCloudSyncAnimation()
        }
      }


      // Sync end stops both rings whatever the result flags say.
      override fun onCloudSyncEnd(uploaded: Boolean, listCloudUpdated: Boolean) {
        cancelCloudSyncAnmation()
        cancelCloudSListyncAnmation()
      }

      // Login and logout do not change this popup.
      override fun onCloudSyncLogin() {

      }

      override fun onCloudSyncLogout() {

      }
    }
  }
}
