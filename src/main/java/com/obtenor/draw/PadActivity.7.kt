package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.padActivityFeatures.HvToolbar
import com.obtenor.draw.padActivityFeatures.NewMessage
import com.obtenor.draw.padActivityFeatures.Play
import com.obtenor.draw.pay.HuaweiPay
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.widget.AppWidget
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.startup.StartupTasks
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.zhouyou.view.seekbar.SignSeekBar

@SuppressLint("ClickableViewAccessibility")
@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
class PadActivity : NoteBaseActivity() {
    /**
     * ROOT_DIR is a getter, so each read asks PanelManager again rather than caching the
     * directory.
     */
    companion object {
        var mBucket: String = ""
        val defaultPenColorPickerSpanCount = 6
        var showTextCollection = false

        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        catalog,
    }

    private var mWifiReceiver: WifiLoginReceiver? = null
    var mRoot: ViewGroup? = null

    /**
     * These defaults hold only until someStuff() replaces them with the real display size.
     */
    private var mScreenWidth = 1920
    private var mScreenHeight = 1080

    private var penWidth = 0f
    private val play: Play = Play(this)
    private val newMessage: NewMessage = NewMessage(this)

    private fun showTextCollectionLayout(anchor: View) {
        val content = inflaterLayout(R.layout.text_collection_layout)
        val activity = this
        content.findViewById<SvgView>(R.id.add_to_penbox).setOnClickListener {
            activity.saveToolToPenBox(ToolsInfo.ToolsType.TYPE_TEXT)
        }

        DialogUtils.showDialog(this, content, anchor, isHVToolbarVertical) { }
    }

    private fun someStuff() {
        val metric = DisplayMetrics()
        // getRealMetrics reports the full display, including areas covered by system bars.
        windowManager.defaultDisplay.getRealMetrics(metric)
        mScreenWidth = metric.widthPixels
        mScreenHeight = metric.heightPixels

        val activity = this
        Utils.runInNewThread(20000) {
            val p = getActivatedPanelManager()
            if (p != null) {
                // The "guide_vip" preference is a small state: 1 is stored once for non-VIP users
                // who can still use pro features, 1 becomes 2 on VIP, and for users without pro
                // access 0, 1 or 4 lead to the hint, after which 1 becomes 4 and anything else
                // becomes 3. 2 and 3 never enter that branch again.
                if (!p.isVipUser && p.canUseProFeature()) {
                    if (!sharedPreferences.contains("guide_vip")) {
                        sharedPreferences.edit(commit = true) {
                            putInt("guide_vip", 1)
                        }
                    }
                } else if (!p.isVipUser && !p.canUseProFeature()) {
                    val guidVip = sharedPreferences.getInt("guide_vip", 0)
                    if (guidVip == 0 || guidVip == 1 || guidVip == 4) {
                        // Without pro access continuous pages fall back to auto-centre, and the
                        // hint explains why. The user data is saved before the hint is shown.
                        val continousPages = mUserData!!.isContinousPages()
                        if (continousPages) {
                            mUserData!!.setAutoCenter(true)
                            saveNoteUserData()
                            ActivityUtils.showGuidHint(activity, sharedPreferences, mRoot!!, R.string.disable_continous_pages_for_nonvip, 1, "continous_page_vip", 2000)
                        }
                        sharedPreferences.edit(commit = true) {
                            if (guidVip == 1) {
                                putInt("guide_vip", 4)
                            } else {
                                putInt("guide_vip", 3)
                            }
                        }
                    }
                } else if (p.isVipUser) {
                    val guidVip = sharedPreferences.getInt("guide_vip", 0)
                    if (guidVip == 1) {
                        sharedPreferences.edit(commit = true) {
                            putInt("guide_vip", 2)
                        }
                    }
                }
            }

            StartupTasks.checkActivity(activity)
            StartupTasks.checkManager(getActivatedPanelManager()!!)
        }

        Utils.runInNewThread(5000) {
            val p = getActivatedPanelManager()
            if (p != null && p.isVipUser) {
                checkHwModel()
            }
        }

        play.checkGooglePayOrder()

        Utils.runInNewThread(1000) {
            HuaweiPay.checkOrders(activity)
        }

        // Cleared after one run, so news is handled once per true value of checkNew.
        if (checkNew) {
            newMessage.handleNews()
            checkNew = false
        }

        // The push token and auto-init are set up only on the Huawei preload channel.
        if ("HUAWEI-PRELOAD" == PanelUtils.getPreloadChannel()) {
            Utils.runInNewThread(1000) {
                HmsInstanceId.getInstance(activity).getToken("your_app_id", "HCM");
                HmsMessaging.getInstance(activity).isAutoInitEnabled = true
            }
        }

        // Remind Xiaomi users in dark mode at most four times
        if (PanelUtils.isXiaomiDevice && resources.getColor(R.color.testMode, null) == Color.BLACK) {
            val cnt = sharedPreferences.getInt("xiaomi_dark_mode", 0)
            // The count is committed before the dialog is shown, so a dismissed or interrupted
            // dialog still counts toward the limit.
            if (cnt <= 3) {
                sharedPreferences.edit(commit = true) {
                    putInt("xiaomi_dark_mode", cnt + 1)
                }
                Utils.runInUIThread {
                    DialogUtils.showMessageDialog(activity, null, R.string.xiaomi_dark_mode, cancelable = false, onDismissListener = { })
                }
            }
        }
    }

