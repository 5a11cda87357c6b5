/*
 * Drives the purchase of the single product "vip_com" through the HMS in-app purchase client.
 * loadProduct fetches the product info and passes the first result to gotoPay, which opens the
 * purchase screen so that the result returns to the activity under ACTIVITY_CODE. updateService
 * reports a purchase to the app's server on a background thread, confirms pro status and then
 * consumes the purchase with consumeOwnedPurchase. checkOrders replays that path for purchases
 * still returned by obtainOwnedPurchases, clearing the has_huawei_order flag once the server
 * accepts one. All members live in the companion object and share lockUpdate, which holds server
 * submissions apart.
 */
package com.obtenor.draw.pay

import android.app.Activity
import android.content.Context
import android.content.IntentSender

import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import com.huawei.hms.support.api.client.Status
import com.huawei.hms.support.feature.service.AuthService
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.activity.PayProActivity
import com.obtenor.draw.utils.PopToast
import com.obtenor.paint.gson.user.HuaweiPayOrder
import com.obtenor.paint.gson.user.StringResult
import com.obtenor.paint.utils.RSA
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException

class HuaweiPay {
    companion object {
        /**
         * Price type sent with every product-info and owned-purchase request; gotoPay takes its
         * own argument instead, though loadProduct passes the same 0.
         */
        private const val priceType: Int = 0
        /**
         * The only product requested by createProductInfoReq and the only one checkOrders acts on;
         * owned purchases with other IDs are skipped.
         */
        private const val productId: String = "vip_com"
        /**
         * Request code for the purchase screen started in gotoPay; the activity's onActivityResult
         * has to match this value to receive the payment result.
         */
        const val ACTIVITY_CODE: Int = 4104

        /**
         * Shared by all updateService threads: it is set just before an order is posted and
         * cleared by a delayed thread 2000 ms later, while other threads spin until it is false,
         * which holds later postings back for about two seconds.
         */
        private val lockUpdate = AtomicBoolean(false)

        fun login(activity: Activity) {
            // Asks for an authorization code with the default sign-in parameters; the HMS sign-in
            // result comes back to the activity with request code 8881.
            val authParams: AccountAuthParams = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setAuthorizationCode().createParams()
            val service: AuthService = AccountAuthManager.getService(activity, authParams)
            activity.startActivityForResult(service.signInIntent, 8881)
        }

        // 检测unfinishedPurchases
        fun checkOrders(activity: NoteBaseActivity) {
            XLog.dbg("check h # ${BaseActivity.getActivatedPanelManager()?.panelUserManager?.isLogin()} #")

            // A non-zero availability result means HMS cannot be used on this device, so there is
            // nothing to check.
            if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(activity) != 0) return

            activity.sharedPreferences

            val panelManager = BaseActivity.getActivatedPanelManager() ?: return
            if (panelManager.isVipUser) return // 如果 有pro 就 退出

            // Lists the purchases the account still owns for this price type; the data and
            // signature lists in the result are parallel, so the signature for entry i is
            // inAppSignature[i].
            val req = OwnedPurchasesReq().apply {
                priceType = HuaweiPay.priceType
            }

            // 检查是否有没补发的订单
            val task = Iap.getIapClient(activity).obtainOwnedPurchases(req)
            task.addOnSuccessListener { result ->
                if (result == null || result.inAppPurchaseDataList == null)
                    return@addOnSuccessListener

                // Only the first entry whose productId matches is handled, because the return
                // after updateService ends the loop; entries that fail to parse as purchase JSON
                // are skipped.
                for ((i, inAppPurchaseDataStr) in result.inAppPurchaseDataList.withIndex()) {
                    val signature: String = result.inAppSignature.get(i) as String
                    XLog.dbg("# ${i}")
                    XLog.dbg("data: $inAppPurchaseDataStr")
                    try {
                        val inAppPurchaseDataBean = InAppPurchaseData(inAppPurchaseDataStr)
                        val purchaseState = inAppPurchaseDataBean.purchaseState
                        if (inAppPurchaseDataBean.productId == productId) {
                            updateService(
                                activity,
                                inAppPurchaseDataStr,
                                signature,
                                object : PayProActivity.Companion.UpdateServiceListener {
                                    // Only a confirmed server update consumes the purchase and
                                    // drops the has_huawei_order flag; commit writes
                                    // synchronously, and on failure the flag stays set.
                                    override fun updated(success: Boolean) {
                                        if (success) {
                                            consumeOwnedPurchase(
                                                activity,
                                                inAppPurchaseDataStr
                                            )

                                            val editor = activity.sharedPreferences.edit()
                                            editor.remove("has_huawei_order")
                                            editor.commit()
                                        }
                                        XLog.dbg("pay >>> $success")
                                    }
                                }
                            )

                            return@addOnSuccessListener
                        }
                    } catch (e: JSONException) {
                        // 未处理的异常
                    }
                }

            }

            task.addOnFailureListener { e ->
                XLog.errorCurrent(e)
                val iapApiException = if (e is IapApiException) {
                    e
                } else {
                    null
                }
            }
        }

