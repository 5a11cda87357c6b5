/*
 * Drives the note screen's side menu and supplies static helpers for drops onto a drawing panel,
 * for loading shop data and for host lookups. updateUserName reads the shared companion property
 * shopInfos, which getShopInfosCallback fills from a network response. As a result, the shop entry
 * can only appear after that response has been parsed. Dropped content passes through
 * handleDragEvent, which forwards images, text and PDFs to insert helpers. The background tasks
 * insertImageTask and importPdfTask clear the PanelManager busy flag when they finish.
 */
package com.obtenor.draw.activity

import android.annotation.SuppressLint
import android.content.ClipDescription
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.gson.ShopInfos
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.DragPassData
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.misc.GiftChecker
import com.obtenor.paint.io.StartupTasks
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.network.UserServiceImpl
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.qiniu.android.dns.DnsManager
import com.qiniu.android.dns.Domain
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Collections
import java.util.Locale
import java.util.Random

/**
 * Open base activity that adds side-menu refreshing and drag-and-drop handling on top of
 * BaseActivity.
 */
open class NoteBaseActivity : BaseActivity() {
    /**
     * Root view of the side menu, used to find the VIP, trial and shop views; while it is null,
     * updateUserName does nothing.
     */
    private var leftMenulayout: View? = null
    /**
     * Label for the account name; when it is null, only the name step is skipped and the VIP,
     * trial and shop parts are still refreshed.
     */
    private var tvUserName: TextView? = null

