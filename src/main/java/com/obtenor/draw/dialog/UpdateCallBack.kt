/*
 * Implements the update SDK's CheckUpdateCallBack with empty handlers, so update info, market
 * install info and store errors are all ignored; the activity is held only through a
 * WeakReference.
 */
package com.obtenor.draw.dialog

import android.app.Activity
import android.content.Intent

import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack

import java.lang.ref.WeakReference

class UpdateCallBack(apiActivity: Activity) : CheckUpdateCallBack {
    private val weakMainActivity: WeakReference<Activity> = WeakReference(apiActivity)

    override fun onUpdateInfo(intent: Intent) {

    }

    override fun onMarketInstallInfo(intent: Intent?) {

    }

    override fun onUpdateStoreError(i: Int) {

    }

    override fun onMarketStoreError(i: Int) {

    }
}