    private fun updateHVToolbar() {
        hvToolbarUtils.updateHVToolbar()
    }

    private fun triggerHVToolbar() {
        hvToolbarUtils.triggerHVToolbar()
    }

    private fun unregisterReceiverForSign() {
        XLog.dbg("@unregister netwrok@")
        if (mWifiReceiver != null) {
            val activity = this
            // When a root view exists, the unregistration is posted to run on the UI thread.
            mRoot?.run { post { unregisterReceiverForSignLocked(activity) } } ?: synchronized(mRoot!!) {
                try {
                    unregisterReceiver(mWifiReceiver)
                } catch (_: Exception) {
                }
                mWifiReceiver = null
            }
        }
    }

    private fun unregisterReceiverForSignLocked(activity: PadActivity) {
        // Locking on mRoot serialises this with other code that locks the same view. The receiver
        // is read again here because it may have been cleared after the post was queued.
        synchronized(activity.mRoot!!) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that is ignored and the field is cleared anyway.
            try {
                activity.mWifiReceiver?.let {
                    activity.unregisterReceiver(it)
                }
            } catch (_: Exception) {
            }
            activity.mWifiReceiver = null
        }
    }

    private fun onEditNoteNameConfirmed(dialog: Dialog, editName: EditText, v: PadActivity, tvUpdateTitle: TextView, view: View) {
        dialog.dismiss()
        // The name is trimmed before it is shown, stored and passed to the tab manager.
        val name = editName.text.toString().trim()
        v.tvNoteName!!.text = name
        v.showLoading()
        getActivatedPanelManager()?.setNoteName(name)
        // The note list only needs refreshing when it is the visible page menu.
        if (v.pageMenuMode == PageMenuMode.notes) {
            v.notePageAdapater?.notifyDataSetChanged()
        }

        Utils.runInUIThread {
            tvUpdateTitle.visibility = View.GONE
            v.dismissLoading()
        }

        // Tells the home-screen widget to refresh so it shows the new note name.
        val intent = Intent(v, AppWidget::class.java)
        intent.action = "action_refresh"
        v.sendBroadcast(intent)
        TabManager.getInstance().editName()
    }

    private fun onEditNoteNameCancelled(dialog: Dialog, tvUpdateTitle: TextView, btnCancel: View) {
        dialog.dismiss()
        tvUpdateTitle.visibility = View.GONE
    }

    private fun onOpenNoteFailed(activity: PadActivity, obj: Any?) {
        Toast.makeText(activity, R.string.open_file_failed, Toast.LENGTH_SHORT).show()
    }

    private fun onOpenNotePasswordFailed(activity: PadActivity, obj: Any?) {
        Toast.makeText(activity, R.string.open_file_wrong_password, Toast.LENGTH_SHORT).show()
    }

    private fun onPasswordEmptyHint(activity: PadActivity, obj: Any?) {
        Toast.makeText(activity, R.string.password_deny_empty, Toast.LENGTH_SHORT).show()
    }

    private fun onPenWidthIncreased(activity: PadActivity, penWidthView: SvgView, view: View) {
        penWidth = activity.mPenWidthSeekBar?.progressFloat!!
        // Steps by 0.1, done in Double and narrowed back to Float, so 5.0 becomes about 5.1. A
        // width of 0 or above 20 is left unchanged, so 20.0 goes to 20.1 and further taps do
        // nothing.
        if (penWidth > 0f && penWidth <= 20f) penWidth = (penWidth + 0.1).toFloat()
        activity.setPenWidth(penWidth)
        penWidthView.invalidate()
        activity.mPenWidthSeekBar?.setProgress(penWidth)
        setPenWidthStrokeWidth(activity, penWidthView, penWidth)

        activity.savePenWidthViewSize(penWidthView, penWidth)
    }

    private fun onPenWidthDecreased(activity: PadActivity, penWidthView: SvgView, view: View) {
        penWidth = activity.mPenWidthSeekBar?.progressFloat!!
        // Same 0.1 step downward; only widths in (0, 20] are changed.
        if (penWidth > 0f && penWidth <= 20f) penWidth = (penWidth - 0.1).toFloat()
        activity.setPenWidth(penWidth)
        penWidthView.invalidate()
        activity.mPenWidthSeekBar?.setProgress(penWidth)
        setPenWidthStrokeWidth(activity, penWidthView, penWidth)

        activity.savePenWidthViewSize(penWidthView, penWidth)
    }

    private fun onPenWidthDialogDismissed(activity: PadActivity, di: DialogInterface) {
        activity.setPenWidthDialog(null)
    }

    private var mPenWidthSeekBar: SignSeekBar? = null

    private fun onTextSelectedModeChanged(activity: PadActivity, button: CompoundButton, isChecked: Boolean) {
        mUserData!!.setTextSelectedMode(isChecked)
        activity.saveNoteUserData()
    }

    private fun onSelectTypeChanged(activity: PadActivity, button: CompoundButton, isChecked: Boolean) {
        mUserData!!.setSelectType(if (isChecked) 1 else 0)
        XLog.dbg("isChecked: $isChecked, ${mUserData!!.getSelectType()}");
        activity.saveNoteUserData()
    }

    private fun onSelectToolClicked(activity: PadActivity, view: View) {
        activity.saveToolToPenBox(ToolsInfo.ToolsType.TYPE_SELECT)
    }

    private fun onRemoveToolClicked(activity: PadActivity, dialog: Dialog?, v: View) {
        activity.penBox?.removeTool()
        dialog?.dismiss()
    }

    var tvNoteName: TextView? = null

    private val hvToolbarUtils: HvToolbar = HvToolbar(this)

    private var widthPixels = 0

    private var heightPixels = 0

    private var lastUpdateNoteString: String? = null

    private fun updateNoteNameOnManager(p: PanelManager, activity: PadActivity, obj: Any?) {
        val notePath = p.notePath
        // A null or empty path leaves the stored path, the title and lastUpdateNoteString
        // untouched.
        if (!notePath.isNullOrEmpty()) {
            activity.lastUpdateNoteString = notePath
            // While a template is being edited, its path is not written into the note's user data.
            if (p.getWorkMode() != PanelManager.WorkMode.templateEditing) {
                mUserData!!.setPath(notePath)
                activity.saveNoteUserData()
            }

            activity.tvNoteName!!.text = p.noteName
        }
    }

    private fun updateNoteNameRefresh(activity: PadActivity, obj: Any?) {
        activity.refreshSettingsMenu()
    }

    private fun updateCornellButtonOnMaterials(p: PanelManager, v: SvgView, obj: Any?) {
        // The Cornell button is shown only in fixed-page mode, and only if at least one page uses
        // the Cornell background. The check compares by identity, and the loop stops at the first
        // match.
        if (p.isFixedPageMode) {
            val note = p.note
            val backgroundManager = p.backgroundManager
            var shown = false
            for (mid in p.materialRender.getPages()) {
                if (backgroundManager.getBackgroundAssist(note, mid) === BackgroundAssist.cornell) {
                    v.show()
                    shown = true
                    break
                }
            }
            if (!shown) v.hide()
        } else {
            v.hide()
        }
    }
}