    @SuppressLint("ResourceAsColor")
    protected fun updateUserName() {
        // Menu views are only updated while the side menu is open, so a closed menu keeps whatever
        // it showed last.
        if (!isSideMenuOpen) {
            return
        }

        val nonNullLayout = leftMenulayout ?: return
        // Without an activated panel there is no account state to show, so the whole refresh is
        // skipped.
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
                var userName = panelManager.panelUserManager.userName

                // when userName is empty, try to use mobile
                if (userName == null || userName.isEmpty()) {
                    userName = panelManager.panelUserManager.mobile
                }

                // when userName and mobile are empty, try to use email
                if (userName == null || userName.isEmpty()) {
                    userName = panelManager.panelUserManager.email
                }

                // If the name, mobile and email are all empty, the email value is shown as it is,
                // which may be empty or null.
                it.text = userName
            } else {
                it.text = getString(R.string.login_or_register)
            }
        }

        // VIP users get the VIP mark, the theme-coloured signature text, and no upgrade or trial
        // rows.
        if (panelManager.isVipUser) {
            upgradeVip.hide()
            logo.setVectorDrawable(R.drawable.ic_vip_mark)
            text1.setText(R.string.signature_vip_or_not)
            text1.setTextColor(SkinManager.getThemeColor(this))
            un.setVectorDrawable(R.drawable.ic_vip_detail_info)
            trialInfo.hide()
            // Only VIP users get this click handler on the introduction area; this method does not
            // set one for other users.
            layout1.setOnClickListener { v -> this.onVipInfoClicked(this, v) }
        } else {
            upgradeVip.show()
            logo.setVectorDrawable(R.drawable.ic_not_vip)
            un.setVectorDrawable(R.drawable.ic_next_step)
            text1.setText(R.string.not_vip)
            text1.setTextColor(resources.getColor(R.color.bind_text))

            // Non-VIP users always see the trial row, which says either that a trial is running or
            // that it has expired.
            trialInfo.show()
            // A missing trial text view ends the refresh here, so checkReceived and the shop
            // section are skipped too.
            val width = nonNullLayout.findViewById<TextView>(R.id.trial_textview) ?: return
            val trialDays = StartupTasks.getTrialDays(this)
            // Example: if pro features are usable and getTrialDays returns 5, trial_hint is
            // formatted with 5, that text replaces not_vip in the VIP info line, and the logo
            // switches to the VIP mark.
            if (panelManager.canUseProFeature() && trialDays > 0) {
                var value: String = resources.getString(R.string.trial_hint)
                value = java.lang.String.format(value, trialDays);
                text1.text = value

                un.setVectorDrawable(R.drawable.ic_next_step)
                logo.setVectorDrawable(R.drawable.ic_vip_mark)

                if (GiftChecker.isGiftAvailable(this)) {
                    // The gift line is prepended only to the trial row's copy of the text; the VIP
                    // info line keeps just the formatted trial hint.
                    value = resources.getString(R.string.in_huawei_gift) + "\n" + value
                }

                width.text = value
            } else {
                // When the trial has expired or pro features are unusable, the VIP info line keeps
                // the not_vip text set above.
                width.setText(R.string.trial_expired);
            }
        }

        // Runs for both VIP and non-VIP users, as long as the early return above was not taken.
        checkReceived()

        val shopLayout = nonNullLayout.findViewById<ViewGroup>(R.id.shop_layout)
        // The link is empty when no shop data has been loaded yet or when the data has no QR
        // image.
        val shopLink: String = if (shopInfos?.qrImage != null) shopInfos!!.qrImage else ""
        // All four conditions must hold for the shop entry to show. The random check gives a
        // throttled chance: with showDer 4, only refreshes where the random int is divisible by 4
        // pass. The device brand is compared with the listed brands case-insensitively.
        var brand: Boolean = shopInfos != null && shopInfos!!.show
                && Random().nextInt() % shopInfos!!.showDer == 0
                && shopInfos!!.brands.any { it.lowercase(Locale.getDefault()) == Build.BRAND.lowercase(Locale.getDefault()) }
        if (brand && shopInfos != null) {
            // Even for a matching brand, the shop entry appears only with a non-empty QR link and
            // a Chinese interface; otherwise it is hidden.
            if (shopLink.isNotEmpty() && PanelUtils.isChinese) {
                // A fresh QR layout is inflated on each refresh and handed to the click handler
                // below.
                val qrLayout = layoutInflater.inflate(R.layout.shop_qr, null) as ViewGroup
                shopLayout.show()
                val shopText = nonNullLayout.findViewById<TextView>(R.id.shop_text)
                shopInfos?.let {
                    // A "New" marker in the app colour appears when the server's lastShop is
                    // greater than the saved guide_last_shop value. Example: lastShop 3 with 2
                    // saved shows "New"; with 3 saved, it shows the plain label.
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
                // The click handler receives the QR layout, the link and the shop views, so it can
                // build its dialog and update the label.
                shopLayout.setOnClickListener {
                    this.onShopLayoutClicked(
                        this,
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
     * Moves the work off the calling thread with Utils.runInNewThread; saveNoteUserDataCallback
     * receives that helper's argument o.
     */
    open fun saveNoteUserDataToFile(data: NoteUserData) {
        Utils.runInNewThread { o: Any? ->
            this.saveNoteUserDataCallback(o)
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

    companion object {
        /**
         * Shop configuration shared by all instances. It stays null until getShopInfosCallback
         * parses a response, and updateUserName hides the shop entry while it is null.
         */
        var shopInfos: ShopInfos? = null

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
                // Copying is requested only for drags from outside this app: when dragFromMySelf
                // is true, false is passed whatever copy is.
                target.insertImage(path.element, !dragFromMySelf.element && copy, true, x, y)
            } catch (e: Exception) {
            } finally {
                // Clearing busy in finally means a failed insert, whose exception is caught and
                // dropped above, still frees the panel.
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
            // The default target is the folder of the current note, or NOTE_DIR when the note path
            // has no parent; a non-null dir argument overrides both.
            val parent = File(target.notePath).parent
                ?: PanelManager.NOTE_DIR
            val destDir = dir ?: parent
            val destPath = target.noteFileManager.copyToDir(
                path.element, destDir,
                false
            )
            // The import runs only when the copy produced a destination path and the caller asked
            // for an import.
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
            // Before any drop, succ reports whether the clip type is one this listener accepts.
            // For example, a drag-started event carrying text/plain returns true, so the panel
            // keeps receiving events for that drag.
            var succ = false
            val action = event.action
            // Clips whose label contains this marker are accepted whatever their MIME types are.
            val sync_sign_string = "windowscast"
            val clipData = event.clipData
            val description = event.clipDescription
            if (description != null) {
                var label: String = "";
                val d0 = description.label
                if (d0 != null) label = d0.toString()
                val contains_sync =
                    label.contains(sync_sign_string)
                succ = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) or
                        description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) or
                        description.hasMimeType("application/pdf") or
                        description.hasMimeType("image/*") or
                        contains_sync

                when (action) {
                    DragEvent.ACTION_DROP -> {
                        // A DragPassData local state marks a drag of selected materials that
                        // started from a panel in this app.
                        var dragPassData = event.localState
                        if (dragPassData is DragPassData) {
                            val data = dragPassData
                            if (data.isValid) {
                                val srcPanel = data.panelManager
                                val selection = srcPanel.selectionManager
                                // When materials are dropped back on their own panel inside the
                                // selection bounds widened by 20 dp, false is returned. That early
                                // return also skips the unsupported-item toast at the end.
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
                                // A snapshot of the source selection is added to the target at the
                                // drop point, together with the source selection rect; the drop is
                                // then reported as handled.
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
                            // At most 8 items are processed. The last argument is true only when
                            // exactly one item is being inserted.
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

                        if (clipData != null) {
                            // Only the first MIME type of the description decides how every item
                            // in the clip is handled.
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

                                        // Image items were already inserted by the marker branch
                                        // above, so they are skipped here for marked clips.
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
                                            val uri = item.uri
                                            if (uri != null) {
                                                // Unlike the other branches, this assigns succ
                                                // rather than only setting it to true. The last PDF
                                                // item's result therefore decides, and a failed PDF
                                                // clears any earlier success.
                                                succ =
                                                    insertPdfByDrag(target, uri, event, null, true)
                                            }
                                        }
                                    }
                                }
                            }
                            // The limit hint appears after the first 8 items have been processed,
                            // whenever the clip had more.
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

            // Any drop that inserted nothing, including a drop with no clip description, ends with
            // the unsupported-item toast.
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
         * Requests shop data from the user service with the observer below. The argument o comes
         * from the caller and is not read.
         */
        private fun getShopInfosCallback(context: Context, o: Any?) {
            UserServiceImpl.getUserService(context, "")
                .shopInfos()
                .x(Schedulers.b())
                .a(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(responseBody: ResponseBody) {
                        // The done flag is set before parsing, so it becomes true even when
                        // reading the body fails.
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
                        // A network failure also sets the done flag; shopInfos is left unchanged.
                        getShopInfosDone = true
                        XLog.error("shop list", e)
                    }

                    override fun onComplete() {
                    }
                })
        }

        /**
         * Resolves a hostname through the given DnsManager and returns the addresses as a mutable
         * list in the order they were returned.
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
                // Both an IOException from the query and a null result surface as
                // UnknownHostException, so callers handle a single failure type.
                throw UnknownHostException(e.message)
            }
            if (records == null) {
                throw UnknownHostException("$hostname resolve failed.")
            }
            val ads = ArrayList<InetAddress>()
            Collections.addAll(ads, *records)
            return ads
        }
    }
}