        fun loadProduct(activity: Activity) {
            // 获取支持的商品信息
            val sp = activity.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, 0)
            // Sets the "hms" flag in shared preferences before the product query runs;
            // getProductPrice does the same.
            val editor = sp.edit()
            editor.putBoolean("hms", true)
            editor.commit()

            val task = Iap.getIapClient(activity).obtainProductInfo(createProductInfoReq())

            // Starts payment for the first product returned and nothing else, since the break
            // stops after one; an empty list does nothing, and gotoPay is posted to the UI thread.
            task.addOnSuccessListener { result ->
                XLog.dbg("onSuccess: ${result?.productInfoList?.size}")
                if (result != null && result.productInfoList.isNotEmpty()) {
                    XLog.dbg("product: ")
                    for (productInfo in result.productInfoList) {
                        XLog.dbg("# ${productInfo.productName}, ${productInfo.price}")
                        Utils.runInUIThread {
                            gotoPay(activity, productInfo.productId, 0)
                        }
                        break
                    }
                }
            }

            task.addOnFailureListener { e ->
                XLog.errorCurrent(e)
                Utils.runInUIThread {
                    // Every failure becomes a toast on the UI thread: status 60050 shows the
                    // sign-in prompt string and anything else shows the exception message.
                    if (e is IapApiException) {
                        if (e.statusCode == 60050) { // 未登录
                            PopToast.showAuto(activity, R.string.please_sign_in_huawei)
                        } else {
                            PopToast.showAuto(activity, "Error: ${e.message}")
                        }
                    } else {
                        PopToast.showAuto(activity, "Error: ${e.message}")
                    }
                }
            }
        }

        /**
         * Runs the same query as loadProduct but only reports the first product's price string; a
         * failed task reports the literal "Error", and a null or empty result never calls the
         * listener.
         */
        fun getProductPrice(activity: Activity, listener: HuaweiPriceListener) {
            // 获取支持的商品信息
            val sp = activity.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, 0)
            val editor = sp.edit()
            editor.putBoolean("hms", true)
            editor.commit()

            val task = Iap.getIapClient(activity).obtainProductInfo(createProductInfoReq())

            task.addOnSuccessListener { result ->
                if (result != null && result.productInfoList.isNotEmpty()) {
                    for (productInfo in result.productInfoList) {
                        listener.price(productInfo.price)
                        break
                    }
                }
            }

            task.addOnFailureListener { e ->
                listener.price("Error")
            }
        }

        /**
         * The priceType parameter shadows the companion constant, so the purchase intent uses
         * whatever the caller passes.
         */
        private fun gotoPay(activity: Activity, productId: String, priceType: Int) {
            XLog.dbg("call createPurchaseIntent")
            // 构造PurchaseIntentReq实体对象
            val createPurchaseIntentReq = createPurchaseIntentReq(priceType, productId)
            // 调用createPurchaseIntent接口
            val addOnSuccessListener = Iap.getIapClient(activity)
                .createPurchaseIntent(createPurchaseIntentReq)
                .addOnSuccessListener { result ->
                    // 校验createPurchaseIntentReq参数返回，支付请求发出
                    XLog.dbg("createPurchaseIntent, onSuccess")
                    var status: Status?
                    if (result == null) {
                        XLog.dbg("result is null")
                        return@addOnSuccessListener
                    }
                    status = result.status
                    if (status == null) {
                        XLog.dbg("status is null")
                        return@addOnSuccessListener
                    }
                    // 当待支付订单信息存在时，必须使用status来拉起支付页面,front page will display
                    if (status.hasResolution()) {
                        try {
                            // The purchase screen's result returns to the activity's
                            // onActivityResult under ACTIVITY_CODE; if the intent cannot be sent,
                            // the error is only logged.
                            status.startResolutionForResult(activity, ACTIVITY_CODE)
                        } catch (exp: IntentSender.SendIntentException) {
                            XLog.errorCurrent(exp)
                        }
                    } else {
                        XLog.error("intent is null")
                    }
                }
                .addOnFailureListener { e ->
                    XLog.errorCurrent(e)
                    if (e is IapApiException) {
                        XLog.error("createPurchaseIntent, returnCode: ${e.statusCode}")
                    }
                }
        }

        // 收货
        fun consumeOwnedPurchase(context: Context, inAppPurchaseData: String) {
            XLog.dbg("call consumeOwnedPurchase")
            // The request carries the purchaseToken parsed from the purchase JSON; once consumed,
            // the purchase no longer appears in obtainOwnedPurchases, so checkOrders will not pick
            // it up again.
            val req: ConsumeOwnedPurchaseReq = createConsumeOwnedPurchaseReq(inAppPurchaseData)

            val task = Iap.getIapClient(context).consumeOwnedPurchase(req)
            task.addOnSuccessListener { result ->
                XLog.dbg("consumeOwnedPurchase success")
            }.addOnFailureListener { e ->
                e.message?.let {
                    // A failed consumption shows the error message to the user and logs the IAP
                    // status code when there is one.
                    PopToast.showAuto(context, it)
                }
                if (e is IapApiException) {
                    XLog.error("consumeOwnedPurchase fail,returnCode: ${e.statusCode}")
                } else {
                    XLog.errorCurrent(e)
                }
            }
        }

        /**
         * Builds a query for productId alone at the shared priceType; loadProduct and
         * getProductPrice both rely on its first result being that product.
         */
        private fun createProductInfoReq(): ProductInfoReq {
            val req = ProductInfoReq()
            req.priceType = priceType
            val productIds: ArrayList<String> = ArrayList<String>()
            productIds.add(productId)
            req.productIds = productIds
            return req
        }


        private fun createPurchaseIntentReq(priceType: Int, productId: String): PurchaseIntentReq {
            val req = PurchaseIntentReq()
            req.productId = productId
            req.priceType = priceType
            // The same PayProActivity.getDeviceInfo() value also goes into HuaweiPayOrder.device
            // in updateService, and developerPayload is the fixed string "note".
            req.reservedInfor = PayProActivity.getDeviceInfo()
            req.developerPayload = "note"
            return req
        }

        /**
         * 创建消耗型产品实体对象
         */
        private fun createConsumeOwnedPurchaseReq(inAppPurchaseDataJson: String): ConsumeOwnedPurchaseReq {
            val req = ConsumeOwnedPurchaseReq()
            // 解析数据，获取purchaseToken字段进行发货
            try {
                // If the purchase JSON cannot be parsed, the error is logged and the request is
                // returned without a token.
                req.purchaseToken = InAppPurchaseData(inAppPurchaseDataJson).purchaseToken
            } catch (e: Exception) {
                XLog.errorCurrent(e)
            }
            return req
        }

        /**
         * Reports one purchase, given as raw JSON with its signature, to the app's server on a new
         * thread and tells the listener whether pro was granted; it returns at once, so the
         * Boolean result is always false and the outcome arrives only through the listener.
         */
        fun updateService(
            activity: NoteBaseActivity,
            purchaseData: String,
            sign: String,
            listener: PayProActivity.Companion.UpdateServiceListener
        ): Boolean {
            Utils.runInNewThread {
                try {
                    // With no active panel manager, or a user who is already pro, the thread ends
                    // without calling the listener.
                    val panelManager = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread

                    // 已经有pro
                    if (panelManager.panelUserManager?.isPro() == true)
                        return@runInNewThread

                    // Allows up to 10 checks of 10 s each, because wait counts 10 down to 1 before
                    // the test fails, so login is awaited for about 100 s at most; after that the
                    // order is posted anyway.
                    var wait = 10
                    // Spins while another thread's posting still holds lockUpdate.
                    while (lockUpdate.get()) {}
                    while (panelManager.panelUserManager != null && panelManager.panelUserManager?.isLogin() == false && wait-- > 0) {
                        Utils.sleep(10 * 1000L)
                    }

                    val inAppPurchaseDataBean = InAppPurchaseData(purchaseData)
                    val huaweiPayServerUpdateReq = HuaweiPayOrder()
                    // The user field is the result of Utils.getSHA1Signature encrypted with
                    // RSA.encryptByPublic.
                    huaweiPayServerUpdateReq.user = RSA.encryptByPublic(Utils.getSHA1Signature(activity))
                    huaweiPayServerUpdateReq.price = inAppPurchaseDataBean.price.toDouble()
                    huaweiPayServerUpdateReq.payTime = inAppPurchaseDataBean.purchaseTime
                    // orderId carries the whole purchase JSON string, and purchaseState is filled
                    // from consumptionState.
                    huaweiPayServerUpdateReq.orderId = purchaseData.toString()
                    huaweiPayServerUpdateReq.purchaseState = inAppPurchaseDataBean.consumptionState
                    huaweiPayServerUpdateReq.sign = sign
                    huaweiPayServerUpdateReq.device = PayProActivity.getDeviceInfo()

                    // Holds other updateService threads back for 2000 ms after this one posts.
                    lockUpdate.set(true)
                    Utils.runInNewThread(2 * 1000) {
                        lockUpdate.set(false)
                    }

                    val obv = panelManager.panelUserManager.huaweiPayPro(huaweiPayServerUpdateReq)
                    obv.subscribe(object : Observer<StringResult> {
                        override fun onSubscribe(d: Disposable) {

                        }

                        // A server result of "ok" is then checked with checkPro; only when both
                        // pass is the user data saved, the toast shown, the purchase consumed and
                        // updated(true) sent, while upgradeToPro is posted whenever the server
                        // said ok, even if checkPro fails.
                        override fun onNext(t: StringResult) {
                            XLog.dbg("pay: t: ${t.code} , ${t.result}")
                            var ok = "ok" == t.result
                            if (ok) {
                                ok = panelManager.panelUserManager.checkPro()
                                XLog.dbg("pro: ${ok}")

                                if (ok) {
                                    NoteBaseActivity.mUserData?.apply {
                                        isAutoCenter = false
                                        activity.saveNoteUserData()
                                    }

                                    activity.showTostOnUi(R.string.pay_done)
                                    // 要在用户界面更新之后, 调用消耗
                                    consumeOwnedPurchase(activity, purchaseData)

                                    listener.updated(true)
                                }

                                Utils.runInUIThread {
                                    panelManager.upgradeToPro()
                                }
                            }

                            // 如果上面的未执行成功
                            if (!ok) {
                                listener.updated(false)
                            }
                        }

                        // Network or server errors also report false before being logged.
                        override fun onError(e: Throwable) {
                            listener.updated(false)
                            XLog.errorCurrent(e)
                        }

                        override fun onComplete() {}

                    })

                } catch (e: Exception) {
                    // Exceptions inside the thread, such as unparsable purchase JSON, are only
                    // logged, and the listener is not called.
                    XLog.errorCurrent(e)
                }
            }

            return false
        }
    }
}
