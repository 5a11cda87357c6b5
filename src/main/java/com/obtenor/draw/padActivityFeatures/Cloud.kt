/*
 * Bridges the pad activity and NoteSyncHelper's cloud sync: it throttles per-note update checks,
 * asks through a blocking dialog whether to pull a newer cloud copy, starts background
 * auto-uploads, and updates the sync icon and guide bubble. The checking thread registers a
 * pending flag, waits on syncNoteCheckSem, and is freed either by the dialog's dismissal or by
 * waitUpdateDialog, whichever flips the flag first.
 */
package com.obtenor.draw.padActivityFeatures

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.britefen.net.HuaweiAuthHelper
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.cancelCloudSyncAnmation
import com.obtenor.draw.views.MessageDialog
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils.currentTime
import com.obtenor.paint.utils.Utils.isNetworkConnected
import com.obtenor.paint.utils.Utils.runInNewThread
import com.obtenor.paint.utils.Utils.runInUIThread
import com.obtenor.paint.utils.Utils.sleep
import com.obtenor.paint.utils.XLog.dbg
import com.xujiaji.happybubble.BubbleDialog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

class Cloud(val activity: PadActivity) {
    /**
     * Starts with no permits, so acquire in hasUpdate blocks until a dismissed dialog or
     * waitUpdateDialog releases one.
     */
    private val syncNoteCheckSem = Semaphore(0)
    private val pendingDialogs = ConcurrentHashMap.newKeySet<AtomicBoolean>()
    private val syncNoteCheckHandle = object : NoteSyncHelper.SyncCheckHandle {
        // Shows one confirmation dialog per open panel whose note path equals path and blocks on
        // each until it closes; returns update if Update was pressed on any of them, otherwise
        // nothing, also when no panel matches.
        override fun hasUpdate(path: String): NoteSyncHelper.CheckResult {
            var binder = NoteSyncHelper.CheckResult.nothing

            for (panelManager in BaseActivity.getPanelManagers())
                if (panelManager.notePath == path) {
                    val pending = AtomicBoolean(true)
                    pendingDialogs.add(pending)
                    runInUIThread {
                        val dialog = MessageDialog(activity)
                        dialog.setTitle(panelManager.noteName)
                        dialog.setMessage(R.string.confirm_update_note_from_cloud)
                        dialog.setOnDismissListener {
                            // Only the first of dismissal or waitUpdateDialog to flip the flag
                            // releases, so one dialog never adds two permits.
                            if (pending.compareAndSet(true, false)) syncNoteCheckSem.release()
                        }
                        dialog.setButtonLeftOnClickListener(R.string.cancel) { dialog.dismiss() }
                        dialog.setButtonRightOnClickListener(R.string.update) {
                            binder = NoteSyncHelper.CheckResult.update
                            dialog.dismiss()
                        }
                        dialog.show()
                    }
                    // blocks until the dialog has been dismissed
                    syncNoteCheckSem.acquire()
                    pendingDialogs.remove(pending)
                }
            return binder
        }

        override fun onEnd(path: String) {}
    }

    fun checkCloudHasNew(manager: PanelManager, path: String) {
        // The lock is held across checkForUpdate, including any dialog wait, so checks run one at
        // a time.
        synchronized(activity.cloudCheckNotes) {
            if (path == manager.notePath) {

                if (activity.cloudCheckNotes.containsKey(path)) {
                    val lastCheckTime = activity.cloudCheckNotes.getOrDefault(path, 0L)
                    // With an interval of 60000 ms and the last check at 1000, a call at 30000
                    // gives 29000 < 60000 and returns without checking.
                    if (currentTime() - lastCheckTime < activity.checkCloudIntervalTime)
                        return
                }
                val result = NoteSyncHelper.checkForUpdate(
                    manager,
                    manager.notePath,
                    syncNoteCheckHandle
                )
                activity.cloudCheckNotes[path] = currentTime()
                dbg("check result: $result")
            }
        }
    }

