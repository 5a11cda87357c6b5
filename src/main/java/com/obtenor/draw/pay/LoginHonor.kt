/*
 * Signs the user in with an Honor ID. login opens the interactive sign-in screen, whose result
 * returns to the activity under request code 1001. silentLogin signs in without any screen and
 * passes the account's openId and display name to the panel's user manager. A successful
 * HonorLogin sets the shared PanelUserManager.honorLogin flag. Both methods build their sign-in
 * options from the default parameters and the same client ID.
 */
package com.obtenor.draw.pay

import android.app.Activity
import android.content.Intent

import com.hihonor.cloudservice.support.account.request.SignInOptions
import com.hihonor.cloudservice.support.account.request.SignInOptionBuilder
import com.hihonor.cloudservice.support.account.HonorIdSignInManager
import com.hihonor.cloudservice.support.account.service.HonorIdSignInService
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.utils.PopToast
import com.obtenor.paint.core.PanelUserManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class LoginHonor {
    companion object {
        fun login(activity: Activity) {
            XLog.dbg("荣耀账号登录=======")
            val options: SignInOptions = SignInOptionBuilder(SignInOptions.DEFAULT_AUTH_REQUEST_PARAM)
                .setClientId("YOUR_HONOR_APP_ID")
                .createParams()
            HonorIdSignInManager.getService(activity, options)
            val service: HonorIdSignInService? =
                HonorIdSignInManager.getService(activity, options)
            val signInIntent: Intent? = service?.signInIntent

            XLog.dbg("荣耀荣耀---------$signInIntent")
            // A null service or intent is shown as a server-error toast, and no sign-in screen is
            // started.
            if (signInIntent == null) {
                XLog.dbg("出错---")
                PopToast.showAuto(activity, R.string.server_error)
                return
            }

            // 跳转页面正式拉起登录授权页面
            activity.startActivityForResult(signInIntent, 1001)

        }

        fun silentLogin(activity: Activity) {
            XLog.dbg("荣耀账号登录=======")
            val service = HonorIdSignInManager.getService(activity, SignInOptionBuilder(SignInOptions.DEFAULT_AUTH_REQUEST_PARAM)
                .setClientId("YOUR_HONOR_APP_ID")
                .createParams())
            // silentSignIn returns a task whose failure is only logged, so the user stays signed
            // out with no message.
            val task = service.silentSignIn()
            task.addOnSuccessListener { accountInfo ->
                //接入方id
                val openId = accountInfo.getOpenId()
                // Without an active panel manager, the signed-in account is ignored.
                val mBasePanelManager = BaseActivity.getActivatedPanelManager() ?: return@addOnSuccessListener
                val userManager = mBasePanelManager.panelUserManager
                // Falls back to "user" when the account has no display name.
                val nickName = accountInfo.getDisplayName() ?: "user"

                // r stays false if HonorLogin throws, so honorLogin is only set on a confirmed
                // login.
                var r = false
                try {
                    XLog.dbg("荣耀账号登录1111=======")
                    r = userManager.HonorLogin(openId, nickName)
                } catch (err: Exception) {
                    err.printStackTrace()
                }

                XLog.dbg("r: ${r}")
                if (r) {
                    PanelUserManager.honorLogin = true
                    Utils.runInUIThread {
                    }
                }
            }.addOnFailureListener { e: Exception ->
                XLog.dbg(e.toString())
            }
        }
    }
}
