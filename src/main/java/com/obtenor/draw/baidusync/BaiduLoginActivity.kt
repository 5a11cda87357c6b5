/*
 * Runs an OAuth sign-in page in a WebView and passes the resulting access token to the app.
 * Cookies are cleared first. Each navigation is checked half a second later. When the URL holds
 * both "login_success" and "access_token=", the token is cut out of the page URL, stored in the
 * user data and in the current BaiduSyncManager, and the activity finishes with result code 55.
 * The back button closes the page without setting a result.
 */
package com.obtenor.draw.baidusync

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class BaiduLoginActivity : NoteBaseActivity() {
    private var wvLogin: WebView? = null
    private var back: SvgView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baidu_login)
        // Both cookie stores are emptied so the sign-in page opens without cookies from an earlier
        // session.
        CookieManager.getInstance().removeAllCookies {  }
        CookieManager.getInstance().removeSessionCookies {  }

        wvLogin = findViewById(R.id.wv_login)
        back = findViewById(R.id.back)
        wvLogin?.apply {
            settings.javaScriptEnabled = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webViewClient = object: WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val activity = this@BaiduLoginActivity
                    // The check runs 500 ms later on the UI thread and reads wvLogin.url at that
                    // moment, not the intercepted request URL.
                    Utils.runInUIThread(500) {
                        XLog.dbg("login = ${request?.url?.path}")
                        if (request?.url?.toString()?.contains("login_success") == true
                                && request.url?.toString()?.contains("access_token=") == true) {
                            // The result code 55 equals BAIDUNETDISK_LOGIN, the request code
                            // BaiduSyncManager.login uses. The "token" extra carries the whole
                            // page URL.
                            activity.setResult(55, Intent().apply {
                                putExtra("token", activity.wvLogin?.url)
                            })
                            // Example: "...#access_token=abc&expires_in=9" splits on "&" into
                            // "...#access_token=abc" and "expires_in=9". Splitting the first part
                            // on "=" gives d[1] = "abc".
                            activity.wvLogin?.url?.split("&")?.forEach {
                                if (it.contains("access_token")) {
                                    val d = it.split("=")
                                    if (d.size < 2) {
                                        return@forEach
                                    }
                                    val token = d[1]

                                    // The token is saved only when mUserData is non-null.
                                    mUserData?.apply {
                                        cloudUser = token
                                        activity.saveNoteUserDataToFile()
                                    }
                                    // The token is handed over only if the active sync helper is a
                                    // BaiduSyncManager.
                                    NoteSyncHelper.current()?.let {
                                        if (it is BaiduSyncManager) {
                                            it.token = token
                                        }
                                    }

                                }
                            }
                            activity.finish()
                        }
                    }

                    // Returning false lets the WebView load every URL itself, including the
                    // success page.
                    return false
                }
            }
            loadUrl("https://openapi.baidu.com/oauth/2.0/authorize?response_type=token&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=oob&scope=email&display=mobile&state=xxx&scope=basic,netdisk")
        }

        // This only finishes the activity, so the caller gets no result code 55 from it.
        back?.setOnClickListener{
            finish()
        }
    }
}
