/*
 * Re-checks Google Play in-app purchases, but only when a stored flag says a Google order exists.
 * After a 3000 ms delay on a new thread, it builds a BillingClient, keeps it in billingClient and
 * connects. Once setup reports OK, it queries INAPP purchases and passes each purchased order's
 * id, time, state and token to PayProActivity.updateService. Each update callback shows a toast on
 * failure and closes the connection, and a service disconnect clears the stored field.
 */
package com.obtenor.draw.padActivityFeatures

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.PayProActivity
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class Play(val activity: PadActivity) {
    /**
     * Set only after a client is built and reset to null on disconnect; the callbacks below work
     * through the local client variable, not this field.
     */
    var billingClient: BillingClient? = null

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases -> // 支付结果
        }

    /**
     * 校验谷歌订单状态
     */
    fun checkGooglePayOrder() {
        // The flag defaults to false, so with nothing stored no billing connection is ever made.
        val hasGoogleOrder = activity.sharedPreferences.getBoolean("has_google_order", false)
        if (!hasGoogleOrder) {
            return
        }
        // 延迟3秒后发起
        Utils.runInNewThread(3000) {
            // Runs 3000 ms later on a background thread. Without an activated panel manager the
            // check is dropped, because updateService needs it.
            val xActivatedPanelManager = BaseActivity.getActivatedPanelManager()
                ?: return@runInNewThread

            // 在没有谷歌订单，且已经是VIP的情况下，不再检查
            if (!hasGoogleOrder && xActivatedPanelManager.isVipUser
            ) {
                return@runInNewThread
            }

            // 检测设备上面是否有Google的相关程序
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
            ) {
                // Only reached when Play Services reports SUCCESS; otherwise the thread ends
                // without touching billing.
                var client: BillingClient? = BillingClient.newBuilder(activity)
                    .setListener(
                        purchasesUpdatedListener
                    ).enablePendingPurchases()
                    .build()
                client ?: return@runInNewThread
                billingClient = client
                // The connection is asynchronous, and every later step happens inside these
                // listener callbacks.
                client!!.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            XLog.dbg("billing " + billingResult.responseCode)
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) { // 连接Google成功，查询已购买的订单
                                // A null result ends the setup callback with no update and no
                                // toast.
                                val purchasesResult =
                                    client!!.queryPurchases(BillingClient.SkuType.INAPP)
                                        ?: return
                                val purchaseList = purchasesResult.purchasesList
                                if (purchaseList != null) {
                                    // 针对每个已购买的订单更新服务
                                    for (purchaseHistoryRecord in purchaseList) {
                                        // Only PURCHASED records are forwarded; records in any
                                        // other state, such as pending ones, are skipped.
                                        if (purchaseHistoryRecord.purchaseState
                                            == Purchase.PurchaseState.PURCHASED
                                        ) {
                                            PayProActivity.updateService(
                                                client!!, activity, xActivatedPanelManager,
                                                purchaseHistoryRecord.orderId,
                                                purchaseHistoryRecord.purchaseTime,
                                                purchaseHistoryRecord.purchaseState,
                                                purchaseHistoryRecord.purchaseToken,
                                                object : PayProActivity.Companion.UpdateServiceListener {
                                                    // Closes the connection and clears the local
                                                    // reference whatever the outcome; only a failed
                                                    // update shows the pay_failed toast.
                                                    override fun updated(success: Boolean) {
                                                        if (!success) { // 支付失败
                                                            activity.showToast(R.string.pay_failed)
                                                        }
                                                        client!!.endConnection() // 断开连接
                                                        client = null
                                                    }
                                                })
                                        }
                                    }
                                }
                            }
                        }

                        // Clears only the shared field; the local client captured by the callbacks
                        // is left as it was.
                        override fun onBillingServiceDisconnected() {
                            XLog.dbg("billing disconnect")
                            billingClient = null
                        }
                    })
            }
        }
    }
}
