/*
 * Drives a Wi-Fi Direct dialog that finds peers, sends the open note or a full backup archive, and
 * unpacks archives received from another device. The dialog registers three listeners with the
 * WifiDirectManager controller, and those callbacks drive its views, its ProgressDialog and the
 * unpacking steps. Sending a note takes two steps: sendCurrentNote sends an ack, and the
 * checkResult reply then zips the note and calls sendNote. A received archive first goes to
 * receiveFile, which may ask the user to overwrite, rename or unpack the backup, then to unZip,
 * which extracts it on a background thread and offers to open the note.
 */
package com.obtenor.draw.transfers

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.wifi_dircct.WifiDirectManager
import com.example.wifi_dircct.WifiDirectManager.DiscoverListener
import com.example.wifi_dircct.callback.ResultListener
import com.example.wifi_dircct.callback.TransferListener
import com.example.wifi_dircct.model.AckMessage
import com.example.wifi_dircct.model.FileInfo
import com.example.wifi_dircct.util.LogUtils
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.doRestoreNote
import com.obtenor.draw.restoreNote
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Single dialog per activity, reached through the companion get operator; notePath and
 * receiveNotePath carry state between sending, receiving and reopening notes.
 */
class TransfersDialog private constructor(context: Context)
  : AlertDialog(context, R.style.XDialog) {

  companion object {
    const val BACKUP_PATH = "note_p2p_backup.np"
    const val unZipTempPath = "unziptemp"
    const val dataTemp = "data"

    @Synchronized
    operator fun get(activity: Context): TransfersDialog {
      val context = WeakReference(activity).get()!!
      if (instance == null || instance!!.activity !== context) {
        instance = TransfersDialog(context)
      }
      return instance!!
    }

    private var instance: TransfersDialog? = null
  }

  val activity: Context = context
  /**
   * Path of the note open in the activated panel, refreshed on every show(); an empty string or a
   * directory path blocks sending.
   */
  private var notePath: String = ""
  /**
   * Absolute target path of the last received note; unZip replaces it with the moved path after a
   * rename so openNote opens the right copy.
   */
  private var receiveNotePath: String = ""
  private var progressDialog: ProgressDialog? = null
  /**
   * Setting true hides the receive handle icon and false shows it; while true, taps on the receive
   * progress row are ignored.
   */
  var received = false
    set(value) {
      field = value
      if (value) {
        findViewById<SvgView>(R.id.handle_receive)?.hide()
      } else {
        findViewById<SvgView>(R.id.handle_receive)?.show()
      }
    }
  private var toast: Toast? = null
  var searchAnimator: ValueAnimator? = null
  /**
   * Set true on each progress callback and false when a transfer finishes.
   */
  var isTransferring = false

  /**
   * Packs the note directory and the cover, sticker, template, font and settings entries under
   * NOTE_DIR into one archive named BACKUP_PATH, then sends it. It returns silently when not
   * connected; the backup button shows the toast first.
   */
  fun backupToNewDeceive() {

    if (!WifiDirectManager.controller.manager().isConnected()) return

    Utils.runInNewThread {

      // The receiver recognises a backup only by this fixed name, both in the progress label and
      // in receiveFile's path comparison.
      var path = BACKUP_PATH
      val rootDir = WifiDirectManager.controller.manager().backupDir(context)
      File(rootDir).mkdirs()
      path = "$rootDir/$path"
      XLog.dbg("backupPathTmp: $path")

      // Missing entries are dropped, so a device with no stickers or fonts still produces an
      // archive.
      val pagePathes = listOf(
        File(PanelManager.NOTE_FILE_DIR),
        File(PanelManager.NOTE_DIR, "cover"),
        File(PanelManager.NOTE_DIR, "covercolor"),
        File(PanelManager.NOTE_DIR, "stickers"),
        File(PanelManager.NOTE_DIR, "template"),
        File(PanelManager.NOTE_DIR, "penboxtools.json"),
        File(PanelManager.NOTE_DIR, "user.json"),
        File(PanelManager.NOTE_DIR, "font"),
      ).filter { it.exists() }

      Utils.runInUIThread {
        findViewById<RelativeLayout>(R.id.rl_send_progress).show()
        findViewById<TextView>(R.id.tv_send_progress).text = context.getString(R.string.trans_packing)
        progressDialog?.setProgress(context.getString(R.string.trans_packing))
      }

      // On failure nothing is sent and the send row shows the failure text instead of the packing
      // text.
      if (FileUtils.zipFolder(context, path, pagePathes) {}) {
        WifiDirectManager.controller.manager().sendNote(path)
      } else {
        Utils.runInUIThread {
          findViewById<TextView>(R.id.tv_send_progress).text = context.getString(R.string.failed)
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.transfers_layout)

    // Dismisses a ProgressDialog left over from an earlier onCreate before building a fresh one
    // bound to this dialog.
    if (progressDialog != null) {
      progressDialog!!.dismiss()
      progressDialog = null
    }
    progressDialog = ProgressDialog(context, this)
    // The adapter holds this same list object, so onPeersChange refills it in place and then
    // notifies the adapter.
    val list = ArrayList<WifiP2pDevice>()
    val adapter = DeviceAdapter(context, list)


    findViewById<RecyclerView>(R.id.rv_devices).adapter = adapter

    // Spins the search icon one full turn per 1000 ms, linearly and without end; it is started and
    // cancelled from discovery state and from show().
    val value = ValueAnimator.ofInt(0, 360)
    value.duration = 1000
    value.repeatCount = ValueAnimator.INFINITE
    value.addUpdateListener {
      val angle = it.animatedValue as Int
      findViewById<SvgView>(R.id.search).rotation = angle.toFloat()
    }
    value.interpolator = LinearInterpolator()
    searchAnimator =  value

    WifiDirectManager.controller.manager().setListeners(
      object : DiscoverListener {
        override fun onDiscoverStateChanged(discovering: Boolean) {
          findViewById<TextView>(R.id.tv_searching).visibility = if (discovering) View.VISIBLE else View.GONE
          // Cancelling alone leaves the icon at whatever angle it reached, so the rotation is
          // reset to 0 when discovery stops.
          if (discovering) {
            value.start()
          } else {
            value.cancel()
            findViewById<SvgView>(R.id.search).rotation = 0f
          }
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onPeersChange(peers: Collection<WifiP2pDevice>) {
          list.clear()
          list.addAll(peers)
          adapter.notifyDataSetChanged()
        }
      },
      object : TransferListener {
        override fun onFileTransferDone(fileInfo: FileInfo, isSend: Boolean) {
          isTransferring = false
          XLog.dbg((if (isSend) "成功发送：" else "成功接收：") + fileInfo.fileName())
          // The sent archive was created only for the transfer, so it is deleted on a background
          // thread once delivery is confirmed.
          if (isSend) { //发送完成，删除zip
            Utils.runInUIThread {
              findViewById<TextView>(R.id.tv_trans_state).text = context.getString(R.string.state_sent)
            }
            Utils.runInNewThread {
              File(fileInfo.path()).delete()
            }
          } else {
            // On receive, this dialog is closed and the progress dialog is shown before unpacking
            // starts; receiveFile runs on the callback's own thread, not on the UI thread.
            Utils.runInUIThread {
              received = false
              dismiss()
              progressDialog?.show()
              progressDialog?.setProgress(context.getString(R.string.trans_succeed))
            }
            //receive file
            receiveFile(fileInfo)
          }
        }

        override fun onFileTransferProgressChanged(
          fileInfo: FileInfo,
          progress: Int,
          isSend: Boolean
        ) {
          isTransferring = true
          val op = context.getString(if (isSend) R.string.trans_send else R.string.trans_receive)
          XLog.dbg("$op$progress")
          Utils.runInUIThread {
            progressDialog?.setProgress("${op}$progress%")
            if (isSend) {
              findViewById<RelativeLayout>(R.id.rl_send_progress).show()
              findViewById<TextView>(R.id.tv_send_progress).text = "${op}$progress%"
            } else {
              findViewById<RelativeLayout>(R.id.rl_receive_progress).show()
              //备份文件命名不同
              val fileName = if (fileInfo.fileName() == BACKUP_PATH) {
                context.getString(R.string.trans_backup)
              } else {
                fileInfo.fileName().subSequence(0, fileInfo.fileName().lastIndexOf(".")).toString()
              }
              findViewById<TextView>(R.id.tv_receive_progress).text = "$fileName ${op}$progress%"
              progressDialog?.showCover(false)
            }
          }
        }

        // Reported in both the toast and the send progress row, so the failure stays visible after
        // the toast fades.
        override fun onSocketConnectFailed() {
          showToast(R.string.trans_send_failed)
          Utils.runInUIThread {
            findViewById<TextView>(R.id.tv_send_progress).text = context.getString(R.string.trans_send_failed)
          }
        }
      },

      object : ResultListener {
        // Reply to the ack from sendCurrentNote. When the peer answers "true", the note is zipped
        // with ignorePdf set, so zipPdf returns true and counts the PDF's length toward progress.
        override fun checkResult(result: String) {
          val pass = result == "true"
          if (notePath != "" && !File(notePath).isDirectory) {
            val noteInfo = NoteFileHelper.readInfo(notePath) ?: return
            Utils.runInNewThread { zipAndSend(noteInfo, pass) }
          }
        }

        // Answers a peer's ack: true only when a local file exists at the given path with exactly
        // the given length, for example 1024 bytes on both sides; a missing path, missing length
        // or missing file gives false.
        override fun onFileChecked(ackMessage: AckMessage): Boolean {
          val path = ackMessage.path()
          val name = ackMessage.name()
          val length = ackMessage.length()
          if (path == null || length == null) return false
          val file = File(path)
          if (!file.exists()) return false
          val thisLength = file.length()
          XLog.dbg("wifi_direct: thisLength = $thisLength length = $length")
          return thisLength == length
        }
      }
    )
    findViewById<SvgView>(R.id.close).setOnClickListener {
      dismiss()
    }
    // Hide and the receive row both move the view to the compact progress dialog instead of ending
    // the transfer.
    findViewById<TextView>(R.id.tv_hide)?.setOnClickListener {
      dismiss()
      Utils.runInUIThread { progressDialog?.show() }
    }
    findViewById<RelativeLayout>(R.id.rl_receive_progress)?.setOnClickListener {
      if (received) return@setOnClickListener
      dismiss()
      Utils.runInUIThread { progressDialog?.show() }
    }
    findViewById<TextView>(R.id.tv_transfer).isActivated = true
    // The transfer and receive tabs are mutually exclusive; only the transfer tab shows the
    // divider and the send and backup buttons.
    findViewById<TextView>(R.id.tv_transfer).setOnClickListener {
      findViewById<TextView>(R.id.tv_receive).isActivated = false
      it.isActivated = true
      findViewById<View>(R.id.line).show()
      findViewById<LinearLayout>(R.id.ll_button).show()
    }
    findViewById<TextView>(R.id.tv_receive).isActivated = false
    findViewById<TextView>(R.id.tv_receive).setOnClickListener {
      it.isActivated = true
      findViewById<TextView>(R.id.tv_transfer).isActivated = false
      findViewById<View>(R.id.line).hide()
      findViewById<LinearLayout>(R.id.ll_button).hide()
    }
    // Starts discovery and then asks the manager for peers, scheduled on the UI thread with a 1000
    // argument.
    findViewById<SvgView>(R.id.search).setOnClickListener {
      WifiDirectManager.controller.manager().startDiscovery()
      Utils.runInUIThread(1000) {
        WifiDirectManager.controller.manager().requestPeers(context)
      }
    }
    findViewById<SvgView>(R.id.search).setOnLongClickListener {
      WifiDirectManager.controller.manager().startDiscovery()
      it.setBackgroundColor(context.getColor(R.color.transparent))
      true
    }
    findViewById<Button>(R.id.send).setOnClickListener {
      sendCurrentNote()
    }
    findViewById<Button>(R.id.backup).setOnClickListener {
      if (!WifiDirectManager.controller.manager().isConnected()) {
        showToast(R.string.trans_not_connected)
        return@setOnClickListener
      }
      backupToNewDeceive()
    }
  }

  /**
   * Starts a note send by asking the peer about the note's PDF; the actual zip and send happen
   * later in checkResult. A directory path, a missing info file or no connection stops it early.
   */
  fun sendCurrentNote() {
    if (!WifiDirectManager.controller.manager().isConnected()) {
      showToast(R.string.trans_not_connected)
      return
    }
    if (notePath != "" && !File(notePath).isDirectory) {
      val noteInfo = NoteFileHelper.readInfo(notePath) ?: return
      findViewById<RelativeLayout>(R.id.rl_send_progress).show()
      findViewById<TextView>(R.id.tv_send_progress).text = context.getString(R.string.state_ready)
      //检测远端设备备份里面有无相同名字的备份
      Utils.runInNewThread {
        // With a PDF, the ack carries its path and size so the peer's onFileChecked can compare
        // lengths; otherwise a plain ack is sent.
        if (noteInfo.pdfPath != "") {
          val pdfPath = noteInfo.pdfPath
          WifiDirectManager.controller.manager().sendAck(AckMessage(pdfPath, File(pdfPath).length()))
        } else {
          WifiDirectManager.controller.manager().sendAck()
        }
      }
    }
  }

  /**
   * Each show re-reads the active note, requests peers again, closes a visible progress dialog,
   * and syncs the spinner with the manager's current searching state.
   */
  override fun show() {
    super.show()
    notePath = BaseActivity.getActivatedPanelManager().notePath ?: ""
    val noteInfo = NoteFileHelper.readInfo(notePath)
    if (noteInfo != null) {
      findViewById<TextView>(R.id.tv_note_name).text = noteInfo.name
    }
    findViewById<TextView>(R.id.tv_trans_state).text = context.getString(R.string.state_ready)
    val manager = WifiDirectManager.controller.manager()
    manager.requestPeers(context)

    progressDialog?.let {
      if (it.isShowing) {
        it.dismiss()
      }
    }

    if (manager.isSearching()) {
      searchAnimator?.start()
    } else {
      searchAnimator?.cancel()
    }
  }

  /**
   * Extracts every entry of the zip under outPath, writing over existing files. Entries whose
   * parent folder is named ".pdf" are saved by file name into PDF_DOC_DIR instead. It returns true
   * on success and throws on any error, including a path check failure.
   */
  fun unPackageNotes(filePath: String, outPath: String): Boolean {

    val sourceFile = File(filePath)
    var isNeedCreate: Boolean
    // Example: outPath "/a/notes" gives prefix "/a/notes/"; entry "n1/page" resolves to
    // "/a/notes/n1/page" and passes, while "../x" resolves to "/a/x" and raises an IOException
    // before anything is written.
    val baseDir = File("$outPath/").canonicalPath
    val basePrefix = if (baseDir.endsWith(File.separator)) baseDir else baseDir + File.separator
    val zipFile = ZipFile(sourceFile)
    try {
    val e = zipFile.entries()
    while (e.hasMoreElements()) {

      val zipEntry = e.nextElement() as ZipEntry
      val fileChild = zipEntry.name

      val file = File("$outPath/$fileChild")
      val entryPath = file.canonicalPath
      if (entryPath != baseDir && !entryPath.startsWith(basePrefix)) {
        throw java.io.IOException("Zip entry is outside of the target dir: $fileChild")
      }
      val inputStream = zipFile.getInputStream(zipEntry)
      try {
      val saveFile = if (".pdf" == file.parentFile?.name) {
        File("${PanelManager.PDF_DOC_DIR}/${file.name}")
      } else {
        file
      }

      // Missing parents are created first; directory entries only create the folder and skip the
      // copy step.
      if (!saveFile.exists()) {
        isNeedCreate = null != saveFile.parentFile && !saveFile.parentFile.exists()
        if (isNeedCreate) {
          saveFile.parentFile.mkdirs()
        }
        if (zipEntry.isDirectory) {
          saveFile.mkdirs()
          continue
        } else {
          saveFile.createNewFile()
        }
      }
      if (zipEntry.isDirectory) continue
      val fos = FileOutputStream(saveFile)
      try {
      // Copies in 1 MiB chunks until read returns -1; each stream is closed in its own finally
      // block, so a failed write still releases both streams.
      val buff = ByteArray(1048576)
      while (true) {
        val read = inputStream.read(buff)
        if (read == -1) break
        fos.write(buff, 0, read)
      }
      } finally {
      LogUtils.closeQuietly(fos)
      }
      } finally {
      LogUtils.closeQuietly(inputStream)
      }
    }
    } finally {
      zipFile.close()
    }

    return true
  }

  /**
   * Chooses where a received archive goes: the backup archive waits for the user's package choice,
   * a note whose target already exists asks to overwrite or rename, and anything else is unpacked
   * at once.
   */
  private fun receiveFile(fileInfo: FileInfo) {
    val zipPath = fileInfo.path()
    val rootPath = PanelManager.NOTE_FILE_DIR
    //接收到的是备份文件
    if (zipPath == "${WifiDirectManager.controller.manager().backupDir(context)}/$BACKUP_PATH") {
      Utils.runInUIThread {
        progressDialog?.let {
          it.showCover(true, true)
          // Clearing the listener before setting it drops the handler from any earlier archive.
          it.onBackupListener = null
          it.onBackupListener = object : ProgressDialog.OnBackupListener {
            override fun onBackupClick(isPackage: Boolean) {
              unZip(zipPath, PanelManager.NOTE_DIR, isPackage = isPackage)
            }
          }
        }
      }
      return
    }

    //是file还是文件夹
    val targetFile = File(fileInfo.targetPath())
    val targetFilePath = targetFile.absolutePath
    receiveNotePath = targetFilePath

    // Conflict case: the target exists and is a note path, so the user chooses between overwriting
    // in place or unpacking as a numbered copy.
    if (targetFile.exists() && PanelManager.isNotePath(fileInfo.targetPath())) { //是文件夹，且重名
      Utils.runInUIThread {
        progressDialog?.let {
          val name = NoteFileHelper.readInfo(targetFile.absolutePath)?.name ?: ""
          it.showCover(true, false, name)
          it.onReceivedListener = null
          it.onReceivedListener = object : ProgressDialog.OnReceivedListener {
            override fun onCoverClicked() {
              //覆盖存储，解压到原路径
              var tarPath = targetFile.parentFile?.absolutePath ?: rootPath
              unZip(zipPath, tarPath)
              progressDialog?.dismiss()
            }

            // Tries name_1, name_2 and so on until a path is free; if "Math_1" exists and "Math_2"
            // does not, it unpacks into "Math_2" and then moves the note out of it.
            override fun onRenameClicked() {
              //重命名,在已有名称后增加自增的数字
              var count = 0
              var tarPath = targetFile.parentFile?.absolutePath ?: rootPath
              while (true) {
                tarPath = File(targetFile.parentFile?.absolutePath ?: rootPath, "${name}_${++count}").absolutePath
                if (!File(tarPath).exists()) {
                  break
                }
              }
              //重命名后这个路径还不存在，需要提前创建才行
              File(tarPath).mkdirs()
              unZip(zipPath, tarPath, true)
              progressDialog?.dismiss()
            }
          }
        }
      }
    } else {
      FileUtils.checkAndCreateParent(targetFile)
      // Unpacks into the target's parent folder when it exists, or into the notes root otherwise.
      val noneFileInRoot = targetFile.parentFile
      var targetDir = rootPath
      if (noneFileInRoot != null && noneFileInRoot.exists()) {
        targetDir = noneFileInRoot.absolutePath
      }
      unZip(zipPath, targetDir)
    }
  }

  /**
   * Extracts on a background thread with the active PanelManager marked busy, through
   * FileUtils.unpackageNotes for backups or unPackageNotes otherwise. busy is reset on both the
   * success and the error path, and the archive is deleted in every case.
   */
  private fun unZip(zipPath: String, targetDir: String, moveNote: Boolean = false, isPackage: Boolean = false) {
    Utils.runInNewThread(100) {
      val panelManager = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
      try {
        panelManager.busy = true
        if (isPackage)
          FileUtils.unpackageNotes(zipPath, targetDir)
        else {
          unPackageNotes(zipPath, targetDir)
          // Rename flow: the note lands inside the numbered folder, is moved up into that folder's
          // parent, and gets its PDF copied to the moved note's pdfPath. receiveNotePath then
          // follows the moved copy.
          if (moveNote) {
            val targetDirFile = File(targetDir)
            val targetPath = File(targetDir, File(receiveNotePath).name).absolutePath
            targetDirFile.parentFile?.let {
              val moveTargetPath = NoteFileHelper.moveNote(panelManager, targetPath, it.absolutePath)
              val pdfPath = NoteFileHelper.readInfo(receiveNotePath)!!.pdfPath
              if (pdfPath != null && pdfPath != "") {
                FileUtils.copyFile(File(pdfPath), File(NoteFileHelper.readInfo(moveTargetPath)!!.pdfPath))
              }
              receiveNotePath = moveTargetPath
              targetDirFile.delete()
            }
          }
        }
        showToast(R.string.success)
        panelManager.busy = false
        Utils.runInUIThread {
          // A new or renamed note asks before opening; a note that replaced the one already open
          // is reloaded directly.
          if (moveNote || panelManager.notePath != receiveNotePath) {
            //弹框是否要浏览新加的笔记
            if (PanelManager.isNotePath(receiveNotePath)) {
              val dialog = MessageDialog(activity)
              val name = NoteFileHelper.readInfo(receiveNotePath)!!.name
              dialog.setMessage(context.getString(R.string.trans_open_hint) + "\n($name)")
              dialog.setButtonLeftOnClickListener(R.string.cancel) {
                dialog.dismiss()
              }
              dialog.setButtonRightOnClickListener(R.string.trans_open) {
                dialog.dismiss()
                openNote(moveNote, panelManager)
              }
              dialog.show()
              progressDialog?.dismiss()
            }
          } else {
            openNote(moveNote, panelManager)
          }
        }
      } catch (e: Exception) {
        showToast(R.string.failed)
        XLog.error("UnZipFolder error", e)
        panelManager.busy = false
      } finally {
        File(zipPath).delete()
      }
    }
  }

  /**
   * Opens receiveNotePath only when it is a note path and the owning activity is a PadActivity,
   * using restoreNote for moved notes and doRestoreNote otherwise.
   */
  private fun openNote(moveNote: Boolean, manager: PanelManager) {
    if (PanelManager.isNotePath(receiveNotePath)) {
      val padActivity = activity
      if (padActivity is PadActivity) {
        if (moveNote) {
          restoreNote(padActivity, manager, receiveNotePath)
        } else {
          doRestoreNote(padActivity, manager, receiveNotePath)
        }
      }
    }
  }

  /**
   * Zips the note folder and its resource folder to backupDir/<note name>.np, reporting progress
   * as the bytes zipped so far against the folders' total size. It sends only when zipping
   * succeeds.
   */
  private fun zipAndSend(noteInfo: NoteInfo, ignorePdf: Boolean = false) {
    val noteName = noteInfo.name
    val zipPath = "${WifiDirectManager.controller.manager().backupDir(context)}/$noteName.np"
    XLog.dbg("zipPath = $zipPath")

    Utils.runInUIThread {
      findViewById<RelativeLayout>(R.id.rl_send_progress).show()
      findViewById<TextView>(R.id.tv_send_progress).text = context.getString(R.string.trans_packing)
      progressDialog?.setProgress(context.getString(R.string.trans_packing))
    }

    val paths = arrayListOf(File(notePath), File(noteInfo.resWithDir))
    var all = 0L
    paths.forEach {
      all += FileUtils.getTotalSizeOfFilesInDir(it)
    }
    var curr = 0L
    // Progress example: with all = 2000 bytes, zipping a 500-byte file after nothing else gives
    // 500 * 100 / 2000 = 25%.
    if (TransUtils.zipFolder(context, zipPath, paths, object : TransUtils.ZipListener {
        override fun zipFile(file: File) {
          curr += file.length()
          val progress = (curr * 100 / all).toInt()
          Utils.runInUIThread {
            val op = "${context.getString(R.string.trans_packing)}: ($progress%)"
            XLog.dbg("wifi_direct: $op")
            findViewById<TextView>(R.id.tv_send_progress).text = op
            progressDialog?.setProgress(op)
          }
        }

        override fun zipPdf(file: File): Boolean {
          if (ignorePdf) {
            curr += file.length()
          }
          return ignorePdf
        }
      })) {
      WifiDirectManager.controller.manager().sendNote(zipPath, notePath)
    }
  }

  /**
   * Both overloads cancel the previous toast on the UI thread, so rapid messages replace each
   * other instead of queueing.
   */
  private fun showToast(msg: String) {
    Utils.runInUIThread {
      toast?.cancel()
      toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
      toast?.show()
    }
  }

  private fun showToast(msg: Int) {
    Utils.runInUIThread {
      val str = context.getString(msg)
      toast?.cancel()
      toast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
      toast?.show()
    }
  }

}