    /**
     * Uploads in the background only for a signed-in user with auto sync on and a connected
     * network.
     */
    fun onCloudAutoUpload(manager: PanelManager, notePath: String) {
        val userData = NoteBaseActivity.mUserData
        if (userData != null && userData.isAutoSyncNote && isNetworkConnected(activity))
            manager.noteInfo.run {
                dbg("auto sync: $usn, $lastSyncUSN")
                // Needs a gap of at least two: usn 5 with lastSyncUSN 3 uploads, usn 4 with 3 does
                // not.
                if (usn - lastSyncUSN > 1) {
                    runInNewThread {
                        if (NoteSyncHelper.isSyncRequired(
                                manager,
                                NoteSyncHelper.currentAuthHelper(),
                                manager.notePath
                            )
                        )
                            // Polls 11 times, sleeping 10 s on each pass where a sync is running,
                            // so the wait tops out near 110 s.
                            for (i in 0..10) {
                                if (NoteSyncHelper.isSyncing()) sleep(1000L * 10)
                            }
                        // Runs whatever isSyncRequired returned: up to 4 attempts, 5 s apart after
                        // each failure, stopping at the first success.
                        for (i in 0..3)
                            if (!NoteSyncHelper.syncNote(
                                    manager, activity.syncNoteConflictHandle, NoteSyncHelper.SyncMode.upload
                                )
                            )
                                sleep(1000L * 5)
                            else return@runInNewThread
                    }
                }
            }
    }

    fun onCloudSyncEnd(success: Boolean, needUpdate: Boolean) {
        if (!success) {
            val authHelper = NoteSyncHelper.currentAuthHelper()
            var relogin = authHelper is HuaweiAuthHelper
            if (relogin && (authHelper as HuaweiAuthHelper).getAuthToken() != null) {
                // A HuaweiAuthHelper whose token is null or empty triggers a new login; other
                // helpers only get the toast.
                relogin = authHelper.getAuthToken().isNullOrEmpty()
            }

            if (relogin)
                HuaweiAuthHelper.login(activity, authHelper as HuaweiAuthHelper)

            activity.showToast(R.string.cloud_sync_failed)
        }

        runInUIThread {
            cancelCloudSyncAnmation(activity)

            activity.cloudSyncRichPath?.let { richPath ->
                runInUIThread(200) {
                    // After 200 ms the icon takes a success or failure color, and 90 s later
                    // returns to cloudSyncNormalColor.
                    if (success) richPath.setFillColor(-0xff37ad)
                    else richPath.setFillColor(-0xe8bc)
                    runInUIThread(1000 * 90) {
                        richPath.setFillColor(activity.cloudSyncNormalColor)
                    }
                }
            }
        }
    }

    fun onCloudSyncLogin() {
        runInUIThread {
            activity.cloudSyncView?.visibility = View.VISIBLE
            val sf = activity.sharedPreferences
            var showedGuideTimes = sf.getInt("guide_cloud", 0)
            // The guide bubble shows only while the stored count is below 1, one second later,
            // anchored under the sync icon.
            if (showedGuideTimes < 1) {
                runInUIThread(1000) {
                    BubbleDialog(activity).run {
                        val v = TextView(activity).apply {
                            setTextColor(Color.BLACK)
                            setText(R.string.cloud_guid)
                        }
                        setBubbleContentView(v)
                        setClickedView(activity.cloudSyncView!!)

                        setPosition(BubbleDialog.Position.BOTTOM)
                        show()
                    }
                    ++showedGuideTimes
                    with(sf.edit()) {
                        putInt("guide_cloud", showedGuideTimes)
                        // commit writes synchronously, so the count is saved before the next login
                        // check reads it.
                        commit()
                    }
                }
            }
        }
    }

    fun onCloudSyncLogout() {
        runInUIThread {
            activity.cloudSyncView?.visibility = View.GONE
        }
    }

    /**
     * Frees waiting hasUpdate threads without closing their dialogs, one permit per still-pending
     * flag; a later dismissal of those dialogs releases nothing more.
     */
    fun waitUpdateDialog() {
        syncNoteCheckSem.run {
            for (pending in pendingDialogs)
                if (pending.compareAndSet(true, false)) release()
        }
    }
}
