/*
 * Runs the screen where the user upgrades to pro, with three payment paths. The first is a WeChat
 * order that the server creates: its price and QR code are shown, and the server is polled once a
 * second until it reports pro. The second is a Google Play Billing in-app purchase: purchases
 * already owned or newly bought are reported through the companion updateService and then
 * consumed. The third is Huawei IAP: its price loads at creation, and its payment result comes
 * back through onActivityResult. onCreate wires the buttons and starts toPay and a Huawei order
 * check on background threads. The poll disposable, the QR bitmap and the billing client are
 * shared state that onDestroy releases.
 */
package com.obtenor.draw.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.iap.Iap
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.PayProActivity.Companion.UpdateServiceListener
import com.obtenor.draw.analytics.AnalyticsEvent
import com.obtenor.draw.pay.HuaweiPay
import com.obtenor.draw.pay.HuaweiPriceListener
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.utils.PopToast
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelUserManager
import com.obtenor.paint.gson.user.BaseResult
import com.obtenor.paint.gson.user.GooglePayOrder
import com.obtenor.paint.gson.user.PayProResult
import com.obtenor.paint.gson.user.StringResult
import com.obtenor.paint.io.ActionRouter
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.RSA
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.util.Date
import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PayProActivity : NoteBaseActivity() {

    /**
     * Only logged in onCreate; it stays 0 unless something outside this class sets it.
     */
    var packageId = 0
    var packageType = "month"

    private var mWechatQr: ImageView? = null
    private var tvPrice: TextView? = null
    private var mView: ViewGroup? = null
    /**
     * Set by toPay after a successful server order. The pay_wechat_local click reads it to open
     * the WeChat app. While it is null, that click does nothing.
     */
    private var wechatData: PayProResult.ResultBean.DataBean? = null

    internal var mPanelUserManager: PanelUserManager? = null
    internal var mPanelManager: PanelManager? = null

    /**
     * Owned by this activity. It is recycled before a new QR code replaces it and again in
     * onDestroy.
     */
    private var mWechatQrBitmap: Bitmap? = null
    /**
     * One-shot flag. When it is true, onResume checks Huawei orders once and then clears it.
     */
    private var checkHuaweiPay = false

    /**
     * Created by launchGooglePay. The purchase listener reads it to report purchases, and
     * onDestroy ends its connection off the main thread.
     */
    private var billingClient: BillingClient? = null

    /**
     * Receives the result of launchBillingFlow. It acts only when the response code is 0 (OK in
     * Play Billing) and the list is non-null, and it reports only the first purchase. It uses the
     * activated panel manager rather than mPanelManager. When the server reply arrives, it
     * finishes the activity and shows a toast if the report failed. If the client or the panel
     * manager is null, nothing happens and the screen stays open.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
        XLog.dbg("purchases updated: ${billingResult.responseCode}, ${list?.size}")
        if (billingResult.responseCode == 0 && list != null) {
            val purchase = list.firstOrNull()
            if (purchase != null) {
                XLog.dbg("accountIdentifiers: ${purchase.accountIdentifiers}")
                XLog.dbg("developerPayload: ${purchase.developerPayload}")
                XLog.dbg("isAcknowledged: ${purchase.isAcknowledged}")
                XLog.dbg("isAutoRenewing: ${purchase.isAutoRenewing}")
                XLog.dbg("orderId: ${purchase.orderId}")
                XLog.dbg("packageName: ${purchase.packageName}")
                XLog.dbg("sig: ${purchase.signature}")
                // Copied into a local so it smart-casts to non-null for the call below.
                val client = billingClient
                if (client != null) {
                    val pm = BaseActivity.getActivatedPanelManager()
                    if (pm != null) {
                        Companion.updateService(client, this, pm, purchase.orderId, purchase.purchaseTime,
                                purchase.purchaseState, purchase.purchaseToken, object : UpdateServiceListener {
                            override fun updated(success: Boolean) {
                                if (!success) {
                                    showToast(R.string.pay_failed)
                                }
                                finish()
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Builds the billing client on a new thread, stores it in billingClient and connects. Once
     * setup succeeds, it reports every owned purchase in the PURCHASED state. If any purchase is
     * owned, it stops there. Otherwise it queries the "vip" SKU and launches a billing flow for
     * each detail returned. The result of that flow arrives in purchasesUpdatedListener.
     */
    private fun launchGooglePay() {
        Utils.runInNewThread {
            val thiz = this
            var bc: BillingClient? = BillingClient.newBuilder(thiz).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
            billingClient = bc
            bc!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    XLog.dbg("billing ${result.responseCode}")
                    if (result.responseCode == 0) {
                        // Stops the WeChat status poll once Play Billing connects, so that poll
                        // cannot also upgrade and finish the activity.
                        stopCheckStatus()
                        // 已经购买过
                        val pr: Purchase.PurchasesResult? = bc!!.queryPurchases("inapp")
                        pr?.let {
                            val size = pr.purchasesList?.size
                            XLog.dbg("size: $size")
                            pr.purchasesList?.forEach { r ->
                                val rs = "r: ${r.purchaseState} 2"
                                XLog.dbg(rs)
                                // State 1 is PURCHASED in Play Billing. Pending purchases are
                                // skipped here but still count in the non-empty check below. For
                                // example, a single pending purchase is not reported and no new
                                // flow is launched.
                                if (r.purchaseState == 1) {
                                    // 未消耗掉
                                    Companion.updateService(bc!!, thiz, mPanelManager!!,
                                            r.orderId, r.purchaseTime, r.purchaseState, r.purchaseToken, object : UpdateServiceListener {
                                        override fun updated(success: Boolean) {
                                            if (!success) {
                                                showToast(R.string.pay_failed)
                                            }
                                            finish()
                                        }
                                    })
                                }
                            }
                            // Any owned purchase, in any state, stops the method before the SKU
                            // query.
                            if (pr.purchasesList!!.isNotEmpty()) {
                                return
                            }
                        }
                        // 没有购买则请购买
                        val skuList = ArrayList<String>()
                        skuList.add("vip")
                        val skuDetailsParams = SkuDetailsParams.newBuilder()
                                .setSkusList(skuList)
                                .setType("inapp").build()
                        bc!!.querySkuDetailsAsync(skuDetailsParams) { br, skuDetailsList ->
                            XLog.dbg("result: ${br.responseCode}, ${br.debugMessage}")
                            if (skuDetailsList != null) {
                                // A billing flow is launched for each returned SKU detail. With
                                // the single "vip" SKU, that means one flow.
                                for (sku in skuDetailsList) {
                                    val s = "sku: ${sku.price}, ${sku.sku}"
                                    XLog.dbg(s)
                                    val flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(sku)
                                            .build()
                                    val responseCode = bc!!.launchBillingFlow(thiz, flowParams).responseCode
                                    XLog.dbg("code: $responseCode")
                                }
                            }
                        }
                    } else {
                        // A failed setup shows the raw response code.
                        showToast("Error: ${result.responseCode}")
                    }
                }

                override fun onBillingServiceDisconnected() {
                    XLog.dbg("billing disconnect")
                    // Clears only the captured local reference. The billingClient field still
                    // holds the client, so onDestroy still ends its connection.
                    bc.let { bc = null }
                }

            })
        }
    }

    /**
     * Set by the one-second WeChat poll in toPay. It is shared with stopCheckStatus, which runs on
     * poll success or error, on Play Billing setup and in onDestroy.
     */
    internal var mCheckStatusDisposable: Disposable? = null

    /**
     * Idempotent: it disposes only a live subscription and then nulls the field, so repeated calls
     * do nothing.
     */
    internal fun stopCheckStatus() {
        if (mCheckStatusDisposable != null) {
            if (mCheckStatusDisposable?.isDisposed() === false) {
                mCheckStatusDisposable!!.dispose()
            }
            mCheckStatusDisposable = null
        }
    }

    /**
     * Called on a background thread from onCreate. It asks the server for a WeChat order tagged
     * with getDeviceInfo(). On success it shows the price, renders the QR code and starts polling
     * the pro status. Every view update goes through runInUIThread.
     */
    private fun toPay() {
        val did = getDeviceInfo()
        mPanelUserManager!!.payPro2(did).subscribe(object : Observer<PayProResult> {
            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(payProResult: PayProResult) {
                XLog.dbg("onNext: " + Utils.gsonToString(payProResult))
                // Two levels of success. If the outer code fails, only the message is shown. If
                // the inner result fails, the message is shown and a failed recharge is also
                // recorded.
                if (BaseResult.isSuccess(payProResult.code)) {
                    val r = payProResult.result

                    if (r?.isSuccess == true) {
                        // With no data, none of the price, the QR code or the poll is set up.
                        val data = payProResult.result?.data ?: return
                        wechatData = data

                        Utils.runInUIThread {
                            // Amounts are divided by 100 for display. For example, discount 3900
                            // and price 5900 give "39.0" plus the yuan string, followed by the
                            // original-price label, "59.0" and the yuan string.
                            val discount = data.discount.toFloat()
                            val price = data.price.toFloat()
                            // A non-positive discount shows a wrong-price toast and closes the
                            // screen.
                            if (discount <= 0f) {
                                showToast(R.string.wrong_price)
                                finish()
                            }
                            var s = (discount / 100).toString() + resources.getString(R.string.yuan)
                            // The original price is appended only when Utils.isFloatEqual says it
                            // differs from the discount.
                            if (!Utils.isFloatEqual(discount, price)) {
                                s += ",   " + resources.getString(R.string.original_price) + (price / 100).toString() + resources.getString(R.string.yuan)
                            }
                            tvPrice!!.text = s
                        }

                        Utils.runInUIThread {
                            // The old bitmap is detached from the view before it is recycled, so
                            // the view is never left holding a recycled bitmap.
                            if (mWechatQrBitmap != null && !mWechatQrBitmap!!.isRecycled) {
                                mWechatQr!!.setImageBitmap(null)
                                mWechatQrBitmap!!.recycle()
                                mWechatQrBitmap = null
                            }
                            // Renders codeUrl as a 100×100 QR code, black on white.
                            mWechatQrBitmap = Utils.createQRCodeBitmap(data.codeUrl, 100, 100, null, null, "1", Color.BLACK, Color.WHITE)
                            mWechatQr!!.setImageBitmap(mWechatQrBitmap)
                        }
                        // Ticks every second on the io scheduler until it is disposed. The first
                        // check runs one second after subscription.
                        Observable.interval(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                                .subscribe(object : Observer<Long> {

                                    override fun onSubscribe(d: Disposable) {
                                        mCheckStatusDisposable = d
                                    }

                                    override fun onNext(aLong: Long) {
                                        if (r?.data == null) {
                                            mCheckStatusDisposable?.dispose()
                                            return
                                        }
                                        try {
                                            // checkPro runs synchronously on the io thread. An
                                            // exception is logged, and the next tick tries again.
                                            if (mPanelUserManager!!.checkPro()) {
                                                // Clears isAutoCenter and saves the user data before
                                                // the upgrade.
                                                NoteBaseActivity.mUserData?.run {
                                                    isAutoCenter = false
                                                    saveNoteUserData()
                                                }
                                                // Polling stops before the upgrade, so a later tick
                                                // cannot repeat it.
                                                stopCheckStatus()
                                                mPanelManager!!.upgradeToPro()
                                                showTostOnUi(R.string.pay_done)
                                                ActionRouter.updateVipState(this@PayProActivity)
                                                AnalyticsEvent.eventPayDone(this@PayProActivity)
                                                finish()
                                                // 神策 订单回调
                                                SensorsCollection.rechargeResult(title.toString(),
                                                    data.price.toFloat(), "", "微信支付", true, "")
                                                // 第一笔时间
                                                SensorsCollection.profileSet("first_order_time", Date(System.currentTimeMillis()))
                                            }
                                        } catch (e: Exception) {
                                            XLog.error("get pro status", e)
                                        }
                                    }

                                    // A stream error ends polling for good; nothing restarts it.
                                    override fun onError(e: Throwable) {
                                        XLog.error("check pay status", e)
                                        stopCheckStatus()
                                    }

                                    override fun onComplete() {
                                    }
                                })
                    } else {
                        // The server answered but refused the order. Its message replaces the
                        // price text.
                        XLog.dbg("pay pro by wechat:" + payProResult.msg)
                        Utils.runInUIThread { tvPrice!!.text = payProResult.msg }
                        SensorsCollection.rechargeResult(title.toString(), 0F, "", "微信支付",
                            false, "网络或其他原因")
                    }
                } else {
                    XLog.dbg("get pro info by wechat:" + PanelUserManager.gsonToString(payProResult))
                    Utils.runInUIThread { tvPrice!!.text = payProResult.msg }
                }
            }

            // A network or stream failure shows the server-error string in the price field.
            override fun onError(e: Throwable) {
                XLog.error("pay pro by wechat", e)
                Utils.runInUIThread { tvPrice!!.text = resources.getString(R.string.server_error) }
            }

            override fun onComplete() {

            }
        })
    }

    /**
     * dismissLoading closes the loading dialog that the huawei_pay click opened. Only request code
     * 4104 is handled; any other request code just dismisses the loading.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        dismissLoading()
        XLog.dbg("pay result >>> $requestCode")
        when (requestCode) {
            4104 -> { // 调起支付页返回结果处理

                // A missing result intent is treated as a failed payment.
                if (data == null) {
                    PopToast.showAuto(this, R.string.pay_failed)
                    return
                }

                // 解析支付结果
                val purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data)
                XLog.dbg("returnCode: ${purchaseResultInfo.returnCode}")
                when (purchaseResultInfo.returnCode) {
                    // Reports the purchase data and signature through HuaweiPay.updateService. The
                    // owned purchase is consumed only after the server confirms, so a failed
                    // report leaves it unconsumed.
                    0 -> { // 支付成功
                        HuaweiPay.updateService(this, purchaseResultInfo.inAppPurchaseData, purchaseResultInfo.inAppDataSignature, object : UpdateServiceListener {
                            override fun updated(success: Boolean) {
                                XLog.dbg("pay >>> $success")
                                if (success) {
                                    HuaweiPay.consumeOwnedPurchase(this@PayProActivity, purchaseResultInfo.inAppPurchaseData)
                                }
                            }
                        })
                    }
                    60000 -> {
                        // nothing to do for this code
                    }
                    60051 -> {
                        // This code only triggers HuaweiPay.checkOrders; no toast is shown.
                        HuaweiPay.checkOrders(this)
                    }
                    else -> {
                        PopToast.showAuto(this, R.string.pay_failed)
                    }
                }
            }
        }
    }

    /**
     * Wires every button and starts the background work. getPanelManager()!! throws if no manager
     * exists. If panelUserManager is null, the method returns before any click listener is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mobile_pay_upgrade)

        mPanelManager = BaseActivity.getPanelManager()!!
        // Returning here leaves the layout visible with no listeners and no order request.
        mPanelUserManager = mPanelManager!!.panelUserManager ?: return
        findViewById<View>(R.id.show_vip_features).setOnClickListener {
            SensorsCollection.eventViewClick(it, "查看会员永久解锁功能")
            startVipFeaturesActivity()
        }
        tvPrice = findViewById<View>(R.id.price) as TextView
        mWechatQr = findViewById<View>(R.id.wechat_qr) as ImageView
        XLog.dbg("pay id = $packageId")

        findViewById<View>(R.id.back).setOnClickListener { finish() }

        // The view is hidden, but its click listener is still set below.
        findViewById<View>(R.id.google_pay)?.hide()

        // toPay makes network calls, so it runs off the main thread.
        Utils.runInNewThread { toPay() }

        findViewById<View>(R.id.pay_wechat_local).setOnClickListener {
            wechatData?.let {
                if (!PanelUserManager.sendWechatPay(it.partnerId, it.prepayId)) {
                    showTostOnUi(R.string.wx_app_is_not_installed)
                }
            }
        }

        findViewById<View>(R.id.google_pay).setOnClickListener {
            XLog.dbg("has GMS: $hasGms")
            // Google Play services availability is re-read on every click before billing is
            // launched.
            hasGms = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
            XLog.dbg("has GMS: $hasGms")
            if (hasGms) {
                launchGooglePay()
            } else {
                showToast(R.string.please_install_gms)
            }
        }

        // 华为 支付
        findViewById<View>(R.id.tv2)?.show()
        findViewById<View>(R.id.huawei_pay)?.show()
        findViewById<View>(R.id.qr_bg)?.hide()
        findViewById<View>(R.id.scan_hint)?.hide()
        findViewById<View>(R.id.wechat_qr)?.hide()
        findViewById<View>(R.id.pay_wechat_local)?.hide()
        findViewById<View>(R.id.price_layout)?.hide()

        // In a Chinese locale the price is appended to tv2's existing text; otherwise the text is
        // replaced. For example, price "9.99" gives "Price: 9.99".
        HuaweiPay.getProductPrice(this, object : HuaweiPriceListener {
            override fun price(price: String) {
                findViewById<TextView>(R.id.tv2)?.let { tv2 ->
                    if (Utils.isZh(this@PayProActivity)) {
                        tv2.text = "${tv2.text}, ${resources.getString(R.string.price)}: $price"
                    } else {
                        tv2.text = "Price: $price"
                    }
                }
            }
        })

        findViewById<View>(R.id.huawei_pay)?.setOnClickListener {
            // This loading dialog is dismissed in onActivityResult when the Huawei payment page
            // returns.
            showLoading(8000)
            HuaweiPay.loadProduct(this)
        }
        ActionRouter.payUpgrade(this)
        AnalyticsEvent.eventShowPay(this)
        // The page-from extra is passed to the payment-view event, or "" when it is absent.
        SensorsCollection.paymentView(intent.getStringExtra(PAGE_FROM) ?: "")
        // Checks Huawei orders on a background thread each time the screen is created.
        Utils.runInNewThread { HuaweiPay.checkOrders(this) }
    }

    /**
     * Releases shared state: the QR bitmap is recycled, polling stops, and the billing connection
     * is ended on a new thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mWechatQrBitmap != null && !mWechatQrBitmap!!.isRecycled) {
            mWechatQrBitmap!!.recycle()
        }
        mWechatQrBitmap = null
        stopCheckStatus()

        billingClient?.let { client ->
            Utils.runInNewThread {
                XLog.dbg("end connect gms")
                client.endConnection()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs the Huawei order check at most once per time the flag is set.
        if (checkHuaweiPay) {
            HuaweiPay.checkOrders(this)
        }
        checkHuaweiPay = false
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        // Do nothing
    }

    companion object {

        /**
         * Intent extra key read in onCreate for the payment-view analytics event.
         */
        const val PAGE_FROM = "page_from"

        /**
         * Callback shared by the Play Billing and Huawei reporting paths. Its argument says
         * whether the server accepted the purchase.
         */
        interface UpdateServiceListener {
            fun updated(success: Boolean)
        }

        /**
         * Builds "BRAND-MODEL" and prefixes the preload channel. With brand Foo and model X1,
         * channel "HUAWEI-PRELOAD" gives "huawei-pre-Foo-X1-9063", channel "abc" gives
         * "abc-Foo-X1-9063", and an empty channel gives "Foo-X1-9063".
         */
        fun getDeviceInfo(): String {
            var r = Build.BRAND + "-" + Build.MODEL
            val pr = PanelUtils.getPreloadChannel()
            r = if ("HUAWEI-PRELOAD" == pr) {
                "huawei-pre-$r"
            } else if (pr.isNotEmpty()) {
                "$pr-$r"
            } else {
                r
            }
            return "$r-9063"
        }

        /**
         * Sends a Play purchase to the server as a GooglePayOrder. The order carries the
         * RSA-encrypted app signature and order id, a fixed price of 39.0, the purchase time and
         * the state. If the server answers "ok" and checkPro confirms pro, this saves the user
         * data, shows a toast, consumes the purchase and upgrades the panel manager on the UI
         * thread.
         */
        fun updateService(client: BillingClient, activity: NoteBaseActivity,
                          panelManager: PanelManager, orderId: String, payTime: Long,
                          purchaseState: Int, purchaseToken: String, listener: UpdateServiceListener) {
            val o = GooglePayOrder()
            o.setUser(RSA.encryptByPublic(Utils.getSHA1Signature(activity)))
            o.setPrice(39.0)
            o.setPayTime(payTime)
            o.setOrderId(RSA.encryptByPublic(orderId))
            o.setPurchaseState(purchaseState)
            // The has_google_order flag is committed synchronously before the network call. It
            // stays true unless the consumption below returns 0.
            val editor = activity.sharedPreferences.edit()
            editor.putBoolean("has_google_order", true)
            editor.commit()

            panelManager.panelUserManager.googlePayPro(o)
                    .subscribe(object : Observer<StringResult> {

                        override fun onSubscribe(d: Disposable) {}

                        override fun onComplete() {}

                        // A transport error reports failure without touching the flag.
                        override fun onError(e: Throwable) {
                            listener.updated(false)
                            XLog.errorCurrent(e)
                        }

                        override fun onNext(t: StringResult) {
                            XLog.dbg("pay: t: ${t.code} , ${t.result}")

                            var success = false
                            if ("ok" == t.result) {
                                // checkPro runs synchronously inside onNext.
                                val proData = panelManager.panelUserManager.checkPro()
                                XLog.dbg("pro: $proData")
                                if (proData) {
                                    NoteBaseActivity.mUserData?.run {
                                        isAutoCenter = false
                                        activity.saveNoteUserData()
                                    }
                                    success = true
                                    activity.showTostOnUi(R.string.pay_done)

                                    // 消费掉这个数据
                                    val conP = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchaseToken)
                                            .build()
                                    // Consumption is asynchronous. updated(true) comes only from
                                    // this callback, after a response code of 0, which also clears
                                    // has_google_order.
                                    client.consumeAsync(conP) { billingResult, consumedToken ->
                                        XLog.dbg("consume: ${billingResult.responseCode}, $consumedToken")
                                        if (billingResult.responseCode == 0) {
                                            editor.putBoolean("has_google_order", false)
                                            editor.commit()
                                            listener.updated(true)
                                        } else {
                                            success = false
                                        }
                                    }

                                    // The upgrade is scheduled whether or not consumption later
                                    // succeeds.
                                    Utils.runInUIThread { panelManager.upgradeToPro() }
                                }
                            }

                            // Reached with success still false when the result is not "ok" or
                            // checkPro returned false.
                            if (!success) {
                                listener.updated(false)
                            }
                        }
                    })
        }
    }
}
