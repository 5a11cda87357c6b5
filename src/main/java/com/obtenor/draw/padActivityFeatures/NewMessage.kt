/*
 * Fetches news items for the active panel's user on a worker thread and shows each eligible one as
 * a WindowHeadToast on the UI thread. An item is skipped if its id is already in
 * NoteBaseActivity.newsIds. When it falls outside its start/end window or names a different brand
 * or model, its id is recorded with addNewData so it is never checked again. Items filtered by VIP
 * role are skipped without being recorded. Before an item is shown, the worker waits until
 * activity.mShowing is true, then records the id, posts the toast and pauses five seconds before
 * the next item.
 */
package com.obtenor.draw.padActivityFeatures

import android.os.Build
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.WindowHeadToast
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class NewMessage(val activity: PadActivity) {

    /**
     * All the sleeping below happens on the thread started by Utils.runInNewThread, never on the
     * UI thread.
     */
    fun handleNews() {
        Utils.runInNewThread(5 * 60 * 1000) {
            BaseActivity.getActivatedPanelManager()?.panelUserManager?.getNews { data ->
                data ?: return@getNews

                // Reloads the stored ids so the duplicate check below sees items shown in earlier
                // runs.
                NoteBaseActivity.restoreNewsData()

                val currentTime = Utils.currentTime()
                val news = data.news
                for (n in news) {
                    var skip = false
                    for (it in NoteBaseActivity.newsIds.recores) {
                        if (n.id == it.id) {
                            XLog.dbg("already show ${n.id}")
                            skip = true
                            break
                        }
                    }

                    if (skip) continue

                    val startTime = Utils.stringToDate(n.start)
                    val endTime = Utils.stringToDate(n.end)

                    // Both bounds are inclusive. For example, with a window of 10:00 to 12:00, an
                    // item is still shown at exactly 12:00, but at 12:01 currentTime > endTime, so
                    // it is recorded and dropped for good.
                    if (currentTime < startTime.time || currentTime > endTime.time) {
                        XLog.dbg("out ot time")
                        NoteBaseActivity.addNewData(n.id)
                        continue
                    }

                    // A null or empty brand matches any device; otherwise it must equal
                    // Build.BRAND exactly. The model check below follows the same rule.
                    if (!n.brand.isNullOrEmpty() && Build.BRAND != n.brand) {
                        NoteBaseActivity.addNewData(n.id)
                        continue
                    }

                    if (!n.model.isNullOrEmpty() && Build.MODEL != n.model) {
                        NoteBaseActivity.addNewData(n.id)
                        continue
                    }

                    val pm = BaseActivity.getActivatedPanelManager()!!
                    val isVipUser = pm.isVipUser
                    // Role 1 is shown only to non-VIP users and role 2 only to VIP users; any
                    // other role reaches everyone. These skips are not recorded, so the item is
                    // tested again on a later fetch.
                    if (BaseActivity.getActivatedPanelManager()!!.isVipUser && n.role == 1) {
                        continue
                    }

                    if (!BaseActivity.getActivatedPanelManager()!!.isVipUser && n.role == 2) {
                        continue
                    }

                    // Wait until the activity is shown before displaying the message
                    while (!activity.mShowing) {
                        // Polls once a minute and has no other way out, so the thread stays here
                        // until the activity reports it is showing.
                        Thread.sleep(60000)
                    }

                    // The id is recorded before the toast is posted, so the item counts as shown
                    // as soon as it reaches this point.
                    NoteBaseActivity.addNewData(n.id)

                    Utils.runInUIThread {
                        val toast = WindowHeadToast(activity)
                        // For a VIP user a non-empty message2 replaces message. isVipUser was read
                        // before the waiting loop, so it reflects the status at that earlier
                        // moment.
                        var text = n.message;
                        n.message2?.let {
                            if (it.isNotEmpty() && isVipUser) {
                                text = it
                            }
                        }
                        toast.showToast(
                                n.title,
                                text, n.keep, n.uri, n.id.toString())
                    }

                    // Spaces consecutive toasts five seconds apart.
                    Thread.sleep(5000)
                }
            }
        }
    }
}
